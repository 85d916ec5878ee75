package com.zenlara.app.ui.classification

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
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.OrigenConNombre
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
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
    val context = LocalContext.current
    val categoryRepository = remember { CategoryRepository() }
    val accountRepository = remember { AccountRepository() }
    val scope = rememberCoroutineScope()

    var pending by remember { mutableStateOf<List<Expense>>(emptyList()) }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var accounts by remember { mutableStateOf<List<Account>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)

    suspend fun refresh() {
        try {
            val all = SupabaseClientProvider.client.postgrest.from("moneylog_expenses")
                .select { filter { eq("user_id", userId) } }
                .decodeList<Expense>()
            pending = all.filter {
                (it.categoryId == null && it.recurringExpenseId == null || it.needsReview) &&
                    it.source !in OrigenConNombre.fuentes
            }
            categories = categoryRepository.getAll(userId)
            accounts = accountRepository.getAllVisible()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar los movimientos", LogSafe.of(e))
            error = "No se pudieron cargar los movimientos."
        }
    }

    LaunchedEffect(Unit) {
        refresh()
    }

    val strings = LocalStrings.current

    // Diálogo de precio de combustible para el gasto `fuelPromptId`; sin fecha se usa la de hoy.
    var fuelPromptId by remember { mutableStateOf<String?>(null) }
    var fuelPromptDate by remember { mutableStateOf<LocalDate?>(null) }
    var fuelPromptMerchant by remember { mutableStateOf<String?>(null) }
    fuelPromptId?.let { expenseId ->
        val fecha = fuelPromptDate ?: LocalDate.now()
        FuelPricePromptDialog(
            merchantName = fuelPromptMerchant,
            onDismiss = { fuelPromptId = null },
            onPriceConfirmed = { pricePerLiter ->
                fuelPromptId = null
                scope.launch { saveFuelPrice(userId, fecha, pricePerLiter, context, expenseId, onError = { error = it }) }
            },
        )
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        error?.let {
            Text(
                it,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }

        val confirmarBorrado = rememberConfirmarBorrado()

        pending.forEach { expense ->
            var categoryMenuExpanded by remember { mutableStateOf(false) }
            // "+ Nueva" en el selector crea una categoría o cuenta y la asigna a este gasto.
            var creandoCategoria by remember { mutableStateOf(false) }
            if (creandoCategoria) {
                QuickAddCategoryDialog(
                    userId = userId,
                    onDismiss = { creandoCategoria = false },
                    onCreated = { creada ->
                        creandoCategoria = false
                        categories = categories + creada
                        scope.launch { saveCategory(context, creada, expense, categoryRepository, userId, accountRepository, onError = { error = it }, onDone = ::refresh) }
                    },
                )
            }
            var accountMenuExpanded by remember { mutableStateOf(false) }
            var creandoCuenta by remember { mutableStateOf(false) }
            if (creandoCuenta) {
                QuickAddAccountDialog(
                    userId = userId,
                    onDismiss = { creandoCuenta = false },
                    onCreated = { creada ->
                        creandoCuenta = false
                        accounts = accounts + creada
                        scope.launch { saveAccount(context, creada, expense, categoryRepository, userId, accountRepository, onError = { error = it }, onDone = ::refresh) }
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
                            confirmarBorrado(expense.merchant ?: expense.source) {
                                scope.launch { deleteExpense(context, expense, onError = { error = it }, onDone = ::refresh) }
                            }
                        }) {
                            Icon(Icons.Filled.Delete, contentDescription = null, tint = MoneyLogTextMuted)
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
                                ItemCrearEnMenu(
                                    texto = strings.expenseNewCategory,
                                    onClick = { creandoCategoria = true; categoryMenuExpanded = false },
                                )
                                categories.forEach { category ->
                                    DropdownMenuItem(
                                        text = { Text("${category.emoji.orEmpty()} ${category.name}".trim()) },
                                        onClick = {
                                            categoryMenuExpanded = false
                                            scope.launch {
                                                saveCategory(
                                                    context, category, expense, categoryRepository, userId, accountRepository,
                                                    onError = { error = it },
                                                    onFuelPrompt = { merchant, date, id ->
                                                        fuelPromptMerchant = merchant
                                                        fuelPromptDate = date
                                                        fuelPromptId = id
                                                    },
                                                    onDone = ::refresh,
                                                )
                                            }
                                        },
                                    )
                                }
                            }
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            val account = accounts.firstOrNull { it.id == expense.accountId }
                            MoneyLogPrimaryButton(
                                text = account?.name ?: strings.accountPickerButton,
                                onClick = { accountMenuExpanded = true },
                            )
                            DropdownMenu(
                                expanded = accountMenuExpanded,
                                onDismissRequest = { accountMenuExpanded = false },
                            ) {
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
                                                saveAccount(context, candidate, expense, categoryRepository, userId, accountRepository, onError = { error = it }, onDone = ::refresh)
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
