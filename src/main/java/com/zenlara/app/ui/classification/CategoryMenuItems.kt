/*
 * Builds the dropdown entries for picking a category for one expense, plus a final entry that
 * starts category creation. Tapping a category launches a coroutine on the given scope. That
 * coroutine writes the category to the expense's row in moneylog_expenses, closes the menu and may
 * fill the fuel prompt states. It then passes the repositories and list states to refresh. All UI
 * state comes from the caller as MutableState, which this class reads and writes but does not
 * create.
 */
package com.zenlara.app.ui.classification

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.HistorialCompartido
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogToast
import io.github.jan.supabase.postgrest.postgrest
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each MutableState is shared with the caller, so writes here change whatever UI reads the same
 * state.
 */
internal class CategoryMenuItems(
    private val categoriesState: MutableState<List<Category>>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val expense: Expense,
    private val errorState: MutableState<String?>,
    private val categoryMenuExpandedState: MutableState<Boolean>,
    private val fuelPromptMerchantState: MutableState<String?>,
    private val fuelPromptDateState: MutableState<LocalDate?>,
    private val fuelPromptIdState: MutableState<String?>,
    private val categoryRepository: CategoryRepository,
    private val userId: String,
    private val accountRepository: AccountRepository,
    private val pendingState: MutableState<List<Expense>>,
    private val accountsState: MutableState<List<Account>>,
    private val creandoCategoriaState: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading categoriesState.value inside a composable makes the menu recompose when the
        // category list is replaced.
        categoriesState.value.forEach { cat ->
            DropdownMenuItem(
                text = { CategoryItemText(cat) },
                onClick = {
                    scope.launch {
                        var ok = false
                        try {
                            // Clears any earlier message so a failed assignment shows only its own
                            // error.
                            errorState.value = null
                            SupabaseClientProvider.client.postgrest
                                .from("moneylog_expenses")
                                .update({
                                    set("category_id", cat.id)
                                    // A category with no default account leaves the expense's
                                    // account_id untouched; only category_id is always written.
                                    cat.defaultAccountId?.let { set("account_id", it) }
                                }) {
                                    // A null expense id throws here, inside the try, so it is
                                    // reported through the generic catch below.
                                    filter { eq("id", expense.id!!) }
                                }
                            HistorialCompartido.invalidar()
                            ok = true
                        } catch (e: CancellationException) {
                            // Rethrown so cancelling the scope stops the coroutine instead of
                            // being shown as a failed assignment.
                            throw e
                        } catch (e: Exception) {
                            Log.e("MoneyLog", "No se pudo asignar la categoría", LogSafe.of(e))
                            errorState.value = "No se pudo asignar la categoría."
                        }
                        // Runs after the try/catch whether or not the update succeeded.
                        categoryMenuExpandedState.value = false
                        if (ok) MoneyLogToast.saved(context)
                        // Fuel expenses without a price per liter prompt for the missing data
                        if (ok && cat.isFuel && expense.pricePerLiter == null) {
                            fuelPromptMerchantState.value = expense.merchant
                            // An unparsable occurredAt leaves the prompt date null instead of
                            // failing the coroutine; a parsed one becomes a local date in the
                            // device's default zone.
                            fuelPromptDateState.value = runCatching {
                                Timestamps.parse(expense.occurredAt)
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDate()
                            }.getOrNull()
                            // The expense id tells the prompt which row the fuel data belongs to.
                            fuelPromptIdState.value = expense.id
                        }
                        refresh(
                            categoryRepository,
                            userId,
                            accountRepository,
                            pendingState,
                            categoriesState,
                            accountsState,
                            errorState
                        )
                    }
                }
            )
        }
        // The category menu is closed before the creation flag is set.
        ItemCrearEnMenu(
            "+ Crear categoría",
            categoriesState.value.isNotEmpty(),
            {
                categoryMenuExpandedState.value = false
                creandoCategoriaState.value = true
            }
        )
    }
}
