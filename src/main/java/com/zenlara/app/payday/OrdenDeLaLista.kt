package com.zenlara.app.payday

import com.zenlara.app.data.model.PaydayChecklistItem

/**
 * Ordena los ítems de la checklist de presupuesto por PRIORIDAD: primero
 * los préstamos (y lo recurrente que cobran antes del siguiente pago),
 * después las tarjetas, después las deudas (según su prioridad), luego lo
 * recurrente y los apartados, los ahorros a metas y al final el % de metas.
 * Dentro de cada grupo (y nivel), el monto mayor va primero.
 *
 * La barra de seguridad NO reordena nada, solo marca el primer ítem que ya
 * no alcanza con lo que queda.
 */
object OrdenDeLaLista {

    /** @param cobranAntes ids de los recurrentes cuyo cobro cae antes del
     *  siguiente pago — esos suben al primer grupo.
     *  @param prioridadDeDeuda prioridad ("alta", "baja", ...) por id de deuda. */
    fun ordenar(
        items: List<PaydayChecklistItem>,
        cobranAntes: Set<String>,
        prioridadDeDeuda: Map<String, String>,
    ): List<PaydayChecklistItem> = items.sortedWith(
        compareBy<PaydayChecklistItem>(
            { grupo(it, cobranAntes) },
            { if (it.itemType == "debt") nivel(prioridadDeDeuda[it.itemRefId]) else 0 },
        ).thenByDescending { it.amount },
    )

    /** 1 = lo que se respeta primero; números mayores van después. */
    private fun grupo(
        item: PaydayChecklistItem,
        cobranAntes: Set<String>,
    ): Int = when (item.itemType) {
        "loan" -> 1
        "card" -> 2                  // pagar tarjetas
        "debt" -> 3                  // deudas: se ordenan por nivel
        // Recurrente que cobra antes del siguiente pago: sube al primer grupo.
        "recurring" -> if (item.itemRefId in cobranAntes) 1 else 4
        "apartado" -> 4
        "savings_goal" -> 5
        "percent_goal" -> 6          // el % de metas va al final
        else -> 4
    }

    /** Nivel de una deuda según su prioridad: alta = 0, baja = 2, otra = 1. */
    private fun nivel(prioridad: String?): Int = when (prioridad) {
        "alta" -> 0
        "baja" -> 2
        else -> 1
    }

    /** Índice (en la lista ya ordenada) del primer ítem que ya no alcanza
     *  cuando el dinero disponible se acaba; null si todo alcanza. */
    fun primeroQueNoAlcanza(ordenados: List<PaydayChecklistItem>, disponible: Double): Int? {
        // An empty list, or a total within the available money, returns null.
        var acumulado = 0.0
        // Amounts accumulate in the given order, so the result only makes sense on a list already
        // sorted by ordenar.
        ordenados.forEachIndexed { i, item ->
            acumulado += item.amount
            // The 0.005 margin absorbs floating-point error in the running sum, so a total that
            // matches the available money to the cent still counts as fitting.
            if (acumulado > disponible + 0.005) return i
        }
        return null
    }
}
