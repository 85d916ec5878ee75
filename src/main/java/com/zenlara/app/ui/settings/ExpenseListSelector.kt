package com.zenlara.app.ui.settings

import com.zenlara.app.data.model.Expense
import com.zenlara.app.importing.ResolvedImportRow

/** Selector del pair (filas, gastos) hacia la lista de gastos. */
internal object ExpenseListSelector : (Pair<List<ResolvedImportRow>, List<Expense>>) -> List<Expense> {
    /**
     * Only the expenses are taken, so the repository never sees the source rows of each unit.
     */
    override fun invoke(it: Pair<List<ResolvedImportRow>, List<Expense>>): List<Expense> = it.second
}
