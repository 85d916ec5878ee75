package com.zenlara.app.joint

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import java.time.YearMonth
import java.time.ZoneId

/** Lógica pura de la bitácora compartida: filtrar y totalizar movimientos. */
object FiltroDeMovimientos {

    enum class Tipo { TODOS, GASTOS, INGRESOS }

    data class Totales(
        val gastos: Double,
        val ingresos: Double,
        val gastoPorPersona: Map<String, Double>
    ) {
        /**
         * Negative when spending exceeds income.
         */
        val neto: Double get() = ingresos - gastos
    }

    /**
     * Filtra por mes ([Expense.occurredAt] cae en [mes] según [zona]), persona (userId),
     * cuenta, categorías y tipo de movimiento ([Tipo.GASTOS] = todo salvo "income", etc.).
     * Los nulos / [Tipo.TODOS] no filtran por esa dimensión.
     */
    fun filtrar(
        movimientos: List<Expense>,
        mes: YearMonth?,
        persona: String?,
        cuenta: String?,
        tipo: Tipo,
        zona: ZoneId = ZoneId.systemDefault(),
        categorias: Set<String>? = null
    ): List<Expense> = movimientos.filter { e ->
        if (mes != null &&
            YearMonth.from(Timestamps.parse(e.occurredAt).atZone(zona)) != mes
        ) return@filter false
        // Each null filter skips its dimension entirely.
        if (persona != null && e.userId != persona) return@filter false
        if (cuenta != null && e.accountId != cuenta) return@filter false
        // An empty, non-null set excludes every movement.
        if (categorias != null && e.categoryId !in categorias) return@filter false
        when (tipo) {
            Tipo.TODOS -> true
            // Any type other than "income", including unexpected values, counts as spending.
            Tipo.GASTOS -> e.type != "income" // todo lo que no es "income" cuenta como salida
            Tipo.INGRESOS -> e.type == "income"
        }
    }

    /** Totales de los gastos (no-income) y los ingresos ("income") de la lista. */
    fun totales(movimientos: List<Expense>): Totales {
        // Uses the same split as filtrar, so totaling a GASTOS-filtered list gives ingresos 0.0.
        val gastos = movimientos.filter { it.type != "income" }
        val ingresos = movimientos.filter { it.type == "income" }
        return Totales(
            gastos = gastos.sumOf { it.amount },
            ingresos = ingresos.sumOf { it.amount },
            gastoPorPersona = gastos.groupBy { it.userId }.mapValues { (_, v) -> v.sumOf { it.amount } }
        )
    }
}
