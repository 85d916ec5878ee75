/*
 * Opens and closes the edit form for a saved account in the accounts settings list, working only
 * through Compose MutableState holders that the caller owns. tocar is the entry point: it notes
 * whether the tapped account was already open, always runs cerrarEdicion, and then calls
 * abrirEdicion only if the account was not open. cerrarEdicion looks up the selected account and
 * uses hayCambios to compare the form with it, showing a toast when they differ before clearing
 * both ids. abrirEdicion and hayCambios turn each stored value into text the same way, so a form
 * nobody has touched compares equal to its account.
 */
package com.zenlara.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.ui.components.MoneyLogToast

/**
 * Saldo original de la cuenta como texto editable: el guardado en
 * [saldosOriginales] o, si no hay, el saldo inicial. En crédito se muestra con
 * el signo invertido.
 */
private fun saldoOriginal(
    saldosOriginales: MutableState<Map<String, Double>>,
    cuenta: Account,
): String {
    // An entry in saldosOriginales keyed by the account id takes precedence, and initialBalance is
    // used only when the map has no entry for that id.
    val saldo = saldosOriginales.value[cuenta.id] ?: cuenta.initialBalance
    // For a credit account the sign is flipped before formatting, so a stored balance of 250.0 is
    // formatted from -250.0.
    return MoneyLogAmountFormat.digitsFor(if (cuenta.accountType == "credit") -saldo else saldo)
}

/** Abre el formulario de una cuenta guardada, rellenándolo con sus valores actuales. */
private fun abrirEdicion(
    editingId: MutableState<String?>,
    selectedId: MutableState<String?>,
    nuevoNombre: MutableState<String>,
    nuevoDigitos: MutableState<String>,
    nuevoTipo: MutableState<String>,
    saldosOriginales: MutableState<Map<String, Double>>,
    nuevoSaldo: MutableState<String>,
    nuevoLimiteCredito: MutableState<String>,
    nuevoDiaCorte: MutableState<String>,
    nuevoDiaPago: MutableState<String>,
    nuevoFeeMensual: MutableState<String>,
    nuevoTasaInteres: MutableState<String>,
    nuevoFeeSobregiro: MutableState<String>,
    nuevoRecordatorioCorteActivo: MutableState<Boolean>,
    nuevoRecordatorioCorteAntes: MutableState<String>,
    nuevoRecordatorioPagoActivo: MutableState<Boolean>,
    nuevoRecordatorioPagoAntes: MutableState<String>,
    cuenta: Account,
) {
    // Both ids are set to the same account, and tocar treats a match on either one as the form
    // being open.
    editingId.value = cuenta.id
    selectedId.value = cuenta.id
    nuevoNombre.value = cuenta.name
    // The ", " separator must match what hayCambios builds, or an untouched form would count as
    // changed. An empty list gives an empty string.
    nuevoDigitos.value = cuenta.cardDigits.joinToString(", ")
    // A null account type falls back to "savings", the same default hayCambios compares against.
    nuevoTipo.value = cuenta.accountType ?: "savings"
    nuevoSaldo.value = saldoOriginal(saldosOriginales, cuenta)
    // A null optional amount becomes an empty field. hayCambios maps null to "" in the same way.
    nuevoLimiteCredito.value = cuenta.creditLimit?.let { MoneyLogAmountFormat.digitsFor(it) } ?: ""
    nuevoDiaCorte.value = cuenta.statementDay?.toString() ?: ""
    nuevoDiaPago.value = cuenta.paymentDueDay?.toString() ?: ""
    nuevoFeeMensual.value = cuenta.monthlyFee?.let { MoneyLogAmountFormat.digitsFor(it) } ?: ""
    // The rate is rendered with toString rather than digitsFor, and hayCambios mirrors this, so
    // the two must change together.
    nuevoTasaInteres.value = cuenta.monthlyRate?.toString() ?: ""
    nuevoFeeSobregiro.value = cuenta.overlimitFee?.let { MoneyLogAmountFormat.digitsFor(it) } ?: ""
    // Reminder flags are copied as they are. A null days-before value becomes an empty field.
    nuevoRecordatorioCorteActivo.value = cuenta.statementReminderEnabled
    nuevoRecordatorioCorteAntes.value = cuenta.statementReminderDaysBefore?.toString() ?: ""
    nuevoRecordatorioPagoActivo.value = cuenta.paymentDueReminderEnabled
    nuevoRecordatorioPagoAntes.value = cuenta.paymentDueReminderDaysBefore?.toString() ?: ""
}

