/*
 * Passes the import units to the repository's batched insert. ExpenseListSelector picks each
 * unit's expense list, and a BatchAppender records the saved rows and the progress for every batch
 * it is handed.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.importing.ResolvedImportRow

/** Inserta la importación por lotes acumulando las filas guardadas en [succeeded]. */
internal suspend fun insertInBatches(
    repository: ExpenseRepository,
    unidades: List<Pair<List<ResolvedImportRow>, List<Expense>>>,
    succeeded: MutableList<ResolvedImportRow>,
    totalFilas: Int,
    avance: MutableState<Pair<Int, Int>?>
) {
    repository.insertarEnLotes(unidades, ExpenseListSelector, BatchAppender(succeeded, totalFilas, avance))
}
