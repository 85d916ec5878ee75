package com.zenlara.app.ui.savings

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.i18n.Strings
import com.zenlara.app.loans.DesgloseDeCuota
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast

import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Acción de **guardar** el préstamo del formulario.
 *
 * Crea el [Loan] (o le aplica los cambios al existente en edición), lo persiste, y si hay un
 * saldo de hoy válido lo registra también como un [LoanBalance].
 */
internal suspend fun saveLoanForm(
    loan: Loan?,
    userId: String,
    desglose: DesgloseDeCuota.Desglose?,
    repo: LoanRepository,
    context: Context,
    onSaved: () -> Unit,
    strings: Strings,
    nombre: MutableState<String>, prestamista: MutableState<String>,
    descuentoDePlanilla: MutableState<Boolean>, accountId: MutableState<String?>,
    recurringExpenseId: MutableState<String?>, porPago: MutableState<String>,
    sinDiciembre: MutableState<Boolean>, montoOriginal: MutableState<String>,
    tasa: MutableState<String>, plazo: MutableState<String>, cuota: MutableState<String>,
    letra: MutableState<String>, faltan: MutableState<String>, saldoHoy: MutableState<String>,
    error: MutableState<String?>, guardando: MutableState<Boolean>,
) {
    // Any failure in the build or the repository calls ends in the error message below. A
    // cancellation is the exception and is passed on.
    try {
        val base = loan ?: Loan(userId = userId, name = nombre.read(),
            createdAt = LocalDate.now().toString())
        // Los montos, la tasa y el plazo son opcionales: si el usuario los dejó vacíos o
        // los borró se guardan en null.
        val nombreT = nombre.read().trim()
        val prestT = prestamista.read().trim()
        val esPlanilla = descuentoDePlanilla.read()
        // Con descuento de planilla la deuda no queda ligada a una cuenta ni a un recurrente.
        val accountIdFinal = if (esPlanilla) null else accountId.read()
        val recurrenteFinal = if (esPlanilla) null else recurringExpenseId.read()
        var loanFinal = base.copy(
            name = nombreT, lender = prestT.ifEmpty { null },
            accountId = accountIdFinal,
            recurringExpenseId = recurrenteFinal,
            originalAmount = montoOriginal.read().aMonto(), // null si quedó vacío o se borró
            annualRate = tasa.read().toDoubleOrNull(), // null = no dijo la tasa
            termMonths = plazo.read().toIntOrNull(),
            paymentAmount = cuota.read().aMonto(), // null = no ingresó la cuota
            paymentToLoanOverride = letra.read().aMonto() ?: desglose?.takeIf { it.seguroYCargos >= 0.5 }?.letra, // sin letra ingresada, la del desglose solo si trae seguro y cargos
            payrollDeducted = esPlanilla,
            payrollPerPayday = if (esPlanilla) porPago.read().aMonto() else null, // solo con descuento de planilla
            skipDecember = esPlanilla && sinDiciembre.read(),
            remainingPayments = faltan.read().toIntOrNull(),
            // La fecha de las cuotas restantes se renueva solo si el número cambió.
            remainingAsOf = if (faltan.read().toIntOrNull() != loan?.remainingPayments) LocalDate.now().toString() else loan?.remainingAsOf,
        )
        // A loan without an id is new and gets added; one with an id is updated. The loan returned
        // by add is kept so its id can be used for the balance below.
        loanFinal = if (loanFinal.id != null) {
            repo.update(loanFinal); loanFinal
        } else {
            repo.add(loanFinal)
        }
        // registra el saldo de hoy si pudo leerse y el préstamo tiene id
        saldoHoy.read().aMonto()?.let { saldo ->
            loanFinal.id?.let { id -> repo.addBalance(LoanBalance(loanId = id, balance = saldo, asOf = LocalDate.now().toString())) }
        }
        // This runs only after the loan and the balance have both been written. If addBalance
        // fails, the loan stays saved but the error is still shown.
        MoneyLogToast.saved(context)
        onSaved()
    } catch (e: CancellationException) {
        // Rethrow so the coroutine is cancelled instead of showing a save error. Kotlin's
        // CancellationException is this same class.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar el préstamo", LogSafe.of(e))
        // The error text goes into form state; onSaved is not called, so the form stays open.
        error.write(strings.loans.saveError)
    } finally {
        // The saving flag is cleared on success, on failure and on cancellation.
        guardando.write(false)
    }
}

/** Dígitos en centavos ("425075") -> 4250.75. Vacío o inválido -> null. */
private fun String.aMonto(): Double? = if (isEmpty()) null else toLongOrNull()?.let { it / 100.0 }

internal fun <T> MutableState<T>.read(): T = value

internal fun <T> MutableState<T>.write(v: T) {
    value = v
}

/**
 * Crea, desde el formulario del préstamo, el gasto recurrente con el que se paga la cuota y lo deja
 * elegido.
 */
internal fun crearRecurrente(
    scope: CoroutineScope,
    recurringRepo: RecurringExpenseRepository,
    userId: String,
    context: Context,
    setAccountId: (String?) -> Unit,
    setRecurringExpenses: (List<RecurringExpense>) -> Unit,
    setRecurringExpenseId: (String?) -> Unit,
    setCreandoRecurrente: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    n: String,
    monto: Double?,
    dia: Int?,
    especial: String?,
) {
    scope.launch {
        try {
            val creado = recurringRepo.add(
                RecurringExpense(userId = userId, name = n.trim(), amount = monto ?: 0.0, dayOfMonth = dia ?: 1, chargeDayType = especial)
            )
            setRecurringExpenses(recurringRepo.getAll(userId))
            setRecurringExpenseId(creado.id)
            setCreandoRecurrente(false)
            MoneyLogToast.show(context, "Recurrente creado")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo crear el recurrente", LogSafe.of(e))
            setError("No se pudo crear el recurrente.")
        }
    }
}