/**
 * Detecta si lo que tienes escrito en el formulario de una cuenta ya
 * guardada difiere de lo persistido. Sirve para que al cerrar se avise
 * "no se guardó nada" solo cuando realmente había algo sin guardar. Los días
 * de aviso solo cuentan si su recordatorio está activo.
 */
private fun hayCambios(
    nombre: MutableState<String>,
    digitos: MutableState<String>,
    tipo: MutableState<String>,
    saldo: MutableState<String>,
    saldosOriginales: MutableState<Map<String, Double>>,
    limiteCredito: MutableState<String>,
    diaCorte: MutableState<String>,
    diaPago: MutableState<String>,
    feeMensual: MutableState<String>,
    tasaInteres: MutableState<String>,
    feeSobregiro: MutableState<String>,
    recordatorioCorteActivo: MutableState<Boolean>,
    recordatorioCorteAntes: MutableState<String>,
    recordatorioPagoActivo: MutableState<Boolean>,
    recordatorioPagoAntes: MutableState<String>,
    original: Account,
): Boolean {
    // Only the card digits are trimmed before comparing, so a trailing space in the name counts as
    // a change. If a reminder is off and only its days field was edited, for example from "3" to
    // "5", no change is reported unless the flag itself differs from the saved one.
    return nombre.value != original.name ||
        digitos.value.trim() != original.cardDigits.joinToString(", ") ||
        tipo.value != (original.accountType ?: "savings") ||
        saldo.value != saldoOriginal(saldosOriginales, original) ||
        limiteCredito.value != (original.creditLimit?.let { MoneyLogAmountFormat.digitsFor(it) } ?: "") ||
        diaCorte.value != (original.statementDay?.toString() ?: "") ||
        diaPago.value != (original.paymentDueDay?.toString() ?: "") ||
        feeMensual.value != (original.monthlyFee?.let { MoneyLogAmountFormat.digitsFor(it) } ?: "") ||
        tasaInteres.value != (original.monthlyRate?.toString() ?: "") ||
        feeSobregiro.value != (original.overlimitFee?.let { MoneyLogAmountFormat.digitsFor(it) } ?: "") ||
        recordatorioCorteActivo.value != original.statementReminderEnabled ||
        (recordatorioCorteActivo.value && recordatorioCorteAntes.value != (original.statementReminderDaysBefore?.toString() ?: "")) ||
        recordatorioPagoActivo.value != original.paymentDueReminderEnabled ||
        (recordatorioPagoActivo.value && recordatorioPagoAntes.value != (original.paymentDueReminderDaysBefore?.toString() ?: ""))
}

/** Cierra la edición de una cuenta ya guardada, avisando con un toast si había
 *  cambios sin guardar (para que no se pierdan sin darte cuenta). */
private fun cerrarEdicion(
    cuentas: MutableState<List<Account>>,
    selectedId: MutableState<String?>,
    context: Context,
    nuevoNombre: MutableState<String>,
    nuevoDigitos: MutableState<String>,
    nuevoTipo: MutableState<String>,
    nuevoSaldo: MutableState<String>,
    saldosOriginales: MutableState<Map<String, Double>>,
    nuevoLimiteCredito: MutableState<String>,
    nuevoDiaCorte: MutableState<String>,
    nuevoDiaPago: MutableState<String>,
    nuevoFeeMensual: MutableState<String>,
    nuevoTasaInteres: MutableState<String>,
    nuevoFeeSobregiro: MutableState<String>,
    nuevoRecordatorioCorteActivo: MutableState<Boolean>,
    nuevoRecordatorioCorteAntes: MutableState<String>,
    nuevoRecordatorioPagoActivo: MutableState<Boolean>,
    nuevoRecordatorioPagoAntes: MutableState<String>,
    editingId: MutableState<String?>,
) {
    // The account is looked up by selectedId. If no account in the list matches, the check and
    // toast are skipped, but the ids below are still cleared.
    cuentas.value.find { it.id == selectedId.value }?.let { original ->
        if (hayCambios(
                nuevoNombre, nuevoDigitos, nuevoTipo, nuevoSaldo, saldosOriginales, nuevoLimiteCredito,
                nuevoDiaCorte, nuevoDiaPago, nuevoFeeMensual, nuevoTasaInteres, nuevoFeeSobregiro,
                nuevoRecordatorioCorteActivo, nuevoRecordatorioCorteAntes,
                nuevoRecordatorioPagoActivo, nuevoRecordatorioPagoAntes, original,
            )
        ) {
            // The toast only informs the user. The field states are not reset here and keep their
            // text until abrirEdicion overwrites them.
            MoneyLogToast.show(
                context,
                "No se guardó nada: toca Guardar para quedarte con los cambios.",
            )
        }
    }
    // Both ids are cleared whatever the check found, so no form is open after this call.
    selectedId.value = null
    editingId.value = null
}

