package com.zenlara.app.fuel

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import java.time.ZoneId

/**
 * Saca las compras de combustible de la lista de gastos.
 *
 * Una compra cuenta solo si no es ingreso, su categoría es de combustible,
 * tiene precio por litro positivo y su fecha se puede leer.
 */
object FuelPurchases {

    fun from(
        expenses: List<Expense>,
        fuelCategoryIds: Set<String>
    ): List<FuelPurchase> {
        // With no fuel categories nothing can match, so the expense list is not scanned.
        if (fuelCategoryIds.isEmpty()) return emptyList()
        return expenses.mapNotNull { gasto ->
            if (gasto.type == "income") return@mapNotNull null
            if (gasto.categoryId !in fuelCategoryIds) return@mapNotNull null
            // Zero or negative prices are dropped here, so liters are never computed from them.
            val precio = gasto.pricePerLiter?.takeIf { it > 0 } ?: return@mapNotNull null
            val fecha = runCatching {
                // The timestamp becomes a date in the device time zone, so a purchase near
                // midnight may fall on a different day or month. An unparseable date drops the
                // expense instead of failing the whole list.
                Timestamps.parse(gasto.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate()
            }.getOrNull() ?: return@mapNotNull null
            FuelPurchase(fecha, gasto.amount, precio)
        }
    }
}
