// Stand-in for MMKV (com.tencent:mmkv): its native library does not load on a JVM. Only initialize(context),
// which creates MMKV's storage folder under the app's files directory and returns its path.
package com.tencent.mmkv

import android.content.Context
import java.io.File

object MMKV {
    @JvmStatic
    fun initialize(context: Context): String {
        val dir = File(context.filesDir, "mmkv")
        dir.mkdirs()
        return dir.absolutePath
    }
}
