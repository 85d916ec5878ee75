package com.zenlara.app.data.local

import android.content.Context

/** Una sola [AppDatabase] por proceso. */
object DatabaseProvider {
    @Volatile private var instance: AppDatabase? = null

    fun get(context: Context): AppDatabase =
        instance ?: synchronized(this) {
            instance ?: AppDatabase(context.applicationContext).also { instance = it }
        }
}
