/*
 * Turns six-digit yyMMdd strings into full dates and answers age and expiry questions about such
 * dates, all through stateless companion functions. The two parse functions choose a century
 * relative to a supplied current date. Birth years never land after the current year, while expiry
 * years may run up to 20 years ahead. getAge and isExpired compare only the calendar year, month
 * and day fields of two dates. Null input to either comparison returns null, and any parse failure
 * also returns null.
 */
package com.norrilin.acuantechipreader.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NorrilinDateParser {

    companion object {

        /**
         * Returns whole years elapsed from dob to current, computed from field differences rather
         * than milliseconds. For example, current 2024-03-10 and dob 1990-05-01 give 34, and the
         * month check lowers that to 33.
         */
        fun getAge(current: Date?, dob: Date?): Int? {
            // If either date is null, the let chain yields null and the elvis operator returns
            // null.
            current?.let {dob?.let {
                val calendar = Calendar.getInstance()
                calendar.time = current
                val curYear = calendar.get(Calendar.YEAR)
                val curDay = calendar.get(Calendar.DATE)
                val curMonth = calendar.get(Calendar.MONTH)
                calendar.time = dob
                val dobYear = calendar.get(Calendar.YEAR)
                val dobDay = calendar.get(Calendar.DATE)
                val dobMonth = calendar.get(Calendar.MONTH)
                var age = curYear - dobYear
                // The age drops by one when this year's birthday has not been reached.
                if (curMonth < dobMonth || (curMonth == dobMonth && curMonth == Calendar.FEBRUARY && dobDay == 29 && curDay < 28) || (curMonth == dobMonth && curDay < dobDay)) {
                    age--
                }
                // a negative age means the birth year was resolved into the wrong century
                if(age < 0)
                    // For example, current 2024 with dob resolved as 2030 gives -6, which becomes
                    // 94.
                    age+=100
                return age
            }
            } ?: return null
        }

        /**
         * The check is field by field, so the time of day is ignored and an expiry date equal to
         * today counts as not expired.
         */
        fun isExpired(current: Date?, expiration: Date?): Boolean? {
            current?.let {expiration?.let {
                val calendar = Calendar.getInstance()
                calendar.time = current
                val curYear = calendar.get(Calendar.YEAR)
                val curDay = calendar.get(Calendar.DATE)
                val curMonth = calendar.get(Calendar.MONTH)
                calendar.time = expiration
                val expYear = calendar.get(Calendar.YEAR)
                val expDay = calendar.get(Calendar.DATE)
                val expMonth = calendar.get(Calendar.MONTH)
                if (expYear < curYear)
                    return true
                else if (expYear == curYear) {
                    if (expMonth < curMonth)
                        return true
                    else if (expMonth == curMonth) {
                        if (expDay < curDay)
                            return true
                    }
                }
                // This is reached for a later year, a later month in the same year, or a day on or
                // after today in the same month.
                return false
            }
            }?:return null
        }

        /**
         * Only the first two characters are read as the year. Input that is not numeric or is too
         * short throws, and the catch turns that into null.
         */
        fun parseDobDate(current:Date?, date:String):Date?{
            try {
                val calendar = Calendar.getInstance()
                calendar.time = current
                val curCentury = calendar.get(Calendar.YEAR) / 100
                val curYear = calendar.get(Calendar.YEAR) % 100
                // two-digit years later than the current one belong to the previous century
                val realDate = if(Integer.parseInt(date.substring(0,2)) <= curYear)
                    curCentury.toString()+date
                else
                    (curCentury-1).toString()+date
                // Locale.US keeps digit parsing independent of the device locale.
                val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
                return formatter.parse(realDate)
            }catch (e:Exception){
                return null
            }
        }

        fun parseExpDate(current:Date?, date:String):Date?{
            try {
                val calendar = Calendar.getInstance()
                calendar.time = current
                val curCentury = calendar.get(Calendar.YEAR) / 100
                // expiry years up to 20 years ahead of the current year are accepted
                val cutoffYear = calendar.get(Calendar.YEAR) % 100 + 20
                // For example, with current 2024 the cutoff is 44, so "300101" becomes "20300101"
                // and "500101" becomes "19500101".
                val realDate = if(cutoffYear < 100){
                        if(Integer.parseInt(date.substring(0,2)) <= cutoffYear)
                            curCentury.toString()+date
                        else
                            (curCentury-1).toString()+date
                }else {
                    // Once the cutoff passes 99 it wraps into the next century. For example, with
                    // current 2085 the cutoff is 105, so "030101" becomes "21030101" and "900101"
                    // becomes "20900101".
                    if(Integer.parseInt(date.substring(0,2)) <= cutoffYear-100)
                        (curCentury + 1).toString()+date
                    else
                        curCentury.toString()+date
                }
                val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
                return formatter.parse(realDate)
            }catch (e:Exception){
                return null
            }
        }
    }
}
