/*
 * Stores a free-traffic balance in bytes as one row of a local SQLite table, seeded with 500 ×
 * AppConfig.MEGA_BYTE when the database is first created. Callers get the single process-wide
 * instance from getInstance. getFreeTraffic reads the first row and setFreeTraffic overwrites the
 * column, while addTraffic and reduceTraffic each read the balance and then write the adjusted
 * value back.
 */
package com.ralrelor.app.manager

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralrelor.app.AppConfig
import timber.log.Timber

class TrafficDatabaseManager private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "TrafficDatabase.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "TrafficData"
        private const val COLUMN_ID = "id"
        private const val COLUMN_FREE_TRAFFIC = "free_traffic"

        private const val INITIAL_FREE_TRAFFIC = 500 * AppConfig.MEGA_BYTE

        @Volatile
        private var INSTANCE: TrafficDatabaseManager? = null

        fun getInstance(context: Context): TrafficDatabaseManager {
            // This is double-checked locking. The volatile read skips the lock once the instance
            // exists, and the second check inside synchronized stops two threads from both
            // creating one. Only the application context is kept, so no Activity is held.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TrafficDatabaseManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTableSQL = """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_FREE_TRAFFIC LONG DEFAULT $INITIAL_FREE_TRAFFIC
            )
        """.trimIndent()

        db.execSQL(createTableSQL)

        // Вставляем начальную запись
        val values = ContentValues().apply {
            put(COLUMN_FREE_TRAFFIC, INITIAL_FREE_TRAFFIC)
        }
        // Without this seed row, the update in setFreeTraffic matches nothing, and the balance
        // could never move from the fallback value.
        db.insert(TABLE_NAME, null, values)

        Timber.d("✅ Database created with initial free traffic: $INITIAL_FREE_TRAFFIC bytes")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version increase drops the table, so the stored balance resets to the initial amount.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    // Получить текущее значение бесплатного трафика
    fun getFreeTraffic(): Long {
        readableDatabase.use { db ->
            db.rawQuery("SELECT $COLUMN_FREE_TRAFFIC FROM $TABLE_NAME LIMIT 1", null).use { cursor ->
                return if (cursor.moveToFirst()) {
                    cursor.getLong(0)
                } else {
                    INITIAL_FREE_TRAFFIC
                }
            }
        }
    }

    // Обновить значение бесплатного трафика
    fun setFreeTraffic(amount: Long) {
        writableDatabase.use { db ->
            val values = ContentValues().apply {
                put(COLUMN_FREE_TRAFFIC, amount)
            }
            // A null where clause updates every row, and onCreate inserts only one.
            db.update(TABLE_NAME, values, null, null)
        }
    }

    // Добавить трафик к текущему значению
    fun addTraffic(amount: Long) {
        val current = getFreeTraffic()
        setFreeTraffic(current + amount)
        Timber.d("✅ Increased free traffic by $amount bytes. New value: ${current + amount} bytes")
    }

    // Уменьшить трафик
    // Возвращает true, если трафик еще остался, false если закончился
    fun reduceTraffic(amount: Long): Boolean {
        val current = getFreeTraffic()
        // The result is clamped at zero. With a balance of 100 and an amount of 250, the stored
        // value becomes 0 and the method returns false.
        val newValue = (current - amount).coerceAtLeast(0)
        setFreeTraffic(newValue)
        return newValue > 0
    }
}
