/*
 * Receives NdefReaderTask's outcome on the main thread: the read passport, or the Error explaining
 * the failure.
 */
package com.norrilin.acuantechipreader.echipreader

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.model.NorrilinPassport

interface NfcTagReadingListener {
    fun tagReadSucceeded(passport: NorrilinPassport)
    fun tagReadFailed(error: Error)
}
