/*
 * Sets up the process-wide application object and keeps a static reference to it from the moment a
 * base context is attached. onCreate installs the info-screen log tree and MMKV storage, and Hilt
 * injects the settings repository and traffic manager. On every configuration change, the language
 * code held in the companion is reapplied to the default locale and the resources, with layout
 * direction kept left-to-right.
 */
package com.ralrelor.app

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.ralrelor.app.data.repository.SettingsRepository
import com.ralrelor.app.manager.TrafficManager
import com.ralrelor.app.ui.screens.info.InfoLogTree
import com.tencent.mmkv.MMKV
import dagger.hilt.android.HiltAndroidApp
import java.util.Locale
import javax.inject.Inject
import timber.log.Timber

@HiltAndroidApp(Application::class)
class App : Hilt_App() {

    companion object {
        /**
         * Assigned in attachBaseContext, which runs before onCreate, so reading it any earlier
         * throws UninitializedPropertyAccessException.
         */
        lateinit var application: App
        var currentLanguage: String = "en" // پیش‌فرض انگلیسی
            private set
        
        /**
         * Empty codes are ignored, and this only stores the code; it reaches the locale when
         * onConfigurationChanged next runs.
         */
        fun setLanguage(languageCode: String) {
            if(languageCode.isNotEmpty()) {
                currentLanguage = languageCode
                Timber.d("Application language set to: $languageCode")
            }
        }
    }

    @Inject
    lateinit var settingsRepository: SettingsRepository

    @Inject
    lateinit var trafficManager: TrafficManager

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this // ذخیره‌سازی شیء application
    }

    override fun onCreate() {
        // Keeps the recent log lines for the info screen; once per process.
        if (InfoLogTree !in Timber.forest()) Timber.plant(InfoLogTree)
        super.onCreate()
        MMKV.initialize(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        // اعمال تغییرات زبان
        val locale = Locale(currentLanguage)
        Locale.setDefault(locale)
        
        // پیکربندی جدید برنامه
        val config = Configuration(newConfig)
        // Works on a copy, so the newConfig passed in is left unchanged.
        config.setLocale(locale)
        
        // تنظیم layout direction همیشه LTR
        config.setLayoutDirection(Locale("en"))
        
        // اعمال تغییرات کانفیگ
        resources.updateConfiguration(config, resources.displayMetrics)
        
        Timber.d("Configuration changed: Language=$currentLanguage, forced LTR")
    }
}
