package com.zenlara.app.data.local

import android.content.ContentValues
import android.database.Cursor

/** La cola local de gastos (tabla `expenses` de [AppDatabase]). */
class ExpenseDao internal constructor(private val db: AppDatabase) {

    suspend fun insert(entity: ExpenseEntity): Long = db.writableDatabase.insert(
        TABLE, null,
        ContentValues().apply {
            put("amount", entity.amount)
            put("type", entity.type)
            put("categoryId", entity.categoryId)
            put("accountId", entity.accountId)
            put("merchant", entity.merchant)
            put("source", entity.source)
            put("matchedSourcesJson", entity.matchedSourcesJson)
            put("rawNotificationText", entity.rawNotificationText)
            put("occurredAtEpochSeconds", entity.occurredAtEpochSeconds)
            put("synced", if (entity.synced) 1 else 0)
            put("recurringExpenseId", entity.recurringExpenseId)
        },
    )

    /** Pendientes de subir, en el orden en que se guardaron. */
    suspend fun getUnsynced(): List<ExpenseEntity> =
        db.readableDatabase.query(TABLE, null, "synced = 0", null, null, null, "id").use { c ->
            generateSequence { if (c.moveToNext()) c.toEntity() else null }.toList()
        }

    suspend fun markSynced(id: Long) {
        db.writableDatabase.update(TABLE, ContentValues().apply { put("synced", 1) }, "id = ?", arrayOf(id.toString()))
    }

    private fun Cursor.toEntity() = ExpenseEntity(
        id = getLong(getColumnIndexOrThrow("id")),
        amount = getDouble(getColumnIndexOrThrow("amount")),
        type = getString(getColumnIndexOrThrow("type")),
        categoryId = text("categoryId"),
        accountId = text("accountId"),
        merchant = text("merchant"),
        source = text("source"),
        matchedSourcesJson = getString(getColumnIndexOrThrow("matchedSourcesJson")),
        rawNotificationText = text("rawNotificationText"),
        occurredAtEpochSeconds = getLong(getColumnIndexOrThrow("occurredAtEpochSeconds")),
        synced = getInt(getColumnIndexOrThrow("synced")) != 0,
        recurringExpenseId = text("recurringExpenseId"),
    )

    private fun Cursor.text(column: String): String? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    internal companion object {
        const val TABLE = "expenses"
    }
}
