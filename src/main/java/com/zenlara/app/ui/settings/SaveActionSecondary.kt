/*
 * Performs the same delegation as SaveAction: a no-argument callback that passes its scope,
 * repository, user id, context, onSaved and the screen's MutableState holders unchanged to
 * PaymentScheduleSaver.save on each call. Because it holds the holders and not their values, every
 * invocation uses the latest edits, and save can report through error.
 */
package com.zenlara.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.repository.PaymentScheduleRepository

import kotlinx.coroutines.CoroutineScope

internal class SaveActionSecondary(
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
        // Named arguments keep this call independent of the parameter order in the save signature.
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
