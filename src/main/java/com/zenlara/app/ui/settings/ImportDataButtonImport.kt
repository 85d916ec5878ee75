package com.zenlara.app.ui.settings

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.importing.CuentaDelArchivo
import com.zenlara.app.importing.ResolvedImportRow
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.parser.TransactionType
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runImport(
    onImported: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<ResolvedImportRow>>,
    categories: MutableState<List<Category>>,
    categoryRepository: CategoryRepository,
    userId: String,
    noSonEmpresa: MutableState<Set<String>>,
    cuentasDelArchivo: MutableState<List<CuentaDelArchivo>>,
    accounts: MutableState<List<Account>>,
    accountRepository: AccountRepository,
    tiposNuevas: MutableState<Map<String, String>>,
    expenseRepository: ExpenseRepository,
    avance: MutableState<Pair<Int, Int>>,
    cuentasPrevias: MutableState<Set<String>>,
    doneMessage: MutableState<String?>,
) {
    // The flag is set and the previous error is cleared before any work starts.
    saving.value = true
    error.value = null
    // Saved rows are tracked by identity: on failure, exactly the
    // rows that were not saved stay in the list for a retry.
    var selected = rows.value.filter { it.included }
    val saved = mutableListOf<ResolvedImportRow>()
    val categoriasAntes = categories.value.size
    try {
        // Categories are created first and their IDs written back
        // onto the rows.
        selected
            .filter { it.needsCategory && !it.categoryAmbiguous }
            .map { it.categoryName }
            .distinctBy { it.lowercase() }
            .forEach { name ->
                val created = crearCategoria(
                    categoryRepository, userId, categories, noSonEmpresa, name,
                )
                // Matching ignores case, so "Comida" and "comida" rows receive the one category
                // created for that name.
                rows.value = rows.value.map {
                    if (it.needsCategory && !it.categoryAmbiguous &&
                        it.categoryName.equals(name, ignoreCase = true)
                    ) {
                        it.copy(categoryId = created.id, needsCategory = false)
                    } else {
                        it
                    }
                }
            }

        // Accounts named by the rows or by the file that the user does
        // not have yet are created before the movements are saved, so
        // that the rows carry real account IDs.
        val cuentasPorCrear = (
            rows.value.filter { it.included && it.needsAccount }.map { it.accountName } +
                cuentasDelArchivo.value.map { it.nombre }
                    .filter { arch -> accounts.value.none { it.name.equals(arch, true) } }
            ).distinctBy { it.lowercase() }
        cuentasPorCrear.forEach { name ->
            val cuenta = crearCuenta(
                accountRepository, userId, cuentasDelArchivo, tiposNuevas,
                accounts, name,
            )
            // Rows are rewritten after each account is created, so later steps read real account
            // IDs from rows.value.
            rows.value = rows.value.conCuenta(name, cuenta)
        }

        // Rows are re-read after the creations above; account names for
        // transfers are resolved from the same snapshot of accounts.
        selected = rows.value.filter { it.included }
        val freshRows = rows.value
        // Account names come from a single snapshot, so both legs of a transfer are named from the
        // same state.
        val snapshotCuentas = accounts.value.associate { it.id to it.name }
        // Filas ya usadas como pierna de una transferencia: no se
        // guardan de nuevo como movimientos sueltos.
        val yaAgrupadas = mutableSetOf<Int>()
        val gruposTransfer = buildList {
            freshRows.forEachIndexed { origenIdx, row ->
                val destinoIdx = row.transferenciaCon ?: return@forEachIndexed
                val destino = freshRows[destinoIdx]
                // Only the EXPENSE leg starts a transfer, so each pair is built once from its
                // origin row. Both legs must still be included and have an account ID, or each leg
                // falls through to the simple rows.
                val esTrasladoValido = row.type == TransactionType.EXPENSE && row.included &&
                    destino.included &&
                    row.accountId != null && destino.accountId != null
                if (!esTrasladoValido) return@forEachIndexed
                val origenId = row.accountId ?: return@forEachIndexed
                val destinoId = destino.accountId ?: return@forEachIndexed
                // If the account is missing from the snapshot, the name typed in the row is used
                // instead.
                val origenNombre = snapshotCuentas[origenId] ?: row.accountName
                val destinoNombre = snapshotCuentas[destinoId] ?: destino.accountName
                val importe = row.amount ?: return@forEachIndexed
                val fecha = row.date ?: return@forEachIndexed
                // The date is pinned to noon local time, which keeps the same calendar day when
                // the instant is later shown in a nearby zone.
                val created = fecha
                    .atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
                add(
                    listOf(row, destino) to expenseRepository.transferencia(
                        userId = userId,
                        fromAccountId = origenId,
                        fromAccountName = origenNombre,
                        toAccountId = destinoId,
                        toAccountName = destinoNombre,
                        amount = importe,
                        occurredAt = created,
                    ),
                )
                // Indices are marked only after the transfer has been built. Pairs skipped above
                // stay eligible as standalone movements.
                yaAgrupadas += origenIdx
                yaAgrupadas += destinoIdx
            }
        }

        // Rows without a date, type or amount are dropped here. They never reach saved, so on
        // failure they stay in the list.
        val gruposSimples = freshRows.withIndex()
            .filter { (i, r) -> r.included && i !in yaAgrupadas }
            .mapNotNull { (_, row) ->
                val fecha = row.date ?: return@mapNotNull null
                val tipo = row.type ?: return@mapNotNull null
                val importe = row.amount ?: return@mapNotNull null
                listOf(row) to listOf(
                    Expense(
                        userId = userId,
                        amount = importe,
                        type = if (tipo == TransactionType.INCOME) "income" else "expense",
                        categoryId = row.categoryId,
                        accountId = row.accountId,
                        description = row.description?.takeIf { it.isNotBlank() },
                        source = "import",
                        tags = listOf("import"),
                        occurredAt = Timestamps.format(
                            fecha
                                .atTime(12, 0)
                                .atZone(ZoneId.systemDefault())
                                .toInstant(),
                        ),
                    ),
                )
            }

        val grupos = gruposTransfer + gruposSimples

        // The total counts rows, not expenses. A transfer adds 2 rows, matching how guardarLote
        // advances saved.
        val totalFilas = grupos.sumOf { it.first.size }
        // Progress is reset to zero of the new total before any group is saved.
        avance.value = 0 to totalFilas
        withContext(Dispatchers.IO) {
            guardarLote(expenseRepository, grupos, saved, totalFilas, avance)
        }

        // Movimientos guardados con cuenta, fecha e importe, agrupados
        // por cuenta y con signo según el tipo, para ajustar los saldos.
        val guardadosPorCuenta = saved
            .mapNotNull { row ->
                val cuentaId = row.accountId ?: return@mapNotNull null
                val fecha = row.date ?: return@mapNotNull null
                val importe = row.amount ?: return@mapNotNull null
                // Income adds to the balance and every other type subtracts. For example, an
                // expense of 50 becomes -50 for its account.
                cuentaId to (fecha to if (row.type == TransactionType.INCOME) importe else -importe)
            }
            .groupBy({ it.first }, { it.second })

        val saldosAjustados = ajustarSaldos(
            accountRepository, accounts, cuentasDelArchivo, expenseRepository,
            userId, cuentasPrevias, guardadosPorCuenta,
        )

        // Summary of what was imported, shown to the user.
        val cuentasCreadas = cuentasPorCrear.size
        // The count is the growth of the category list since the start, which includes any
        // category that crearCategoria added to it.
        val categoriasCreadas = categories.value.size - categoriasAntes
        // Both legs of every saved transfer are in saved and in yaAgrupadas, so the difference
        // counts only standalone movements. For example, 3 simple rows plus 1 transfer gives saved
        // = 5 and yaAgrupadas = 2, so importadas = 3 and trasladosGuardados = 1.
        val importadas = saved.size - yaAgrupadas.size
        val trasladosGuardados = yaAgrupadas.size / 2

        doneMessage.value = listOfNotNull(
            if (importadas == 1) "Se importó 1 movimiento." else "Se importaron $importadas movimientos.",
            trasladosGuardados.takeIf { it > 0 }?.let {
                if (it == 1) "1 transferencia entre cuentas." else "$it transferencias entre cuentas."
            },
            creadas(categoriasCreadas, "categoría", "categorías").takeIf { categoriasCreadas > 0 },
            creadas(cuentasCreadas, "cuenta", "cuentas").takeIf { cuentasPorCrear.isNotEmpty() },
            saldosAjustados.takeIf { it > 0 }?.let {
                if (it == 1) "1 saldo ajustado." else "$it saldos ajustados."
            },
        ).joinToString(" ")

        // The lists are cleared only after every step has succeeded. On failure, the catch block
        // keeps the unsaved rows instead.
        rows.value = emptyList()
        cuentasDelArchivo.value = emptyList()
        onImported()
    } catch (e: CancellationException) {
        throw e
    } catch (ignored: Exception) {
        Log.e("MoneyLog", "No se pudo completar la importación", LogSafe.of(ignored))
        // Only rows that were persisted are removed, so a retry never saves them a second time.
        rows.value = rows.value.filter { it !in saved }
        // Categories and accounts created before the failure are not
        // rolled back; the message says how many movements were saved.
        error.value = "No se pudo completar la importación. " +
            "Se guardaron ${saved.size} de ${selected.size}; " +
            "el resto sigue en la lista para reintentar."
    } finally {
        // This runs on success and on failure, so the saving flag is never left on.
        saving.value = false
    }
}

/** Persiste el lote grupo a grupo para poder informar cuántas de cuántas
 * filas se guardaron. Si se cae a la mitad, las filas ya guardadas quedan
 * en [saved] y el reintento solo vuelve a intentar el resto.
 */
private suspend fun guardarLote(
    expenseRepository: ExpenseRepository,
    grupos: List<Pair<List<ResolvedImportRow>, List<Expense>>>,
    saved: MutableList<ResolvedImportRow>,
    total: Int,
    avance: MutableState<Pair<Int, Int>>,
) {
    // Each group is written with a single insertAll. Its rows join saved only after that call
    // returns, so a transfer's legs are counted together or not at all.
    for ((filasGrupo, payloads) in grupos) {
        expenseRepository.insertAll(payloads)
        saved += filasGrupo
        // The progress state is written on Main because this loop runs inside the IO context.
        withContext(Dispatchers.Main) { avance.value = saved.size to total }
    }
}

private fun creadas(n: Int, singular: String, plural: String): String =
    if (n == 1) "Se creó 1 $singular." else "Se crearon $n $plural."
