/*
 * Scans the expenses in order and returns the first non-transfer one with the same direction, an
 * amount within half a cent, and a date within a window of days of the new entry.
 */
package com.zenlara.app.ui.receipts

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Detecta gastos sospechosamente parecidos al que se va a guardar desde un
 * comprobante. Las transferencias nunca se consideran duplicados.
 */
object PosibleDuplicado {

    /**
     * Devuelve el primer gasto existente que coincide con [monto], el tipo
     * y una [fecha] a lo sumo a [dias] días, o null si no hay ninguno.
     */
    fun buscar(
        existentes: List<Expense>,
        monto: Double,
        esGasto: Boolean,
        fecha: LocalDate,
        zona: ZoneId = ZoneId.systemDefault(),
        dias: Long = 3,
    ): Expense? = existentes.firstOrNull { e ->
        e.source != "transfer" &&
            (e.type == "expense") == esGasto &&
            abs(e.amount - monto) < 0.005 &&
            runCatching {
                // The timestamp becomes a local date in zona, and a parse failure makes
                // runCatching yield false, so that entry is skipped.
                val f = Timestamps.parse(e.occurredAt).atZone(zona).toLocalDate()
                // With dias 3, an entry on the 1st matches a fecha on the 4th but not the 5th.
                kotlin.math.abs(ChronoUnit.DAYS.between(f, fecha)) <= dias
            }.getOrDefault(false)
    }
}

/**
 * Movimiento ya registrado que parece ser esta factura: mismo tipo y el total de sus líneas, a lo
 * sumo 3 días de [occurredAt]; null si no hay ninguno.
 */
internal suspend fun ExpenseRepository.findDuplicate(
    userId: String,
    items: List<EditableItem>,
    isExpense: Boolean,
    occurredAt: LocalDate,
): Expense? {
    val zona = ZoneId.systemDefault()
    val total = items.sumOf { MoneyLogAmountFormat.toDoubleOrNull(it.amountDigits) ?: 0.0 }
    val existentes = getInRange(
        userId,
        occurredAt.minusDays(3).atStartOfDay(zona).toInstant(),
        occurredAt.plusDays(4).atStartOfDay(zona).toInstant(),
    )
    return PosibleDuplicado.buscar(existentes, total, isExpense, occurredAt, zona)
}
