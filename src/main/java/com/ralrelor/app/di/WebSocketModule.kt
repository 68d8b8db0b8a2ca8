/*
 * Builds an OkHttpClient reserved for WebSocket use under the name webSocketClient, then passes
 * it, along with UserRepository, the OpenVpnController singleton and the application context, to a
 * single WebSocketManager. The name qualifier keeps this client apart from NetworkModule's unnamed
 * client used for REST calls.
 */
package com.ralrelor.app.di

import android.content.Context
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.manager.WebSocketManager
import com.ralrelor.app.service.OpenVpnController
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient

// Модуль Hilt для предоставления OkHttp клиента для WebSocket
@Module
@InstallIn(SingletonComponent::class)
object WebSocketModule {
    @Provides
    @Named("webSocketClient")
    @Singleton
    fun provideWebSocketClient(): OkHttpClient {
        // A read timeout of zero turns the limit off, so OkHttp does not close a long-lived socket
        // that sits idle, and NO_PROXY makes connections bypass any system proxy.
        return OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .build()

    }
    @Provides
    @Singleton
    fun provideWebSocketManager(
        @Named("webSocketClient") client: OkHttpClient,
        userRepository: UserRepository,
        openVpnController: OpenVpnController?,
        @ApplicationContext context: Context
    ): WebSocketManager {
        return WebSocketManager(client, userRepository, openVpnController, context)
    }
}
