package com.ralrelor.app.data
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
@RunWith(AndroidJUnit4::class)
class TmpDirProbeTest {
    @Test fun a() { println("PROBE " + ApplicationProvider.getApplicationContext<android.content.Context>().filesDir) }
    @Test fun b() { println("PROBE " + ApplicationProvider.getApplicationContext<android.content.Context>().filesDir) }
}
