/*
 * A failure as a code and text, returned in place of a result.
 */
package com.norrilin.acuantcommon.model

class Error(val errorCode: Int, val errorDescription: String)
