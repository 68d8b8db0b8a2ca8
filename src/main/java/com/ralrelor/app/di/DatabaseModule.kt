/*
 * Hilt bindings for the app-wide Room database and its user DAO.
 */
package com.ralrelor.app.di

import android.content.Context
import androidx.room.Room
import com.ralrelor.app.data.db.AppDatabase
import com.ralrelor.app.data.db.UserDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase {
        // Scoped to the singleton component, so one database instance serves the whole process.
        return Room.databaseBuilder(context, AppDatabase::class.java, "ralrelor.db").build()
    }

    /**
     * The DAO is unscoped, but every call takes it from that same singleton database.
     */
    @Provides
    fun provideUserDao(database: AppDatabase): UserDao = database.userDao()
}
