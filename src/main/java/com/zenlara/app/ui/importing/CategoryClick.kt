/*
 * Click callback that sets the expanded state to false, then passes the caller the row's index and
 * an updated copy of that row.
 */
package com.zenlara.app.ui.importing

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Category
import com.zenlara.app.importing.ResolvedImportRow

private class CategoryClick(
    private val onRowChange: (Int, ResolvedImportRow) -> Unit,
    private val index: Int,
    private val row: ResolvedImportRow,
    private val category: Category,
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedDelegate.value = false
        // Besides setting categoryId, the copy clears both needsCategory and categoryAmbiguous.
        onRowChange(index, row.copy(categoryId = category.id, needsCategory = false, categoryAmbiguous = false))
    }
}
