/*
 * Reads a passport chip over NFC on a background thread and reports to an NfcTagReadingListener on
 * the main thread. doInBackground runs a jmrtd PassportService over IsoDepCardService, does Basic
 * Access Control with the given document number and dates, reads EF.DG1 and EF.SOD and parses the
 * MRZ from DG1. When performOzoneAuthentication is set, it then posts both files to Ozone on the
 * same thread. The result is a NorrilinPassport or an Error, and onPostExecute picks the listener
 * callback by its type.
 */
package com.norrilin.acuantechipreader.echipreader

import android.app.Activity
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.AsyncTask

import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.model.NorrilinPassport
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.service.OzoneAuthenticateService

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG1File

/**
 * Reads EF.DG1 and EF.SOD from the passport chip of a [Tag] with Basic Access Control, then, when asked, has Ozone
 * check them
 */
class NdefReaderTask(activity: Activity, private val credential: Credential, private val docNumber: String, private val dob: String, private val doe: String, private val performOzoneAuthentication: Boolean, private val tagListener: NfcTagReadingListener) : AsyncTask<Tag, Void, Any>() {

    override fun doInBackground(vararg params: Tag?): Any {
        val dg1: ByteArray
        val sod: ByteArray
        // Any failure from connecting to parsing, such as a wrong BAC key or a lost tag, is
        // returned as -63. dg1 and sod are assigned only inside this block, so reaching the Ozone
        // step means both were read.
        val mrz = try {
            val service = PassportService(IsoDepCardService(IsoDep.get(params[0])), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true)
            service.open()
            service.sendSelectApplet(false)
            service.doBAC(BACKey(docNumber, dob, doe))
            dg1 = service.getInputStream(PassportService.EF_DG1).readBytes()
            sod = service.getInputStream(PassportService.EF_SOD).readBytes()
            service.close()
            DG1File(dg1.inputStream()).mrzInfo
        } catch (e: Exception) {
            return Error(-63, "Chip could not be read: ${e.message}")
        }
        // This calls the blocking companion authenticate, not the AsyncTask, because this code
        // already runs off the main thread; without the flag ozoneAuthenticated stays null.
        val ozoneAuthenticated = if (performOzoneAuthentication) OzoneAuthenticateService.authenticate(OzoneAuthRequest(credential, dg1, sod)) else null
        return if (ozoneAuthenticated is Error) ozoneAuthenticated else NorrilinPassport(mrz, dg1, sod, ozoneAuthenticated as Boolean?)
    }

    override fun onPostExecute(result: Any) {
        if (result is NorrilinPassport) tagListener.tagReadSucceeded(result) else tagListener.tagReadFailed(result as Error)
    }

    /**
     * Carries the reader's APDUs over the tag's [IsoDep]
     */
    private class IsoDepCardService(private val isoDep: IsoDep) : CardService() {
        override fun open() = isoDep.connect()
        override fun isOpen() = isoDep.isConnected
        override fun transmit(command: CommandAPDU) = ResponseAPDU(isoDep.transceive(command.bytes))
        /**
         * IsoDep gives historical bytes only for NfcA tags and null otherwise, so the ATR can be
         * null.
         */
        override fun getATR(): ByteArray? = isoDep.historicalBytes
        override fun close() = isoDep.close()
        override fun isConnectionLost(e: Exception) = e is TagLostException
    }
}