/**
 * Tap handler for an account row. It toggles that account's form, or switches the form to it from
 * another account.
 */
internal fun tocar(
    editingId: MutableState<String?>,
    selectedId: MutableState<String?>,
    cuentas: MutableState<List<Account>>,
    context: Context,
    nuevoNombre: MutableState<String>,
    nuevoDigitos: MutableState<String>,
    nuevoTipo: MutableState<String>,
    nuevoSaldo: MutableState<String>,
    saldosOriginales: MutableState<Map<String, Double>>,
    nuevoLimiteCredito: MutableState<String>,
    nuevoDiaCorte: MutableState<String>,
    nuevoDiaPago: MutableState<String>,
    nuevoFeeMensual: MutableState<String>,
    nuevoTasaInteres: MutableState<String>,
    nuevoFeeSobregiro: MutableState<String>,
    nuevoRecordatorioCorteActivo: MutableState<Boolean>,
    nuevoRecordatorioCorteAntes: MutableState<String>,
    nuevoRecordatorioPagoActivo: MutableState<Boolean>,
    nuevoRecordatorioPagoAntes: MutableState<String>,
    cuenta: Account,
) {
    // Si la cuenta ya está abierta (en cualquiera de los dos estados), cierra
    // el formulario. Si no, cierra cualquier otra y abre esta.
    val estabaAbierto = editingId.value == cuenta.id || selectedId.value == cuenta.id
    // Closing runs before opening. When switching from account A to account B, selectedId still
    // points at A, so A's unsaved edits are checked against A before B's values overwrite the
    // fields.
    cerrarEdicion(
        cuentas = cuentas,
        selectedId = selectedId,
        context = context,
        nuevoNombre = nuevoNombre,
        nuevoDigitos = nuevoDigitos,
        nuevoTipo = nuevoTipo,
        nuevoSaldo = nuevoSaldo,
        saldosOriginales = saldosOriginales,
        nuevoLimiteCredito = nuevoLimiteCredito,
        nuevoDiaCorte = nuevoDiaCorte,
        nuevoDiaPago = nuevoDiaPago,
        nuevoFeeMensual = nuevoFeeMensual,
        nuevoTasaInteres = nuevoTasaInteres,
        nuevoFeeSobregiro = nuevoFeeSobregiro,
        nuevoRecordatorioCorteActivo = nuevoRecordatorioCorteActivo,
        nuevoRecordatorioCorteAntes = nuevoRecordatorioCorteAntes,
        nuevoRecordatorioPagoActivo = nuevoRecordatorioPagoActivo,
        nuevoRecordatorioPagoAntes = nuevoRecordatorioPagoAntes,
        editingId = editingId,
    )
    // estabaAbierto has to be captured before cerrarEdicion, because cerrarEdicion sets both ids
    // to null.
    if (!estabaAbierto) {
        // Example: with A open, tapping B may toast about A and then opens B. Tapping B again
        // finds estabaAbierto true, so B is only closed.
        abrirEdicion(
            editingId = editingId,
            selectedId = selectedId,
            nuevoNombre = nuevoNombre,
            nuevoDigitos = nuevoDigitos,
            nuevoTipo = nuevoTipo,
            saldosOriginales = saldosOriginales,
            nuevoSaldo = nuevoSaldo,
            nuevoLimiteCredito = nuevoLimiteCredito,
            nuevoDiaCorte = nuevoDiaCorte,
            nuevoDiaPago = nuevoDiaPago,
            nuevoFeeMensual = nuevoFeeMensual,
            nuevoTasaInteres = nuevoTasaInteres,
            nuevoFeeSobregiro = nuevoFeeSobregiro,
            nuevoRecordatorioCorteActivo = nuevoRecordatorioCorteActivo,
            nuevoRecordatorioCorteAntes = nuevoRecordatorioCorteAntes,
            nuevoRecordatorioPagoActivo = nuevoRecordatorioPagoActivo,
            nuevoRecordatorioPagoAntes = nuevoRecordatorioPagoAntes,
            cuenta = cuenta,
        )
    }
}
