package com.ralrelor.app.util

import android.content.Context

/**
 * The installed app's version name (the manifest's versionName), as the backend and the update
 * checks compare it.
 */
fun installedVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
