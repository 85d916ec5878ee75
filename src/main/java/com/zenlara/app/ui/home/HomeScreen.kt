package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.TextCase
import com.zenlara.app.joint.FiltroDeMovimientos
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.reminder.RecurrentesDelTelefono
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer

// Busca en paralelo y publica cada resultado apenas llega
suspend fun refreshHomeScreen(
    repository: ExpenseRepository,
    userId: String,
    context: Context,
    allExpenses: MutableState<List<Expense>>,
    categoryRepository: CategoryRepository,
    accountRepository: AccountRepository,
    categories: MutableState<List<Category>>,
    accounts: MutableState<List<Account>>,
    recurrentes: MutableState<List<RecurringExpense>>,
    partes: MutableState<PaydaySlotShares.Shares>,
    // Nombres de las recurrentes por id
    nombresDeRecurrentes: MutableState<Map<String, String>>,
    firstRefreshDone: MutableState<Boolean>,
    calendarRefreshTrigger: MutableState<Int>,
    // Verdadero mientras se muestra la caché; el refresco lo apaga al terminar
    showingCached: MutableState<Boolean>
): Unit = coroutineScope {
    // Sube primero la cola local; si falla, solo se registra
    try {
        repository.syncPendingCache(userId)
    } catch (e: CancellationException) {
        // Rethrown so the scope's cancellation still stops the refresh instead of being logged as
        // a failed upload.
        throw e
    } catch (e: Exception) {
        Log.w("MoneyLog", "No se pudo subir la cola local", LogSafe.of(e))
    }
    // Luego `pendientes` se rescata para mostrarlos encima del refresco
    // (un movimiento sin conexión aparece)
    val pendientes = try {
        repository.pendientesLocales(userId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // If the local queue can't be read, no pending items are shown, but the refresh goes on.
        emptyList()
    }
    // Quita los movimientos sin id (los locales) para que no se dupliquen con `pendientes`
    val soloConId = allExpenses.value.filter { it.id != null }
    // Items without an id are dropped and replaced by `pendientes`. For example, 3 with an id and
    // 1 without, plus 2 pending, gives 5.
    allExpenses.value = soloConId + pendientes

    // --- REFRESCO EN SEGUNDO PLANO ---
    // Lanza las llamadas en paralelo y aplica cada resultado conforme se espera
    val expensesJob = async { homeScreenExpensesJob(repository) }
    val categoriesJob = async { homeScreenCategoriesJob(categoryRepository, userId) }
    val accountsJob = async { homeScreenAccountsJob(accountRepository) }
    val recurrentesJob = async { homeScreenRecurrentesJob() }

    // Results are awaited in this order. If one fetch throws, coroutineScope cancels the rest and
    // rethrows, so states set earlier stay published and the snapshot cache is not written.
    val refrescados = expensesJob.await()
    // `pendientes` was read before the fetch and goes after the server list, so offline entries
    // stay visible.
    allExpenses.value = refrescados + pendientes
    categories.value = categoriesJob.await()
    accounts.value = accountsJob.await()
    val listaRecurrentes = recurrentesJob.await()
    recurrentes.value = listaRecurrentes
    // Con las recurrentes a la mano se carga el reparto y se le pasa al aviso del celular abajo
    partes.value = PaydaySlotShares.load(userId, repository)

    // Lo que los cobros ligados ya cubren de este mes: esas fechas quedan fuera del aviso
    val ligadosPorReferencia = CobrosPorConfirmar.ligados(allExpenses.value)
    val llaves = listaRecurrentes.flatMap { recurrente ->
            val referencia = recurrente.id ?: return@flatMap emptyList()
            // YearMonth.now() uses the device's default time zone, so the month follows local
            // time.
            val partesDelMes = PartesDeRecurrente.delMes(recurrente, YearMonth.now(), partes.value)
            PartesDeRecurrente.cubiertas(recurrente, partesDelMes, ligadosPorReferencia[referencia].orEmpty())
                .map { CobrosPorConfirmar.llave(referencia, it) }
        }
    // Guarda en el teléfono las recurrentes y las llaves ya cubiertas
    RecurrentesDelTelefono.guardar(context, userId, listaRecurrentes, llaves.toSet())
    // Nombre con estilo oración por id
    nombresDeRecurrentes.value = listaRecurrentes
        .mapNotNull { recurrente -> recurrente.id?.let { it to TextCase.sentence(recurrente.name) } }
        .toMap()

    // A partir de la 2ª carga avisa al calendario para que repinte; la 1ª solo la marca
    if (firstRefreshDone.value)
        calendarRefreshTrigger.value += 1
    else
        firstRefreshDone.value = true
    // Ya no se muestra la caché
    showingCached.value = false
    // Escribe la caché del snapshot
    SnapshotCache.write(context, userId, "expenses", ListSerializer(Expense.serializer()), refrescados)
    // The expenses snapshot above holds only fetched rows, without `pendientes`. All three caches
    // are written only after every fetch has succeeded.
    SnapshotCache.write(context, userId, "accounts", ListSerializer(Account.serializer()), accounts.value)
    SnapshotCache.write(context, userId, "categories", ListSerializer(Category.serializer()), categories.value)
}

// --- Lectura y escritura de estados de la pantalla ---
private fun readFiltro(state: MutableState<FiltroDeMovimientos.Tipo>): FiltroDeMovimientos.Tipo = state.value

private fun readCategoria(state: MutableState<Category>): Category = state.value

private fun readTexto(state: MutableState<String>): String = state.value

private fun readEntero(state: MutableState<Int>): Int = state.value

private fun writeEntero(state: MutableState<Int>, v: Int) { state.value = v }
