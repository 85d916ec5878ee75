package com.zenlara.app.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.reminder.CobrosDescartados

/** Descarta el cobro pendiente y vuelve a leer la lista de descartados. */
internal fun DescartarCobro(
    context: Context,
    descartados: MutableState<Set<String>>,
): (CobrosPorConfirmar.Pendiente) -> Unit = { p ->
    CobrosDescartados.descartar(context, CobrosPorConfirmar.llave(p.recurrente.id!!, p.fecha))
    descartados.value = CobrosDescartados.todos(context)
}
