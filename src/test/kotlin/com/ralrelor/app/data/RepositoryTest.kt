/*
 * Exercises UserRepository and SettingsRepository against BackendStub, with the database from
 * DatabaseModule and the HTTP stack from NetworkModule. repository() builds a UserRepository and
 * can take a replacement ApiService. guest() performs a guest login and stores the result locally,
 * giving each test its own backend user. The tests cover storage and logout, what the HTTP log
 * contains, refused tokens, unreachable servers, and settings that survive new repository
 * instances.
 */
package com.ralrelor.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrelor.app.TestBackend
import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.repository.SettingsRepository
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.di.DatabaseModule
import com.ralrelor.app.di.NetworkModule
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.ui.theme.ThemeMode
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.backend.BackendStub

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    /**
     * The stub must run and the URL properties must be set before NetworkModule builds Retrofit,
     * hence once per class before any test.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
        }
    }

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val userDao = DatabaseModule.provideUserDao(DatabaseModule.provideAppDatabase(context))

    private fun repository(api: ApiService = NetworkModule.provideApiService(
        NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient())
    )) = UserRepository(api, userDao)

    /**
     * The !! makes a refused login fail here; the stored entity keeps only the id, name, both
     * tokens and the login type from the response.
     */
    private fun guest(repository: UserRepository, name: String): UserEntity = runBlocking {
        val login = repository.guestLogin(name)!!
        UserEntity(login.userId, login.username, login.accessToken, login.refreshToken, loginType = login.loginType)
            .also { repository.insertUser(it) }
    }

    @Test
    fun guestLoginIsStoredAndLogoutEndsIt() = runBlocking {
        val repository = repository()
        val user = guest(repository, "guest_${System.nanoTime()}")
        assertEquals(user, repository.getUser().first())
        val profile = repository.getUserProfile()!!
        assertTrue(profile.isGuest)
        assertEquals(user.username, profile.username)

        assertTrue(repository.logoutUser())
        assertNull(repository.user.first())
        assertNull(BackendStub.userByToken(user.accessToken))
    }

    @Test
    fun requestLogsCarryNeitherTokensNorBodies() = runBlocking {
        val logged = CopyOnWriteArrayList<String>()
        // Collects every message OkHttp logs; the list is copy-on-write because the calls can log
        // from OkHttp's own threads.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                logged += record.message
            }

            override fun flush() = Unit
            override fun close() = Unit
        }
        // Where OkHttp's HTTP log goes on the JVM
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { addHandler(handler) }
        // The handler is removed in finally, so a failing call cannot leave it attached to the
        // shared logger.
        val user = try {
            val repository = repository()
            guest(repository, "guest_${System.nanoTime()}").also { assertNotNull(repository.getUserProfile()) }
        } finally {
            okHttpLog.removeHandler(handler)
        }
        // The first check proves something was logged, so the second cannot pass on an empty log;
        // the collected messages serve as the failure text.
        assertTrue(logged.toString(), logged.any { "/api/" in it })
        assertTrue(logged.toString(), logged.none { user.accessToken in it || user.username!! in it })
    }

    @Test
    fun wrongTokenIsRefused() = runBlocking {
        // An unknown token must yield a null profile rather than an exception, and an empty guest
        // name must be refused with null.
        val repository = repository()
        repository.insertUser(UserEntity(99, "someone", "not-a-token", null))
        assertNull(repository.getUserProfile())
        assertNull(repository.guestLogin(""))
    }

    @Test
    fun failedCallsReturnNullAndKeepTheUser() = runBlocking {
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so every
        // call fails to connect quickly.
        val deadPort = ServerSocket(0).use { it.localPort }
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:$deadPort/api/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        val repository = repository(api)
        // The guest comes from a working repository; the failing one must keep that stored user
        // even when its logout call fails.
        val user = guest(repository(), "guest_${System.nanoTime()}")
        assertNull(repository.checkAppVersion("1.1"))
        assertNull(repository.getLatestVersion())
        assertNull(repository.getUserProfile())
        assertFalse(repository.logoutUser())
        assertEquals(user, repository.getUser().first())
    }

    @Test
    fun settingsRoundTrip() = runBlocking {
        // Values written through one SettingsRepository and ThemeManager must be read back by
        // fresh instances, so they have to be persisted rather than held in memory.
        val settings = SettingsRepository(context)
        settings.setServerDisplayMode("Country Split")
        settings.setProtocol("OpenVPN")
        ThemeManager(settings).apply {
            // join waits for the launched save jobs, so the fresh instances below read finished
            // writes.
            setThemeMode(ThemeMode.DARK).join()
            setLanguage("fa").join()
        }
        val again = SettingsRepository(context)
        assertEquals("Country Split", again.serverDisplayMode.first())
        assertEquals("OpenVPN", again.protocol.first())
        val theme = ThemeManager(again)
        assertEquals(ThemeMode.DARK, theme.themeMode.value)
        assertEquals("fa", theme.currentLanguage.value)
    }
}
