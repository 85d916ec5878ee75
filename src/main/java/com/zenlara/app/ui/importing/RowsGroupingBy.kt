/*
 * Grouping that keys each source row by a label joining its own account name to its partner row's
 * account name.
 */
package com.zenlara.app.ui.importing

import com.zenlara.app.importing.ResolvedImportRow
import kotlin.collections.Grouping

// Agrupa las transferencias por el par de cuentas origen → destino.
private class RowsGroupingBy(
    private val source: Iterable<ResolvedImportRow>,
    private val rows: List<ResolvedImportRow>,
) : Grouping<ResolvedImportRow, String> {
    override fun sourceIterator(): Iterator<ResolvedImportRow> = source.iterator()
    /**
     * Requires transferenciaCon to be non-null and a valid index into rows; otherwise this throws.
     */
    override fun keyOf(element: ResolvedImportRow): String = "${element.accountName}  →  ${rows[element.transferenciaCon!!].accountName}"
}
