/*
 * Runs a file import from a suspend caller. It resets the UI state holders, parses the file on the
 * IO dispatcher, publishes the parsed categories, accounts and file accounts, then resolves the
 * raw rows against them. If no rows resolve but the file lists accounts, it creates the missing
 * ones and adjusts their balances right away. Otherwise the resolved rows stay in rows for a later
 * step. Failures go to error, and parsing is cleared in finally whatever the outcome.
 */
package com.zenlara.app.ui.settings

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.importing.CuentaDelArchivo
import com.zenlara.app.importing.ExcelImporter
import com.zenlara.app.importing.ImportRowResolver
import com.zenlara.app.importing.ResolvedImportRow
import com.zenlara.app.logging.LogSafe
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pipeline de importación: parsea el archivo (IO fuera del Main),
 * resuelve las filas, crea las cuentas nuevas pendientes y ajusta los
 * saldos.
 */
internal suspend fun importParsedFile(
    onImported: () -> Unit,
    parsing: MutableState<Boolean>,
    error: MutableState<String?>,
    doneMessage: MutableState<String?>,
    noSonEmpresa: MutableState<Set<String>>,
    context: Context,
    uri: Uri,
    categoryRepository: CategoryRepository,
    userId: String,
    accountRepository: AccountRepository,
    expenseRepository: ExpenseRepository,
    categories: MutableState<List<Category>>,
    accounts: MutableState<List<Account>>,
    cuentasDelArchivo: MutableState<List<CuentaDelArchivo>>,
    cuentasPrevias: MutableState<Set<String>>,
    rows: MutableState<List<ResolvedImportRow>>,
    tiposNuevas: MutableState<Map<String, String>>,
) {
    // Reset first so messages and the noSonEmpresa set from an earlier import are not shown with
    // this one.
    parsing.value = true
    error.value = null
    doneMessage.value = null
    noSonEmpresa.value = emptySet()

    try {
        // El parsing va fuera del Main.
        val parsed = withContext(Dispatchers.IO) {
            parseImportFile(context, uri, categoryRepository, userId, accountRepository, expenseRepository)
        }

        categories.value = parsed.categories
        accounts.value = parsed.accounts
        cuentasDelArchivo.value = parsed.cuentasDelArchivo
        // Taken before crearCuenta runs, so it holds only ids that existed when the file was read;
        // accounts with a null id are dropped.
        cuentasPrevias.value = parsed.accounts.mapNotNull { it.id }.toSet()

        val resolved = ImportRowResolver.resolve(
            rawRows = parsed.rawRows,
            categories = parsed.categories,
            accounts = parsed.accounts,
            existingExpenses = parsed.existingExpenses,
        )
        rows.value = resolved

        if (resolved.isEmpty() && cuentasDelArchivo.value.isNotEmpty()) {
            // Archivo solo de saldos iniciales: crear las cuentas y ajustar saldos ahora.
            cuentasDelArchivo.value.forEach { cuenta ->
                if (accounts.value.none { it.name.equals(cuenta.nombre, ignoreCase = true) }) {
                    crearCuenta(accountRepository, userId, cuentasDelArchivo, tiposNuevas, accounts, cuenta.nombre)
                }
            }
            val saldadas = ajustarSaldos(
                accountRepository, accounts, cuentasDelArchivo, expenseRepository,
                userId, cuentasPrevias, emptyMap(),
            )
            // The count chooses the wording: 1 gives the singular message, while 0 or 3 give the
            // plural one.
            doneMessage.value = if (saldadas == 1) {
                "Se cargó 1 cuenta con su saldo."
            } else {
                "Se cargaron $saldadas cuentas con su saldo."
            }
            // Cleared after the balances are adjusted, so these file accounts are not processed a
            // second time.
            cuentasDelArchivo.value = emptyList()
            onImported()
        } else if (resolved.isEmpty()) {
            error.value = "El archivo no tiene filas para importar."
        }
    } catch (notificado: ExcelImporter.MissingColumnsException) {
        // El mensaje de la excepción se muestra tal cual.
        error.value = notificado.message
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a read error;
        // this catch must stay before the generic Exception catch.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo leer el archivo", LogSafe.of(e))
        error.value = "No se pudo leer el archivo."
    } finally {
        // Runs on success, on a caught error and on cancellation alike.
        parsing.value = false
    }
}
