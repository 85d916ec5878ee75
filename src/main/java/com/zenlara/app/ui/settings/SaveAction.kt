/*
 * Wraps the payment-schedule save as a no-argument callback. It holds the scope, repository, user
 * id, context, onSaved and the screen's editable states, and on each call hands them unchanged to
 * PaymentScheduleSaver.save. The MutableState holders are passed rather than their values, so save
 * sees the contents current at click time and can write back through error.
 */
package com.zenlara.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.repository.PaymentScheduleRepository

import kotlinx.coroutines.CoroutineScope

internal class SaveAction(
    private val scope: CoroutineScope,
    private val day1: MutableState<String>,
    private val type: MutableState<String>,
    private val error: MutableState<String?>,
    private val day2: MutableState<String>,
    private val anchorDate: MutableState<String?>,
    private val repository: PaymentScheduleRepository,
    private val userId: String,
    private val context: Context,
    private val onSaved: () -> Unit,
    private val rounding: MutableState<String>,
    private val averageWindow: MutableState<Int>,
    private val receivesDecimo: MutableState<Boolean>,
    private val decimoConQuincena: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by name, so their order here need not match the save signature.
        PaymentScheduleSaver.save(
            scope = scope,
            day1 = day1,
            type = type,
            error = error,
            day2 = day2,
            anchorDate = anchorDate,
            repository = repository,
            userId = userId,
            context = context,
            onSaved = onSaved,
            rounding = rounding,
            averageWindow = averageWindow,
            receivesDecimo = receivesDecimo,
            decimoConQuincena = decimoConQuincena,
        )
    }
}
