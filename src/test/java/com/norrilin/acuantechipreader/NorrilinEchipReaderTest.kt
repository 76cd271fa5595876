/*
 * Robolectric tests of NorrilinEchipReader against PassportChip, a shadow of IsoDep that acts as a
 * BAC passport chip, and OzoneServer, a local HTTP service. AsyncTasks run inline, and each call's
 * answer is collected by idling the main looper, after which the shared listener has stored the
 * last callback's value in result. Each test gets a new PassportDocument and its own OzoneServer.
 */
package com.norrilin.acuantechipreader

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper

import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.echipreader.NfcTagReadingListener
import com.norrilin.acuantechipreader.model.NorrilinPassport
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener
import com.norrilin.stubs.OzoneServer
import com.norrilin.stubs.PassportChip
import com.norrilin.stubs.PassportDocument

import net.sf.scuba.data.Gender

import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Registering PassportChip makes every IsoDep in these tests answer as the chip holding
 * PassportChip.document.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PassportChip::class])
class NorrilinEchipReaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * This server listens on a free port and is stopped in tearDown; credential uses its endpoint
     * and account.
     */
    private val ozone = OzoneServer("user", "secret")
    private val credential = Credential("user", "secret", ozone.endpoint)
    private val tagIntent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
    private var result: Any? = null
    /**
     * Every callback of both listeners writes to result, so answer() sees whichever came last; a
     * call that delivers no callback leaves the earlier value in place.
     */
    private val listener = object : NfcTagReadingListener, OzoneAuthenticateServiceListener {
        override fun tagReadSucceeded(passport: NorrilinPassport) { result = passport }
        override fun tagReadFailed(error: Error) { result = error }
        override fun authenticationCompleted(authenticated: Boolean) { result = authenticated }
        override fun authenticationFailed(error: Error) { result = error }
    }

    @Before
    fun setUp() {
        // This runs doInBackground inline on the test thread; onPostExecute still goes through the
        // main looper, which answer() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        NorrilinEchipReader.init(SecureAuthorizations(chipExtract = true, ozoneAuth = true))
        // A fresh document with a new signing key for each test; its document number and dates are
        // the BAC key that read() sends by default.
        PassportChip.document = PassportDocument(MRZInfo("P<", "NLD", "DE BRUIJN", "WILLEKE", "SPECI2014", "NLD", "650310", Gender.FEMALE, "240309", ""))
    }

    @After
    fun tearDown() = ozone.stop()

    private fun answer() = shadowOf(Looper.getMainLooper()).idle().let { result }

    private fun read(dob: String = "650310"): Any? {
        // Passing false leaves Ozone out, so a successful read has ozoneAuthenticated null.
        NorrilinEchipReader.readNfcTag(activity, tagIntent, credential, "SPECI2014", dob, "240309", false, listener)
        return answer()
    }

    private fun authenticate(dg1: ByteArray, credential: Credential = this.credential): Any? {
        // Pairs the given DG1 with the chip's real SOD, so only DG1 or the account varies.
        NorrilinEchipReader.authenticate(OzoneAuthRequest(credential, dg1, PassportChip.document.sod), listener)
        return answer()
    }

    @Test
    fun getPositionOfChip() {
        assertEquals("Back cover", NorrilinEchipReader.getPositionOfChip(context, "USA"))
        assertEquals("Back cover", NorrilinEchipReader.getPositionOfChip(context, "usa"))
        assertEquals("Unknown", NorrilinEchipReader.getPositionOfChip(context, "XYZ"))
        assertEquals("Unknown", NorrilinEchipReader.getPositionOfChip(context, "US"))
    }

    @Test
    fun listenNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        val adapter = shadowOf(nfcAdapter)
        NorrilinEchipReader.listenNfc(activity, nfcAdapter)
        // With NFC switched off, listenNfc is expected to leave foreground dispatch unset.
        assertNull(adapter.enabledActivity)

        adapter.setEnabled(true)
        NorrilinEchipReader.listenNfc(activity, nfcAdapter)
        assertEquals(activity, adapter.enabledActivity)
        // Foreground dispatch is expected with one tech list holding only IsoDep; without
        // chipExtract, listenNfc is expected to throw.
        assertEquals(listOf(IsoDep::class.java.name), adapter.techLists.single().toList())

        NorrilinEchipReader.init(SecureAuthorizations(chipExtract = false, ozoneAuth = false))
        assertThrows(IllegalStateException::class.java) { NorrilinEchipReader.listenNfc(activity, nfcAdapter) }
    }

    @Test
    fun readNfcTagChecksItsInput() {
        // A blank document number is expected to give -62 and an intent without a tag -61, both
        // through the listener rather than as exceptions.
        NorrilinEchipReader.readNfcTag(activity, tagIntent, credential, " ", "650310", "240309", listener)
        assertEquals(-62, (answer() as Error).errorCode)
        NorrilinEchipReader.readNfcTag(activity, Intent(Intent.ACTION_VIEW), credential, "SPECI2014", "650310", "240309", listener)
        assertEquals(-61, (answer() as Error).errorCode)

        // The overload without the Ozone flag is expected to throw without ozoneAuth, and any read
        // to throw without chipExtract.
        NorrilinEchipReader.init(SecureAuthorizations(chipExtract = true, ozoneAuth = false))
        assertThrows(IllegalStateException::class.java) { NorrilinEchipReader.readNfcTag(activity, tagIntent, credential, "SPECI2014", "650310", "240309", listener) }
        NorrilinEchipReader.init(SecureAuthorizations(chipExtract = false, ozoneAuth = true))
        assertThrows(IllegalStateException::class.java) { read() }
    }

    @Test
    fun readNfcTagReadsTheChip() {
        NorrilinEchipReader.init(SecureAuthorizations(chipExtract = true, ozoneAuth = false))
        val mrz = (read() as NorrilinPassport).mrz
        assertEquals(listOf("SPECI2014", "DE BRUIJN", "WILLEKE", "NLD", "650310", "240309"),
            listOf(mrz.documentNumber, mrz.primaryIdentifier, mrz.secondaryIdentifier, mrz.nationality, mrz.dateOfBirth, mrz.dateOfExpiry))
        // A birth date one day off derives other BAC keys, so the chip's MAC check answers 6300,
        // doBAC throws and NdefReaderTask reports -63.
        assertEquals(-63, (read(dob = "650311") as Error).errorCode)
    }

    @Test
    fun ozoneAuthenticatesTheChip() {
        NorrilinEchipReader.readNfcTag(activity, tagIntent, credential, "SPECI2014", "650310", "240309", listener)
        // The overload without the Ozone flag is expected to ask Ozone, so the answer is true, not
        // null.
        assertEquals(true, (answer() as NorrilinPassport).ozoneAuthenticated)
        val dg1 = PassportChip.document.dg1
        assertEquals(true, authenticate(dg1))
        // Changing one byte of DG1 breaks its match with the SHA-256 hash in the SOD, so Ozone
        // answers false rather than failing.
        assertEquals(false, authenticate(dg1.copyOf().also { it[10]++ }))
        // A wrong password gets a 401 from OzoneServer, which authenticate turns into -64.
        assertEquals(-64, (authenticate(dg1, Credential("user", "wrong", ozone.endpoint)) as Error).errorCode)
    }
}
