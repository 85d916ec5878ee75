/*
 * Builds the Room database moneylog.db on first request and reuses it for the rest of the process.
 */
package com.zenlara.app.data.local

import android.content.Context
import androidx.room.Room

/** Una sola [AppDatabase] por proceso. */
object DatabaseProvider {
    /**
     * Volatile lets threads see a finished instance without taking the lock.
     */
    @Volatile private var instance: AppDatabase? = null

    /**
     * Checked again inside the lock, so two first calls build only one database.
     */
    fun get(context: Context): AppDatabase =
        instance ?: synchronized(this) {
            // The application context keeps the database from holding an Activity.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "moneylog.db")
                .build().also { instance = it }
        }
}
