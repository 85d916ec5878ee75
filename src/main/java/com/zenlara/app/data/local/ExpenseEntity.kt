package com.zenlara.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Gasto guardado en el teléfono mientras no hay conexión; `synced` pasa a true al subirlo. */
@Entity(tableName = "expenses")
data class ExpenseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amount: Double,
    val type: String,
    val categoryId: String?,
    val accountId: String?,
    val merchant: String?,
    val source: String?,
    val matchedSourcesJson: String,
    val rawNotificationText: String?,
    val occurredAtEpochSeconds: Long,
    val synced: Boolean,
    val recurringExpenseId: String?,
)
