package com.pelmelix.m2sdk

import android.content.Context
import android.content.pm.PackageManager

internal object PermissionUtils {
    /** Asks the package manager directly; [source] only names where the manager came from. */
    fun checkPermission(packageManager: PackageManager, source: String, context: Context, permission: String) =
        packageManager.checkPermission(permission, context.packageName)
}
