package com.pelmelix.m2sdk

import java.util.TimeZone

internal object TimeUtils {
    /** Offset of the default time zone from UTC at that time, in milliseconds. */
    fun getTimeZoneOffset(timeStamp: Long) = TimeZone.getDefault().getOffset(timeStamp)

    fun getTimeZone(): String = TimeZone.getDefault().id
}
