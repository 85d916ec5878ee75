/*
 * Holds everything the IO-side parse returns, so importParsedFile can publish state and resolve
 * rows after leaving the IO dispatcher.
 */
package com.zenlara.app.ui.settings

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.importing.CuentaDelArchivo
import com.zenlara.app.importing.RawImportRow

internal data class ParsedFileData(
    val rawRows: List<RawImportRow>,
    val cuentasDelArchivo: List<CuentaDelArchivo>,
    val categories: List<Category>,
    val accounts: List<Account>,
    val existingExpenses: List<Expense>,
)
