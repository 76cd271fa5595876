/*
 * Bundles Ozone's account and endpoint with the raw EF.DG1 and EF.SOD to post.
 */
package com.norrilin.acuantechipreader.model

import com.norrilin.acuantcommon.model.Credential

class OzoneAuthRequest(val credential: Credential, val dg1: ByteArray, val sod: ByteArray)
