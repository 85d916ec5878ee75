/*
 * Builds the filter controls and status lines shown above the movement history on the home screen.
 * The caller passes in the shared filter state handles together with values it has already derived
 * (the sorted expenses, the filtered history and whether any filter is active). Each selection in
 * FiltrosDelHistorial writes straight back into its MutableState, so whoever reads those states
 * recomposes with the new filter. The summary label and the empty-result message are drawn only
 * from the precomputed historial and hayFiltro, never recalculated here.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.joint.FiltroDeMovimientos

internal class HomeScreenFiltersContent(
    private val sortedExpenses: List<Expense>,
    private val categories: MutableState<List<Category>>,
    private val filtroTipo: MutableState<FiltroDeMovimientos.Tipo>,
    private val filtroCategoria: MutableState<com.zenlara.app.data.model.Category?>,
    private val filtroCuenta: MutableState<String?>,
    private val scopedAccounts: List<Account>,
    private val hayFiltro: Boolean,
    private val historial: List<Expense>
) {
    @Composable
    fun LazyItemScope.Content() {
        FiltrosDelHistorial(
            filtroTipo = filtroTipo.value,
            onFiltroTipoChange = { tipo -> filtroTipo.value = tipo },
            filtroCategoria = filtroCategoria.value,
            // Solo categorías usadas por algún gasto, o con alguna subcategoría usada.
            categorias = remember(sortedExpenses, categories.value) {
                val idsEnUso = sortedExpenses
                    .mapNotNull { exp -> exp.categoryId }
                    .toSet()

                // Example: if an expense uses child C of parent P, both C and P stay, so P can
                // still be picked. Only direct children are checked, so a grandchild's use does
                // not keep its grandparent.
                categories.value
                    .filter { cat ->
                        cat.id in idsEnUso || categories.value.any { it.parentCategoryId == cat.id && it.id in idsEnUso }
                    }
            },
            onFiltroCategoriaChange = { nuevaCat -> filtroCategoria.value = nuevaCat },
            filtroCuenta = filtroCuenta.value,
            cuentas = scopedAccounts,
            onFiltroCuentaChange = { nuevaCuenta -> filtroCuenta.value = nuevaCuenta }
        )

        // Etiqueta de filtros activos: X movimientos · Gastos · Ingresos.
        if (hayFiltro) {
            val totales = FiltroDeMovimientos.totales(historial)
            Text(
                text = "${historial.size} ${if (historial.size == 1) "movimiento" else "movimientos"}" +
                    " · Gastos $${MoneyFormat.full(totales.gastos)}" +
                    " · Ingresos $${MoneyFormat.full(totales.ingresos)}",
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        // This check is independent of hayFiltro, so with an active filter and no matches both the
        // "0 movimientos" label and this message appear.
        if (historial.isEmpty()) {
            Text(
                text = "No hay movimientos con estos filtros.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}
