package com.zenlara.app.summary

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs

/**
 * Cortes para el análisis del historial: agrupa lo que entró o salió según lo que el usuario
 * quiera mirar.
 */
object Historico {

    const val SIN_CUENTA = "Sin cuenta"
    const val SIN_CATEGORIA = "Sin categoría"
    const val SIN_DEFINIR = "Sin definir"

    /**
     * Los gastos de los [meses] meses que terminan en [hasta], incluyendo ese mes.
     */
    fun ultimosMeses(
        expenses: List<Expense>,
        hasta: YearMonth,
        meses: Int,
        zona: ZoneId = ZoneId.systemDefault(),
    ): List<Expense> {
        // With meses = 3 and hasta = 2024-05, desde is 2024-03, so March, April and May are kept;
        // with meses = 1 only hasta itself is kept.
        val desde = hasta.minusMonths((meses - 1).toLong())
        return expenses.filter { e ->
            val mes = YearMonth.from(Timestamps.parse(e.occurredAt).atZone(zona).toLocalDate())
            !mes.isBefore(desde) && !mes.isAfter(hasta)
        }
    }

    /**
     * Agrupa [expenses] según el [corte] y, dentro de cada grupo, suma lo que cuenta la [medida].
     * Los grupos que suman cero se descartan, y el resultado viene ordenado del grupo de mayor
     * peso (en valor absoluto) hacia abajo.
     */
    fun agrupar(
        expenses: List<Expense>,
        categories: List<Category>,
        accounts: List<Account>,
        corte: Corte,
        medida: Medida,
    ): List<Grupo> {
        // Categories and accounts without an id are left out of the lookup maps, so no expense can
        // resolve to them.
        val categoriaPorId = categories.mapNotNull { c -> c.id?.let { it to c } }.toMap()
        val cuentaPorId = accounts.mapNotNull { a -> a.id?.let { it to a.name } }.toMap()

        // Expenses whose category or account is missing from the maps still land in a group under
        // the fallback label rather than being dropped.
        return expenses
            .groupBy { e -> etiquetaDe(corte, categoriaPorId, cuentaPorId, e) }
            .map { (etiqueta, grupo) ->
                Grupo(etiqueta, grupo.sumOf { aporte(medida, it) })
            }
            .filter { it.monto != 0.0 }
            .sortedByDescending { abs(it.monto) }
    }

    /** La etiqueta del grupo al que cae este gasto, según el corte elegido. */
    private fun etiquetaDe(
        corte: Corte,
        categorias: Map<String, Category>,
        cuentas: Map<String, String?>,
        e: Expense,
    ): String = when (corte) {
        // An account whose name is null falls back to SIN_CUENTA, the same as an expense with no
        // account.
        Corte.CUENTA -> e.accountId?.let { cuentas[it] } ?: SIN_CUENTA

        // Toma su nombre tal cual: una subcategoría cuenta aparte de su principal.
        Corte.CATEGORIA -> e.categoryId?.let { categorias[it]?.name } ?: SIN_CATEGORIA

        // Si es una subcategoría, muestra el nombre de la principal. Si es principal (o su
        // principal no aparece), su propio nombre; sin categoría, SIN_CATEGORIA.
        Corte.CATEGORIA_MADRE -> {
            val categoria = e.categoryId?.let { categorias[it] }
            when {
                categoria == null -> SIN_CATEGORIA
                categoria.parentCategoryId == null -> categoria.name
                else -> categorias[categoria.parentCategoryId!!]?.name ?: categoria.name
            }
        }

        // Costo o gasto según el rol de la categoría. Los ingresos y lo que no tiene rol
        // quedan sin definir.
        Corte.COSTO_O_GASTO -> when {
            // Income is checked first, so an income expense stays undefined even when its category
            // has a business role.
            e.type == "income" -> SIN_DEFINIR
            else -> when (categorias[e.categoryId]?.businessRole) {
                "costo" -> "Costo"
                "gasto" -> "Gasto"
                else -> SIN_DEFINIR
            }
        }
    }

    /**
     * Any type other than "income" counts as an outflow, so an unknown type subtracts in NETO.
     */
    private fun aporte(medida: Medida, e: Expense): Double = when (medida) {
        Medida.ENTRO -> if (e.type == "income") e.amount else 0.0
        Medida.SALIO -> if (e.type != "income") e.amount else 0.0
        Medida.NETO -> if (e.type == "income") e.amount else -e.amount
    }
}
