/*
 * Builds the callback that records the pending charge of a recurring expense and then reloads the
 * home screen. Each call launches its own coroutine in the given scope, so calls do not wait for
 * one another. The coroutine saves the charge through the expense repository and shows a toast
 * that depends on the save result. It then runs refreshHomeScreen with the same state holders. Any
 * failure other than cancellation only sets loadError, which the refresh itself never receives.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.ui.components.MoneyLogToast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Anota el cobro pendiente de un recurrente y recarga Inicio. */
internal fun AnotarCobroHandler(
    scope: CoroutineScope,
    expenseRepository: ExpenseRepository,
    userId: String,
    context: Context,
    allExpenses: MutableState<List<Expense>>,
    categoryRepository: CategoryRepository,
    accountRepository: AccountRepository,
    categories: MutableState<List<Category>>,
    accounts: MutableState<List<Account>>,
    recurrentes: MutableState<List<RecurringExpense>>,
    partes: MutableState<PaydaySlotShares.Shares>,
    nombresDeRecurrentes: MutableState<Map<String, String>>,
    firstRefreshDone: MutableState<Boolean>,
    calendarRefreshTrigger: MutableState<Int>,
    showingCached: MutableState<Boolean>,
    loadError: MutableState<String?>,
): (CobrosPorConfirmar.Pendiente) -> Unit = { p ->
    scope.launch {
        try {
            // The `id!!` sits inside the try, so a recurring expense with a null id ends in
            // loadError rather than a crash. The last argument tells the repository whether the
            // recurring expense is split, as decided by PartesDeRecurrente.
            val guardado = expenseRepository.saveCobroDeRecurrente(
                userId,
                p.recurrente.id!!,
                p.recurrente.name,
                p.monto,
                p.fecha,
                p.recurrente.accountId,
                p.recurrente.categoryId,
                PartesDeRecurrente.esPartido(p.recurrente),
            )
            // A false result is shown with the stored-on-the-phone message instead of the normal
            // saved toast.
            if (guardado) MoneyLogToast.saved(context)
            else MoneyLogToast.show(context, "Guardado en el teléfono. Sube cuando vuelva la señal.")
            // This runs after either save outcome, so the new charge appears even when it was only
            // stored locally. If the refresh throws, the catch below still sets loadError, even
            // though the save already succeeded.
            refreshHomeScreen(
                expenseRepository,
                userId,
                context,
                allExpenses,
                categoryRepository,
                accountRepository,
                categories,
                accounts,
                recurrentes,
                partes,
                nombresDeRecurrentes,
                firstRefreshDone,
                calendarRefreshTrigger,
                showingCached,
            )
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the generic catch
            // would swallow cancellation of the scope.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo anotar el cobro", LogSafe.of(e))
            // This is a fixed user-facing message, and nothing in this handler clears it after a
            // later success.
            loadError.value = "No se pudo anotar el cobro."
        }
    }
}
