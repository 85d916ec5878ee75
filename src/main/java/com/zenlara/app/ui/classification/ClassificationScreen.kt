/*
 * Shows the user's expenses that still need a category or a review as cards, each with buttons to
 * classify, pick an account or delete. The composable keeps its lists, error text, fuel-price
 * prompt fields and per-card flags in remembered MutableState holders. It passes these holders to
 * top-level helpers (refresh, assignCategory, assignAccount, saveFuelPrice, CategoryMenuItems),
 * which write their results back, so the screen recomposes from whatever they set. Data is loaded
 * once when the screen enters composition. A successful delete reloads through the local refresh
 * wrapper.
 */
package com.zenlara.app.ui.classification

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.OrigenConNombre
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogToast
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.components.rememberConfirmarBorrado
import com.zenlara.app.ui.fuel.FuelPricePromptDialog
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import com.zenlara.app.ui.theme.MoneyLogTextMuted
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.time.LocalDate

// Cola "Por clasificar": gastos sin categoría (ni gasto recurrente asociado) o marcados para
// revisión (`needsReview`), excepto los de las fuentes de `OrigenConNombre`.
@Composable
fun ClassificationScreen(
    userId: String,
) {
    // Captured by the launched coroutines, which need it for the local database and for toasts.
    val context = LocalContext.current
    val categoryRepository = remember { CategoryRepository() }
    val accountRepository = remember { AccountRepository() }
    // Coroutines started from click handlers belong to this scope and are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Each state is kept both as a holder, passed to helpers so they can write into it, and as a
    // delegated var for reads and local writes here.
    val pendingState = remember { mutableStateOf<List<Expense>>(emptyList()) }
    var pending by pendingState
    val categoriesState = remember { mutableStateOf<List<Category>>(emptyList()) }
    var categories by categoriesState
    val accountsState = remember { mutableStateOf<List<Account>>(emptyList()) }
    var accounts by accountsState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    ToastOnError(error)

    // This no-argument wrapper binds the screen's repositories and states so callbacks such as the
    // delete's onDone can reload. The seven-argument call resolves to the top-level refresh, not
    // to this wrapper.
    suspend fun refresh() {
        refresh(categoryRepository, userId, accountRepository, pendingState, categoriesState, accountsState, errorState)
    }

    // Keyed on Unit, so it runs once per entry into composition and not on recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    val strings = LocalStrings.current

    // Diálogo de precio de combustible para el gasto `fuelPromptId`; sin fecha se usa la de hoy.
    val fuelPromptIdState = remember { mutableStateOf<String?>(null) }
    // A non-null id opens the dialog. Only this composable reads the three prompt fields; their
    // holders are handed to CategoryMenuItems.
    var fuelPromptId by fuelPromptIdState
    val fuelPromptDateState = remember { mutableStateOf<LocalDate?>(null) }
    val fuelPromptDate by fuelPromptDateState
    val fuelPromptMerchantState = remember { mutableStateOf<String?>(null) }
    val fuelPromptMerchant by fuelPromptMerchantState
    // Both dismiss and save clear the id first, so the dialog closes before the save finishes. The
    // expense id and date are captured as they were when the dialog opened.
    fuelPromptId?.let { expenseId ->
        val fecha = fuelPromptDate ?: LocalDate.now()
        FuelPricePromptDialog(
            merchant = fuelPromptMerchant,
            onDismiss = { fuelPromptId = null },
            onSave = { pricePerLiter ->
                fuelPromptId = null
                scope.launch { saveFuelPrice(userId, fecha, pricePerLiter, context, expenseId, errorState) }
            },
        )
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        // Shown inline in addition to the toast from ToastOnError.
        error?.let {
            Text(
                it,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }

        // Called with a label and an action, and the action runs only once the user confirms.
        val confirmarBorrado = rememberConfirmarBorrado()

        // The remember calls inside this loop are tied to the card's position in the list, not to
        // the expense id. When a reload changes the list, open menus or dialogs stay with the
        // position.
        pending.forEach { expense ->
            val categoryMenuExpandedState = remember { mutableStateOf(false) }
            var categoryMenuExpanded by categoryMenuExpandedState
            // "+ Nueva" en el selector crea una categoría o cuenta y la asigna a este gasto.
            val creandoCategoriaState = remember { mutableStateOf(false) }
            var creandoCategoria by creandoCategoriaState
            if (creandoCategoria) {
                QuickAddCategoryDialog(
                    userId = userId,
                    onDismiss = { creandoCategoria = false },
                    onCreated = { creada ->
                        creandoCategoria = false
                        categories = categories + creada
                        scope.launch { assignCategory(context, creada, expense, categoryRepository, userId, accountRepository, pendingState, categoriesState, accountsState, errorState) }
                    },
                )
            }
            // Plain delegated vars are enough here, since only this card's own lambdas change
            // them.
            var accountMenuExpanded by remember { mutableStateOf(false) }
            var creandoCuenta by remember { mutableStateOf(false) }
            if (creandoCuenta) {
                QuickAddAccountDialog(
                    userId = userId,
                    onDismiss = { creandoCuenta = false },
                    onCreated = { creada ->
                        creandoCuenta = false
                        accounts = accounts + creada
                        scope.launch { assignAccount(creada, context, expense, categoryRepository, userId, accountRepository, pendingState, categoriesState, accountsState, errorState) }
                    },
                )
            }
            // Un gasto ya categorizado que sigue marcado para revisión es un posible duplicado.
            val etiquetaExtra = if (expense.needsReview && expense.categoryId != null)
                " (verificar duplicado)" else ""
            MoneyLogCard(
                modifier = Modifier.padding(vertical = 6.dp),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${MoneyFormat.signed(expense.amount)}",
                            modifier = Modifier.weight(1f),
                            color = MoneyLogPrimaryDeep,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        IconButton(onClick = {
                            confirmarBorrado(expense.merchant ?: expense.source.orEmpty()) {
                                // On success, onDone runs the local refresh so the deleted card
                                // disappears. A failure message goes into the screen's error
                                // state.
                                scope.launch { deleteExpense(context, expense, onError = { error = it }, onDone = { refresh() }) }
                            }
                        }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Borrar este movimiento", tint = MoneyLogTextMuted)
                        }
                    }
                    Text(
                        "${expense.merchant ?: expense.source}$etiquetaExtra",
                        modifier = Modifier.padding(bottom = 10.dp),
                        fontSize = 13.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(modifier = Modifier.weight(1f)) {
                            MoneyLogPrimaryButton(
                                text = strings.classifyButton,
                                onClick = { categoryMenuExpanded = true },
                            )
                            DropdownMenu(
                                expanded = categoryMenuExpanded,
                                onDismissRequest = { categoryMenuExpanded = false },
                            ) {
                                // CategoryMenuItems gets every holder it may change (the menu
                                // flag, the fuel prompt fields, the new-category flag and the
                                // lists). Its Content() renders the entries inside this
                                // DropdownMenu.
                                with(
                                    CategoryMenuItems(
                                        categoriesState, scope, context, expense, errorState, categoryMenuExpandedState,
                                        fuelPromptMerchantState, fuelPromptDateState, fuelPromptIdState,
                                        categoryRepository, userId, accountRepository, pendingState, accountsState,
                                        creandoCategoriaState,
                                    )
                                ) { Content() }
                            }
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            // When accountId is null or matches no visible account, the button
                            // shows the generic picker label instead of a name.
                            val account = accounts.firstOrNull { it.id == expense.accountId }
                            MoneyLogPrimaryButton(
                                text = account?.name ?: strings.accountPickerButton,
                                onClick = { accountMenuExpanded = true },
                            )
                            DropdownMenu(
                                expanded = accountMenuExpanded,
                                onDismissRequest = { accountMenuExpanded = false },
                            ) {
                                // The create entry closes the menu and raises this card's own
                                // creandoCuenta flag, which opens QuickAddAccountDialog above.
                                ItemCrearEnMenu(
                                    texto = strings.expenseNewAccount,
                                    onClick = { creandoCuenta = true; accountMenuExpanded = false },
                                )
                                accounts.forEach { candidate ->
                                    DropdownMenuItem(
                                        text = { Text(candidate.name) },
                                        onClick = {
                                            accountMenuExpanded = false
                                            scope.launch {
                                                // The menu is closed before the launch, so it does
                                                // not stay open while the assignment runs.
                                                assignAccount(candidate, context, expense, categoryRepository, userId, accountRepository, pendingState, categoriesState, accountsState, errorState)
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Recarga la cola y las listas de categorías y cuentas en los estados de la pantalla.
internal suspend fun refresh(
    categoryRepository: CategoryRepository,
    userId: String,
    accountRepository: AccountRepository,
    pending: MutableState<List<Expense>>,
    categories: MutableState<List<Category>>,
    accounts: MutableState<List<Account>>,
    error: MutableState<String?>,
) {
    try {
        // Fetches every expense of the user from the Supabase table; which ones need attention is
        // decided on the client.
        val all = SupabaseClientProvider.client.postgrest.from("moneylog_expenses")
            .select { filter { eq("user_id", userId) } }
            .decodeList<Expense>()
        // && binds tighter than ||, so an expense qualifies when it has neither a category nor a
        // recurring expense, or when needsReview is set. The source exclusion applies to both
        // cases. For example, categoryId null with a recurringExpenseId and needsReview false is
        // dropped, while a categorized expense with needsReview true is kept unless its source is
        // in OrigenConNombre.fuentes.
        pending.value = all.filter {
            (it.categoryId == null && it.recurringExpenseId == null || it.needsReview) &&
                it.source !in OrigenConNombre.fuentes
        }
        // Runs after pending is set, so if this call or the next one fails, the new queue is
        // already shown with the old categories or accounts.
        categories.value = categoryRepository.getAll(userId)
        accounts.value = accountRepository.getAllVisible()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudieron cargar los movimientos", LogSafe.of(e))
        error.value = "No se pudieron cargar los movimientos."
    }
}

// Borra el gasto de la cola; [onDone] recarga la pantalla.
private suspend fun deleteExpense(
    context: Context,
    expense: Expense,
    onError: (String) -> Unit,
    onDone: suspend () -> Unit,
) {
    try {
        // Deletion goes through the local database repository, while the list is read from
        // Supabase. A null id throws here and is reported through onError like any other failure.
        ExpenseRepository(DatabaseProvider.get(context)).delete(expense.id!!)
        // The toast is shown before the reload, so it appears even if the reload is slow.
        MoneyLogToast.deleted(context)
        // Because onDone runs inside the try, any exception it throws, other than cancellation, is
        // also reported as a failed delete.
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo borrar el movimiento", LogSafe.of(e))
        onError("No se pudo borrar el movimiento.")
    }
}

// Nombre de la categoría en el menú de clasificar.
@Composable
internal fun CategoryItemText(category: Category) {
    // Shows only the name; no other field of the category is displayed in the menu.
    Text(category.name)
}
