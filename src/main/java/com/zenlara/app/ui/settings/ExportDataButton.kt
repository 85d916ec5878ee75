/*
 * Builds a spreadsheet export of the user's data from a settings-screen button. Tapping the button
 * launches a coroutine that reads every repository on the IO dispatcher and writes the workbook
 * with ExcelExporter. It first tries to write straight to Downloads; if that fails, it writes a
 * cache file and opens the system share chooser instead. A single nullable error state is shared
 * between the coroutine, which sets it, and the UI, which shows it as a toast and inline text.
 */
package com.zenlara.app.ui.settings

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.export.ExcelExporter
import com.zenlara.app.files.Descargas
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogToast
import com.zenlara.app.ui.components.ToastOnError
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Botón de exportación: genera un .xlsx con el historial de gastos (incluidos ciclos
 * cerrados), categorías, cuentas, recurrentes, metas de ahorro, deudas informales y
 * calendario de pagos. Lo guarda directamente en Descargas o, si no se puede, lo
 * comparte vía el share-sheet del sistema.
 */
@Composable
fun ExportDataButton(userId: String) {
    val context = LocalContext.current
    // The repositories are remembered so that recomposition does not rebuild them. Only the
    // expense repository is given the database from DatabaseProvider.
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val categoryRepository = remember { CategoryRepository() }
    val accountRepository = remember { AccountRepository() }
    val recurringExpenseRepository = remember { RecurringExpenseRepository() }
    val savingsGoalRepository = remember { SavingsGoalRepository() }
    val informalDebtRepository = remember { InformalDebtRepository() }
    val paymentScheduleRepository = remember { PaymentScheduleRepository() }
    val scope = rememberCoroutineScope()
    val strings = LocalStrings.current
    // Null means no failure. It is cleared at the start of each export and set only by the catch
    // block below.
    var error by remember { mutableStateOf<String?>(null) }

    // Runs in the composition's coroutine scope, so leaving the screen cancels an export that is
    // still in progress.
    fun export() {
        scope.launch {
            try {
                error = null
                // The block yields a File or null: null means the workbook already went to
                // Downloads, and a non-null value is the cache copy that still has to be shared.
                val file = withContext(Dispatchers.IO) {
                    val expenses = expenseRepository.getAllVisibleForBalance(fresco = true)
                    val categories = categoryRepository.getAll(userId)
                    val accounts = accountRepository.getAllVisible()
                    val recurring = recurringExpenseRepository.getAll(userId)
                    // Pairs each goal with its contributed amount, making one extra repository
                    // call per goal. A goal with a null id gets 0.0.
                    val savings = savingsGoalRepository.getAll(userId).map { goal ->
                        val contributed = goal.id?.let { savingsGoalRepository.contributedSoFar(it) } ?: 0.0
                        goal to contributed
                    }
                    val informalDebts = informalDebtRepository.getAll(userId)
                    val paymentSchedule = paymentScheduleRepository.get(userId)
                    // Uses today's date in ISO year-month-day form, so repeated exports on the
                    // same day reuse the same name. On the cache path, outputStream truncates the
                    // previous file.
                    val fileName = "moneylog-${LocalDate.now()}.xlsx"
                    val mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    // Escritura directa a Descargas. Si no se pudo, se cae al cache file
                    // + share-sheet de abajo.
                    val ok = Descargas.guardar(context, fileName, mime) { out ->
                        ExcelExporter.export(out, expenses, categories, accounts, recurring, savings, informalDebts, paymentSchedule)
                    }
                    // On fallback, the workbook is written a second time from the lists already
                    // loaded, so the data is not queried again.
                    if (ok) null else {
                        val file = File(context.cacheDir, "exports/$fileName")
                        // Creates the exports subfolder. If it still cannot be created,
                        // outputStream throws and the catch below reports the error.
                        file.parentFile?.mkdirs()
                        file.outputStream().use { out ->
                            ExcelExporter.export(out, expenses, categories, accounts, recurring, savings, informalDebts, paymentSchedule)
                        }
                        file
                    }
                }
                // Execution is back on the scope's dispatcher here, which is where the toast and
                // startActivity run.
                if (file == null) {
                    // Guardado directo: el archivo ya está en Descargas, avisamos y listo.
                    MoneyLogToast.show(context, strings.savedToDownloads)
                } else {
                    // getUriForFile throws if no provider with this authority covers the cache
                    // exports path. That exception is caught below like any other export failure.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this flag, the receiving app could not open the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, "Exportar historial"))
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being reported as an
                // export error.
                throw cancellation
            } catch (ex: Exception) {
                Log.e("MoneyLog", "No se pudo exportar", LogSafe.of(ex))
                error = "No se pudo exportar."
            }
        }
    }

    ToastOnError(error)
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // There is no in-flight guard, so each tap launches its own export coroutine.
        MoneyLogPrimaryButton(strings.homeExportButton, { export() })
        // The Spacer and message appear only while error is non-null.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it)
        }
    }
}
