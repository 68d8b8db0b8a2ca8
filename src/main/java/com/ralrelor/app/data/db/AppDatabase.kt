/*
 * Room database holding only the user table; any change to UserEntity requires raising version 1.
 */
package com.ralrelor.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.ralrelor.app.data.models.UserEntity

@Database(entities = [UserEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
}
