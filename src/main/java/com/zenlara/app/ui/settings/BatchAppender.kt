/*
 * Appends each batch's rows to the shared succeeded list, then sets avance to that list's size
 * paired with totalFilas.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Expense
import com.zenlara.app.importing.ResolvedImportRow

/** Acumula filas tras cada lote y actualiza el progreso. */
internal class BatchAppender(
    private val succeeded: MutableList<ResolvedImportRow>,
    private val totalFilas: Int,
    private val avance: MutableState<Pair<Int, Int>?>
) : (List<Pair<List<ResolvedImportRow>, List<Expense>>>) -> Unit {
    override fun invoke(lote: List<Pair<List<ResolvedImportRow>, List<Expense>>>) {
        for ((filas, _) in lote) succeeded += filas
        // With succeeded starting empty and totalFilas 100, batches of 50 then 30 rows give 50 to
        // 100, then 80 to 100.
        avance.value = succeeded.size to totalFilas
    }
}
