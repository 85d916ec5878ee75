package com.zenlara.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/** Base local (Room) de la app: hoy solo la cola de gastos sin conexión. */
@Database(entities = [ExpenseEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun expenseDao(): ExpenseDao
}
