package com.cyvazo.capture.utils

import java.util.concurrent.TimeUnit

object Utils {

    /** Whole days left in the given span, as the licence banner prints them. */
    fun totalExpireDays(remainingMillis: Long) = "${TimeUnit.MILLISECONDS.toDays(remainingMillis)} days"
}
