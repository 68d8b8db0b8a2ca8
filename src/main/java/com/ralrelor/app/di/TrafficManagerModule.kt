/*
 * Provides one app-wide TrafficManager built from the application context, the UserRepository
 * binding and the singleton WebSocketManager from WebSocketModule, so Hilt must be able to
 * construct both dependencies before this provider runs.
 */
package com.ralrelor.app.di

import android.content.Context
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.manager.TrafficManager
import com.ralrelor.app.manager.WebSocketManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object TrafficManagerModule {

    @Provides
    @Singleton
    fun provideTrafficManager(
        @ApplicationContext context: Context,
        userRepository: UserRepository,
        webSocketManager: WebSocketManager
    ): TrafficManager {
        return TrafficManager(context, userRepository, webSocketManager)
    }
}
