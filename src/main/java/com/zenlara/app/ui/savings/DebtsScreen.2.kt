package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.logging.LogSafe

// Lectura y escritura de los estados de la pantalla de deudas.
private fun readDebts(state: MutableState<List<InformalDebt>>): List<InformalDebt> = state.value

private fun readPaid(state: MutableState<Map<String, Double>>) = state.value

private fun readPayments(state: MutableState<Map<String, List<InformalDebtPayment>>>) = state.value

private fun readText1(state: MutableState<String>) = state.value

private fun readText2(state: MutableState<String>) = state.value

private fun readText3(state: MutableState<String>) = state.value

private fun readText4(state: MutableState<String>) = state.value

private fun readSelection(state: MutableState<Set<String>>) = state.value

private fun readText5(state: MutableState<String>) = state.value

private fun readText6(state: MutableState<String>) = state.value

private fun readText7(state: MutableState<String>) = state.value

private fun readText8(state: MutableState<String>) = state.value

private fun readText9(state: MutableState<String>) = state.value

private fun readText10(state: MutableState<String>) = state.value

private fun readFlag1(state: MutableState<Boolean>) = state.value

private fun setFlag1(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readText11(state: MutableState<String>) = state.value

internal fun readText12(state: MutableState<String>) = state.value

private fun readText13(state: MutableState<String>) = state.value

internal fun readText14(state: MutableState<String>) = state.value

internal fun readText15(state: MutableState<String>) = state.value

internal fun readText16(state: MutableState<String>) = state.value

private fun readFlag2(state: MutableState<Boolean>) = state.value

private fun setFlag2(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlag3(state: MutableState<Boolean>) = state.value

internal fun setFlag3(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readText17(state: MutableState<String>) = state.value

private fun readFlag4(state: MutableState<Boolean>) = state.value

private fun setFlag4(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readText18(state: MutableState<String>) = state.value

internal suspend fun refreshDebts(
    repo: InformalDebtRepository,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidSoFar: MutableState<Map<String, Double>>,
) {
    // Debts are stored first because the next step reads them back from the state. A failure in
    // getAll is not caught here and reaches the caller.
    setDebts5(debts, repo.getAll(userId))
    // Lo ya abonado por cada deuda con id. try/catch: si la consulta falla, queda vacío en
    // lugar de tumbar la pantalla.
    setTotals8(paidSoFar, try {
        // There is one query per debt that has an id, and a debt with a null id gets no entry. If
        // any single query throws, the whole map becomes empty rather than partial.
        readDebts(debts).mapNotNull { it.id }.associateWith { repo.paidSoFar(it) }
    } catch (e: Exception) {
        emptyMap()
    })
}

internal suspend fun loadPayments(
    repo: InformalDebtRepository,
    payments: MutableState<Map<String, List<InformalDebtPayment>>>,
    debtId: String,
) {
    // try/catch: si la carga de abonos falla, se registra y se conserva lo que ya había.
    setPayments11(payments, try {
        // The map is read before the suspending call, so the result replaces only this debt's
        // entry in that earlier snapshot, and other entries keep their values. Loading the same
        // debt again overwrites its list.
        readPayments(payments) + (debtId to repo.payments(debtId))
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudieron cargar los abonos", LogSafe.of(e))
        readPayments(payments)
    })
}
