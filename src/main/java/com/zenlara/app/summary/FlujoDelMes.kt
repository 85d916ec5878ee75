package com.zenlara.app.summary

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import java.time.YearMonth
import java.time.ZoneId

/** Entró / salió / quedó de los movimientos de un mes. */
object FlujoDelMes {

    /** El flujo de [mes]: los ingresos entran, todo lo demás sale. */
    fun de(expenses: List<Expense>, mes: YearMonth, zona: ZoneId = ZoneId.systemDefault()): Flujo {
        val delMes = expenses.filter { YearMonth.from(Timestamps.parse(it.occurredAt).atZone(zona).toLocalDate()) == mes }
        val (ingresos, egresos) = delMes.partition { it.type == "income" }
        return Flujo(ingresos.sumOf { it.amount }, egresos.sumOf { it.amount })
    }

    /** El flujo de cada uno de los [meses] meses que terminan en [hasta], del más viejo al más nuevo. */
    fun ultimosMeses(
        expenses: List<Expense>,
        hasta: YearMonth,
        meses: Int,
        zona: ZoneId = ZoneId.systemDefault(),
    ): List<Pair<YearMonth, Flujo>> =
        (meses - 1 downTo 0).map { atras ->
            val mes = hasta.minusMonths(atras.toLong())
            mes to de(expenses, mes, zona)
        }
}
