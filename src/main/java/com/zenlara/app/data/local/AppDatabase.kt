package com.zenlara.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Base local (SQLite) de la app: hoy solo la cola de gastos sin conexión. */
class AppDatabase internal constructor(context: Context) :
    SQLiteOpenHelper(context, "moneylog.db", null, 1) {

    private val expenseDao = ExpenseDao(this)

    fun expenseDao(): ExpenseDao = expenseDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ${ExpenseDao.TABLE} (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, amount REAL NOT NULL, type TEXT NOT NULL, " +
                "categoryId TEXT, accountId TEXT, merchant TEXT, source TEXT, " +
                "matchedSourcesJson TEXT NOT NULL, rawNotificationText TEXT, " +
                "occurredAtEpochSeconds INTEGER NOT NULL, synced INTEGER NOT NULL, recurringExpenseId TEXT)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
