/*
 * Builds the home donut block: an optional parent/child switch, the chart and legend under a
 * this-month label, an expandable full breakdown, the total balance line, a note about shared
 * accounts left out of the personal view, and a cache status label. Every toggle and selection
 * lives in caller-owned MutableState values. The remembered setter helpers in this package write
 * those values back.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.home.HomeScope
import com.zenlara.app.i18n.Strings
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep

/**
 * The chart and legend draw donutSlices. allSlicesSorted supplies the category count and the
 * breakdown table.
 */
internal fun donutSection(
    hasHierarchy: Boolean,
    donutSlices: List<DonutSlice>,
    allSlicesSorted: List<DonutSlice>,
    strings: Strings,
    totalBalance: Double,
    activeScope: HomeScope,
    showChildCategoriesState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    categoriesState: MutableState<List<Category>>,
    selectedCategoryState: MutableState<Category?>,
    showAllCategoriesState: MutableState<Boolean>,
    accountsState: MutableState<List<Account>>,
    showingCachedState: MutableState<Boolean>,
    loadErrorState: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    if (hasHierarchy) {
        // Shown only when categories form a hierarchy. false selects parent categories and true
        // selects child categories.
        MoneyLogSegmentedControl(
            options = listOf(false to "Madres", true to "Hijas"),
            selected = showChildCategoriesState.value,
            onSelect = showChildCategoriesSetter(showChildCategoriesState),
        )
    }
    Text("Este mes", style = MaterialTheme.typography.labelLarge, color = MoneyLogPrimaryDeep)
    DonutChart(
        slices = donutSlices,
        loading = loadingState.value,
        onSliceSelected = categorySliceSelector(categoriesState, selectedCategoryState),
    )
    DonutLegend(slices = donutSlices)
    if (allSlicesSorted.size > donutSlices.size) {
        // Appears only when more categories exist than are charted. With 12 in allSlicesSorted,
        // the collapsed label offers all 12, and when expanded it offers to hide the detail.
        MoneyLogChipButton(
            text =
                if (showAllCategoriesState.value) {
                    "Ocultar el detalle"
                } else {
                    "Ver las ${allSlicesSorted.size} categorías"
                },
            onClick = showAllCategoriesToggle(showAllCategoriesState),
        )
        // The table lists every slice, not just the charted ones.
        if (showAllCategoriesState.value) DonutBreakdownTable(slices = allSlicesSorted)
    }
    Text(
        if (loadingState.value) {
            "${strings.homeTotalBalanceLabel}: —"
        } else {
            "${strings.homeTotalBalanceLabel}: ${MoneyFormat.signed(totalBalance)}"
        },
        style = MaterialTheme.typography.titleMedium,
    )
    // Shared accounts are shown under their group's tab, not in the personal total.
    val sharedHidden = accountsState.value.filter { it.groupId != null }
    if (!loadingState.value && activeScope == HomeScope.Personal && sharedHidden.isNotEmpty()) {
        // Shown only in the personal scope after loading ends. Names are comma-joined through the
        // account name formatter, and the wording follows the count. One shared account gives
        // "compartida" and "la", while two give "compartidas" and "las".
        val line =
            "No incluye " +
                sharedHidden.joinToString(", ", transform = accountNameFormatter()) +
                (
                    if (sharedHidden.size == 1) {
                        " (compartida): se ve en la pestaña de su grupo."
                    } else {
                        " (compartidas): se ven en la pestaña de su grupo."
                    }
                ) +
                " El Balance global de Resumen sí " + (if (sharedHidden.size == 1) "la" else "las") +
                " suma, por eso no coinciden."
        Text(
            line,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    if (showingCachedState.value) {
        // While cached data is shown, a recorded load error means the data is offline and possibly
        // stale. With no error, a refresh is taken to be in progress.
        val label =
            if (loadErrorState.value != null) "Sin conexión — esto es lo último que se guardó" else "Actualizando…"
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFF9E9E9E),
        )
    }
}
