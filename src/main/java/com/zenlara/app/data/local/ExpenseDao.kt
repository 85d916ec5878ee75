package com.zenlara.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** La cola local de gastos (tabla `expenses` de [AppDatabase]). */
@Dao
interface ExpenseDao {
    @Insert
    suspend fun insert(entity: ExpenseEntity): Long

    /** Pendientes de subir, en el orden en que se guardaron. */
    @Query("SELECT * FROM expenses WHERE synced = 0 ORDER BY id")
    suspend fun getUnsynced(): List<ExpenseEntity>

    @Query("UPDATE expenses SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)
}
