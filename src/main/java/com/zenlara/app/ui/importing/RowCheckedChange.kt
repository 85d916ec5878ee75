/*
 * Checked-change callback that reports the row's index with a copy whose included flag equals the
 * new value.
 */
package com.zenlara.app.ui.importing

import com.zenlara.app.importing.ResolvedImportRow

private class RowCheckedChange(
    private val onRowChange: (Int, ResolvedImportRow) -> Unit,
    private val index: Int,
    private val row: ResolvedImportRow,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = onRowChange(index, row.copy(included = v))
}
