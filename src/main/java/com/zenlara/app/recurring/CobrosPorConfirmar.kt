package com.zenlara.app.recurring

import android.content.Context
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Los gastos fijos presupuestados que ya tocaban cobrarse pero nadie los confirmó.
 *
 * Es un cálculo puro: recibe los recurrentes, los gastos y la fecha de hoy.
 * Lo que *sí* existe — un gasto ligado al recurrente — define "ya se confirmó".
 */
object CobrosPorConfirmar {

    /**
     * One charge to confirm; for a split recurring charge, monto is that half's share, not the
     * full amount.
     */
    data class Pendiente(
        val recurrente: RecurringExpense,
        val fecha: LocalDate,
        val monto: Double = recurrente.amount,
    )

    /** Clave estable de un pendiente, para recordar cuáles se descartaron. */
    fun llave(recurrenteId: String, fecha: LocalDate): String = "$recurrenteId:$fecha"

    /** De qué fechas tiene un cobro ligado cada recurrente. */
    fun ligados(gastos: List<Expense>, zona: ZoneId = ZoneId.systemDefault()): Map<String, List<LocalDate>> =
        gastos.filter { it.recurringExpenseId != null }
            .groupBy({ it.recurringExpenseId!! }) { Timestamps.parse(it.occurredAt).atZone(zona).toLocalDate() }

    /**
     * Los cobros del mes de [hoy] que ya tocaban, no tienen cobro ligado, no se descartaron y no son
     * anteriores a lo que devuelve [empezo]; ordenados por fecha.
     * Vacío si todo está confirmado o descartado.
     */
    fun pendientes(
        recurrentes: List<RecurringExpense>,
        gastos: List<Expense>,
        hoy: LocalDate,
        descartados: Set<String>,
        zona: ZoneId = ZoneId.systemDefault(),
        empezo: (RecurringExpense) -> LocalDate? = { null },
        partes: PaydaySlotShares.Shares = PaydaySlotShares.EVEN,
    ): List<Pendiente> {
        val mes = YearMonth.from(hoy)
        val ligados = ligados(gastos, zona)
        return recurrentes.flatMap { r ->
            // Sin id no hay con qué ligarlo: se omite.
            val id = r.id ?: return@flatMap emptyList()
            // Recurring charges without a known month cannot be placed on a date, so they never
            // show as pending.
            if (!r.active || !FrecuenciaDeRecurrente.tieneFecha(r)) return@flatMap emptyList()
            val delMes = PartesDeRecurrente.delMes(r, mes, partes)
            // Coverage is decided before filtering by hoy, so a linked charge a few days early
            // still covers a later date.
            val cubiertas = PartesDeRecurrente.cubiertas(r, delMes, ligados[id].orEmpty())
            val desde = empezo(r)
            delMes
                .filter {
                    // A charge dated today counts as due; the llave check is per date, so
                    // dismissing one half of a split charge leaves the other.
                    !it.fecha.isAfter(hoy) &&
                        it.fecha !in cubiertas &&
                        llave(id, it.fecha) !in descartados &&
                        (desde == null || !it.fecha.isBefore(desde))
                }
                .map { Pendiente(r, it.fecha, it.monto) }
        }.sortedBy { it.fecha }
    }

    /** Añade a [base] "Hoy se cobra A, B y C: …" con los nombres no vacíos; sin nombres devuelve [base]. */
    fun textoDeLaNoche(base: String, nombres: List<String>): String {
        // Blank names are dropped before the empty check, so a list of only blanks returns base
        // unchanged.
        val lista = nombres.map { it.trim() }.filter { it.isNotEmpty() }
        if (lista.isEmpty()) return base
        return "$base Hoy se cobra ${join(lista)}: si ya se cobró, confírmalo en Inicio."
    }

    /**
     * Callers pass a non-empty list; one name stands alone, otherwise the last joins with "y",
     * e.g. "A, B y C".
     */
    private fun join(lista: List<String>): String = when (lista.size) {
        1 -> lista[0]
        else -> "${lista.dropLast(1).joinToString(", ")} y ${lista.last()}"
    }

    /** Los recurrentes activos con fecha que tienen un cobro exactamente en [hoy]. */
    fun deHoy(recurrentes: List<RecurringExpense>, hoy: LocalDate): List<RecurringExpense> {
        val mes = YearMonth.from(hoy)
        return recurrentes.filter {
            // Uses even shares because only the dates matter here, not the amounts.
            it.active && FrecuenciaDeRecurrente.tieneFecha(it) &&
                PartesDeRecurrente.delMes(it, mes, PaydaySlotShares.EVEN).any { p -> p.fecha == hoy }
        }
    }

    /** Lo que el usuario hizo con un pendiente. */
    sealed interface Accion {
        /** Se cobró: con el monto real y, si se cambiaron, el nombre y la categoría anotados. */
        data class Confirmar(
            val monto: Double,
            val nombreOverride: String?,
            val categoriaOverride: String?,
        ) : Accion
    }

    /**
     * Cierra el pendiente de [r] en [fecha]: al confirmar, el cobro queda ligado al recurrente
     * (saveCobroDeRecurrente no lo duplica si ya hay uno ligado en su rango).
     */
    suspend fun resolver(context: Context, r: RecurringExpense, fecha: LocalDate, accion: Accion) {
        val recurrenteId = r.id ?: return
        when (accion) {
            is Accion.Confirmar -> ExpenseRepository(DatabaseProvider.get(context)).saveCobroDeRecurrente(
                userId = r.userId,
                recurrenteId = recurrenteId,
                nombre = accion.nombreOverride ?: r.name,
                monto = accion.monto,
                fecha = fecha,
                accountId = r.accountId,
                categoryId = accion.categoriaOverride,
                partido = PartesDeRecurrente.esPartido(r),
            )
        }
    }
}
