package com.zenlara.app.ui.settings

import android.content.Context
import android.net.Uri
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.importing.ExcelImporter
import java.io.IOException

/**
 * Lee el Excel y carga las categorías, las cuentas visibles y los gastos
 * existentes. Lanza IOException si el archivo no se puede abrir o leer.
 */
internal suspend fun parseImportFile(
    context: Context,
    uri: Uri,
    categoryRepository: CategoryRepository,
    userId: String,
    accountRepository: AccountRepository,
    expenseRepository: ExpenseRepository
): ParsedFileData {
    // A null stream from the resolver, such as a provider that has gone away, becomes an
    // IOException as documented. use closes the stream once reading finishes.
    val datos = context.contentResolver.openInputStream(uri)?.use { ExcelImporter.readAll(it) }
        ?: throw IOException("No se pudo abrir el archivo.")
    // The categories, accounts and existing expenses are loaded only after the file has been read,
    // so a file that cannot be opened skips these repository queries.
    val importCategories = categoryRepository.getAll(userId)
    val importAccounts = accountRepository.getAllVisible()
    val importExisting = expenseRepository.getAllForBalance(userId)
    return ParsedFileData(datos.movimientos, datos.cuentas, importCategories, importAccounts, importExisting)
}
