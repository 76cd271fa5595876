package com.norrilin.acuantechipreader.model

import org.jmrtd.lds.icao.MRZInfo

/**
 * The MRZ of EF.DG1, the raw EF.DG1 and EF.SOD, and Ozone's answer (null when Ozone was not asked)
 */
class NorrilinPassport(val mrz: MRZInfo, val dg1: ByteArray, val sod: ByteArray, val ozoneAuthenticated: Boolean?)
