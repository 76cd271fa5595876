/*
 * Gates passport chip work behind two authorization flags and hands NFC tag intents to a
 * background NdefReaderTask. A caller runs init first, then listenNfc so the activity receives tag
 * intents, then passes each delivered intent to readNfcTag with the document number, birth date
 * and expiry date. Read results and read failures reach the caller through the
 * NfcTagReadingListener. authenticate runs OzoneAuthenticateService on the AsyncTask thread pool,
 * and getPositionOfChip looks up a country's chip location in a bundled XML asset. Each public
 * entry point throws IllegalStateException when its required flag is unset, which includes any
 * call made before init.
 */
package com.norrilin.acuantechipreader

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask

import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.echipreader.NdefReaderTask
import com.norrilin.acuantechipreader.echipreader.NfcTagReadingListener
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.service.OzoneAuthenticateService
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener

import java.util.Locale

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object NorrilinEchipReader {
    private val MIME_TEXT_PLAIN = "text/plain"

    /**
     * Both flags start false, so every public method throws until init sets at least one of them.
     */
    private var isChipExtractAllowed = false
    private var isOzoneAllowed = false

    /**
     * Setup the reader for [SecureAuthorizations]
     */
    internal fun init(secureAuthorizations: SecureAuthorizations) {
        // Each call overwrites both flags, so a later init with narrower authorizations removes
        // permissions granted earlier.
        isOzoneAllowed = secureAuthorizations.ozoneAuth
        isChipExtractAllowed = secureAuthorizations.chipExtract
    }

    /**
     * Enables foreground dispatch on the [activity] using the [nfcAdapter] to listen for passports
     */
    fun listenNfc(activity: Activity, nfcAdapter: NfcAdapter) {
        // Either authorization is enough to listen, because a tag may later be read with or
        // without authentication.
        if(!isOzoneAllowed && !isChipExtractAllowed) {
            throw IllegalStateException("Not initialized/not authorized for ozone")
        }

        // When NFC is switched off nothing is registered, and the caller gets no signal of that
        // here.
        if (nfcAdapter.isEnabled) {
            // SINGLE_TOP makes the dispatch reuse the running activity instance, so tag intents
            // arrive at the existing activity rather than a new copy.
            val pendingIntent = PendingIntent.getActivity(activity, 0, activity.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0)
            val techDiscovered = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
            val ndefDetected = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            val tagDetected = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            val writeTagFilters: Array<IntentFilter> = arrayOf(techDiscovered, ndefDetected, tagDetected)
            // This tech list limits ACTION_TECH_DISCOVERED matches to tags that expose IsoDep.
            val targetArray: Array<String> = arrayOf(IsoDep::class.java.name)
            val techListsArray: Array<Array<String>>? = arrayOf(targetArray)

            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, writeTagFilters, techListsArray)
        }
    }

    /**
     * This overload always requests authentication, so it needs the ozone authorization.
     */
    fun readNfcTag(activity: Activity, intent: Intent, credential: Credential, docNumber: String, dob: String, doe: String, tagListener: NfcTagReadingListener) {
        readNfcTag(activity, intent, credential, docNumber, dob, doe, true, tagListener)
    }

    /**
     * performOzoneAuthentication decides which authorization is needed. Authorization problems
     * throw, while every other rejection goes to tagListener.tagReadFailed.
     */
    fun readNfcTag(activity: Activity, intent: Intent, credential: Credential, docNumber: String, dob: String, doe: String, performOzoneAuthentication: Boolean, tagListener: NfcTagReadingListener) {
        if (performOzoneAuthentication && !isOzoneAllowed) {
            throw IllegalStateException("Not initialized/not authorized for ozone")
        }
        else if (!performOzoneAuthentication && !isChipExtractAllowed) {
            throw IllegalStateException("Not initialized/not authorized for chip extraction without authentication")
        }

        // The document number must be non-blank after trimming, and each date must be exactly six
        // characters. For example, dob "900101" passes, but "1990-01-01" reports -62 without
        // touching the tag.
        if (docNumber.trim() != "" && dob.length == 6 && doe.length == 6) {
            val action = intent.action
            if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
                val type = intent.type
                // Only text/plain NDEF tags are passed on, and any other MIME type reports -61.
                if (MIME_TEXT_PLAIN == type) {
                    //noinspection deprecation
                    val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                    NdefReaderTask(activity, credential, docNumber, dob, doe, performOzoneAuthentication, tagListener).execute(tag)
                }
                else {
                    tagListener.tagReadFailed(Error(-61, "Tag Tech list was null. Most likely means unsupported passport/not a passport"))
                }
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
                //noinspection deprecation
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                // A missing tag reports -61 and returns before techList is read.
                if (tag == null) {
                    tagListener.tagReadFailed(Error(-61, "Tag Tech list was null. Most likely means unsupported passport/not a passport"))
                    return
                }
                val techList = tag.techList

                val searchedTech = IsoDep::class.java.name
                // The task starts at most once, on the first IsoDep entry. If no entry matches,
                // the listener hears nothing.
                for (tech in techList) {
                    if (searchedTech == tech) {
                        NdefReaderTask(activity, credential, docNumber, dob, doe, performOzoneAuthentication, tagListener).execute(tag)
                        break
                    }
                }
            } else {
                // Any other action, such as ACTION_TAG_DISCOVERED, reports -61.
                tagListener.tagReadFailed(Error(-61, "Tag Tech list was null. Most likely means unsupported passport/not a passport"))
            }
        } else {
            tagListener.tagReadFailed(Error(-62, "Decryption key formatted incorrectly. Check DOB, DOE, and doc number."))
        }
    }

    /**
     * Starts the Ozone authentication process
     */
    fun authenticate(request: OzoneAuthRequest, listener: OzoneAuthenticateServiceListener) {
        if(!isOzoneAllowed) {
            throw IllegalStateException("Not initialized/not authorized for ozone")
        }

        val authenticateService = OzoneAuthenticateService(request, listener)
        // Running on the shared thread pool lets this task overlap other AsyncTasks instead of
        // queuing behind them on the serial executor.
        authenticateService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns the position of the chip for the given country as specified in `chip_position.xml` <br/>
     * A `@string/unknown` value is returned if xml could not be parsed or if the chip position is not defined
     */
    fun getPositionOfChip(context: Context, countryCode: String): String {
        if(!isOzoneAllowed && !isChipExtractAllowed) {
            throw IllegalStateException("Not initialized/not authorized for ozone")
        }
        // Any code that is not three characters long, such as "US", returns unknown without
        // opening the asset. A code like "usa" is upper-cased to "USA" below.
        if(countryCode.length != 3) {
            return context.getString(R.string.unknown)
        }

        val cc = countryCode.toUpperCase(Locale.ROOT)
        var parser: XmlPullParser? = null
        var file: java.io.InputStream? = null
        try {
            file = context.assets.open("chip_position.xml")
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            parser = factory.newPullParser()
            parser.setInput(file, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
            parser = null
        }

        var ret = context.getString(R.string.unknown)
        if (parser != null) {
            try {
                var eventType = parser.nextToken()
                var curKey = ""
                var match = false
                // The loop remembers the most recent start-tag name, and the first text token seen
                // while that name equals cc becomes the result. For example, <USA>text</USA>
                // yields "text".
                while (!match && eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> curKey = parser.name
                        XmlPullParser.TEXT -> if (curKey == cc)  {
                            match = true
                            ret = parser.text
                        }
                    }

                    eventType = parser.nextToken()
                }
            } catch (e: Exception) {
                // An error partway through the scan also falls back to unknown.
                e.printStackTrace()
                ret = context.getString(R.string.unknown)
            }
        }
        // The stream is closed only after the scan, because the pull parser reads from it as it
        // goes.
        file?.close()

        return ret
    }
}
