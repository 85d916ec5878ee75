package com.zenlara.app.summary

import com.zenlara.app.categories.CategoryRollup
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs

/**
 * Qué tanto te deja cada negocio. Para cada categoría que el usuario marcó como negocio,
 * toma TODO lo que cae dentro de su árbol (la categoría y sus subcategorías, vía el roll-up
 * existente) y calcula entro / salió / quedó — el mismo modelo que usa [Flujo] en el resumen
 * global, así que los números son comparables.
 *
 * Igual que [FlujoDelMes], los números se acotan al mes que se pide.
 */
object Rentabilidad {

    /** Los negocios declarados: categorías de negocio sin categoría padre. */
    fun negocios(categories: List<Category>): List<Category> =
        categories.filter { it.isBusiness && it.parentCategoryId == null }

    /** El árbol de un negocio: él mismo más todas sus subcategorías. */
    fun idsDe(negocio: Category, categories: List<Category>): Set<String> =
        CategoryRollup.spendCategoryIds(negocio, categories)

    /** Todos los ids que pertenecen a ALGÚN negocio. */
    fun idsDeTodosLosNegocios(categories: List<Category>): Set<String> =
        negocios(categories).flatMap { idsDe(it, categories) }.toSet()

    /**
     * Filtra fuera TODO lo de cualquier negocio: el dinero del negocio no entra a
     * "lo que gastaste tú" ni a "te quedó".
     */
    fun soloPersonales(expenses: List<Expense>, categories: List<Category>): List<Expense> {
        val enNegocios = idsDeTodosLosNegocios(categories)
        // Movements with no category are always kept as personal, because they can never sit
        // inside a business tree.
        return expenses.filter { it.categoryId == null || it.categoryId !in enNegocios }
    }

    /** El negocio completo (todas sus subcategorías sumadas) en un mes. */
    fun del(
        negocio: Category,
        categories: List<Category>,
        expenses: List<Expense>,
        mes: YearMonth,
        zona: ZoneId = ZoneId.systemDefault(),
    ): Flujo {
        val ids = idsDe(negocio, categories)
        // The explicit null check keeps uncategorized movements out even if the id set were to
        // contain null. The month cut is left to FlujoDelMes.
        return FlujoDelMes.de(expenses.filter { it.categoryId != null && it.categoryId in ids }, mes, zona)
    }

    /** Qué fracción de lo que entra se queda. Null si no hubo ingreso (no se divide entre cero). */
    fun margen(flujo: Flujo): Double? =
        if (flujo.entro == 0.0) null else flujo.quedo / flujo.entro

    /**
     * Desempeño de un negocio en un mes, desglosado por el rol de cada movimiento.
     *
     * Entra todo lo de la categoría del negocio y sus subcategorías.
     *
     * Ingreso y egreso vienen del TIPO; el rol (costo, gasto, administrativo) viene de la
     * categoría. Lo que cae en la categoría del negocio sin rol asignado va además a
     * [Desempeno.sinClasificar]: se lista aparte, no se adivina.
     */
    fun desempeno(
        negocio: Category,
        categories: List<Category>,
        expenses: List<Expense>,
        mes: YearMonth,
        zona: ZoneId = ZoneId.systemDefault(),
    ): Desempeno {
        val ids = idsDe(negocio, categories)
        // Categories without an id are dropped, so a movement pointing at an unknown id reads as
        // having no role.
        val rolPorId = categories.mapNotNull { c -> c.id?.let { it to c.businessRole } }.toMap()
        val delMes = expenses
            .filter { it.categoryId != null && it.categoryId in ids }
            .filter { YearMonth.from(Timestamps.parse(it.occurredAt).atZone(zona).toLocalDate()) == mes }
        // Anything whose type is not exactly "income" counts as an outflow, including other types.
        val (ingresos, egresos) = delMes.partition { it.type == "income" }

        // Passing null also matches outflows whose category is missing from the role map.
        fun sumaCon(rol: String?) = egresos.filter { rolPorId[it.categoryId] == rol }.sumOf { it.amount }

        // sinClasificar is a subset of administrativo, not an extra bucket. Adding both to a total
        // counts those amounts twice.
        return Desempeno(
            ingresos = ingresos.sumOf { it.amount },
            costos = sumaCon("costo"),
            gastos = sumaCon("gasto"),
            administrativo = sumaCon(null),
            sinClasificar = egresos
                .filter { rolPorId[it.categoryId] == null && it.categoryId == negocio.id }
                .sumOf { it.amount },
        )
    }

    /**
     * Desglose por categoría: a dónde va o de dónde salió la plata.
     *
     * Agrupa por categoría EXACTA, no por árbol: aquí la pregunta es "¿cuánto de qué". Los
     * ingresos suman en positivo y los egresos restan, así la línea queda con signo (negativo =
     * el negocio se come la plata, positivo = trae plata). Se ordena por peso, mayor magnitud
     * arriba. Las transferencias quedan fuera por sin-categoría.
     */
    fun desglose(
        negocio: Category,
        categories: List<Category>,
        expenses: List<Expense>,
        mes: YearMonth,
        zona: ZoneId = ZoneId.systemDefault(),
    ): List<LineaDesglose> {
        val ids = idsDe(negocio, categories)
        val nombres = categories.mapNotNull { c -> c.id?.let { it to c.name } }.toMap()
        return expenses
            .filter { it.categoryId != null && it.categoryId in ids }
            .filter { YearMonth.from(Timestamps.parse(it.occurredAt).atZone(zona).toLocalDate()) == mes }
            .groupBy { it.categoryId!! }
            .map { (catId, movs) ->
                LineaDesglose(
                    categoria = nombres[catId] ?: "Sin nombre",
                    monto = movs.sumOf { if (it.type == "income") it.amount else -it.amount },
                )
            }
            .sortedByDescending { abs(it.monto) }
    }
}
