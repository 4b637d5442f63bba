package com.pelmelix.m2sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object PermissionChecker {
    /** True when both phone state and fine location are granted. */
    fun hasPermission(context: Context) =
        listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
            .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
