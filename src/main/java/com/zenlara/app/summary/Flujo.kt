package com.zenlara.app.summary

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import java.time.YearMonth
import java.time.ZoneId

/** Lo que entró, lo que salió y lo que quedó (entró − salió). */
data class Flujo(val entro: Double, val salio: Double) {
    val quedo: Double get() = entro - salio
}

object FlujoDelMes {
    /** El flujo de los movimientos que caen en [mes]: ingresos entran, gastos salen. */
    fun de(expenses: List<Expense>, mes: YearMonth, zona: ZoneId = ZoneId.systemDefault()): Flujo {
        val delMes = expenses.filter { YearMonth.from(Timestamps.parse(it.occurredAt).atZone(zona)) == mes }
        return Flujo(
            entro = delMes.filter { it.type == "income" }.sumOf { it.amount },
            salio = delMes.filter { it.type == "expense" }.sumOf { it.amount },
        )
    }
}
