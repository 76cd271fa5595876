/*
 * Receives OzoneAuthenticateService's outcome on the main thread: Ozone's yes or no, or an Error
 * (-64).
 */
package com.norrilin.acuantechipreader.service

import com.norrilin.acuantcommon.model.Error

interface OzoneAuthenticateServiceListener {
    fun authenticationCompleted(authenticated: Boolean)
    fun authenticationFailed(error: Error)
}
