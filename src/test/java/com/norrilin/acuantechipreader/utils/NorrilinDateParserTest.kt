/*
 * Tests NorrilinDateParser's age count, its choice of century for two-digit MRZ years, and the day
 * on which expiry starts.
 */
package com.norrilin.acuantechipreader.utils

import java.text.SimpleDateFormat
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Test

class NorrilinDateParserTest {
    private fun date(text: String) = SimpleDateFormat("yyyyMMdd", Locale.US).parse(text)

    @Test
    fun getAgeCountsOnlyReachedBirthdays() {
        // Born 2000-03-11, a person is still one day short of turning 24 on 2024-03-10, so the age
        // is 23.
        assertEquals(23, NorrilinDateParser.getAge(date("20240310"), date("20000311")))
    }

    @Test
    fun parsedYearsGetTheirCentury() {
        // Birth years fall in the past (85 read in 2024 is 1985), while expiry years may lie ahead
        // (40 read in 2024 is 2040, 04 read in 2085 is 2104).
        assertEquals(date("19850101"), NorrilinDateParser.parseDobDate(date("20240601"), "850101"))
        assertEquals(date("20400101"), NorrilinDateParser.parseExpDate(date("20240601"), "400101"))
        assertEquals(date("21040101"), NorrilinDateParser.parseExpDate(date("20850601"), "040101"))
    }

    @Test
    fun isExpiredFromTheNextDay() {
        // A document is still valid on its expiry date and counts as expired from the next day.
        assertEquals(false, NorrilinDateParser.isExpired(date("20240310"), date("20240310")))
        assertEquals(true, NorrilinDateParser.isExpired(date("20240311"), date("20240310")))
    }
}
