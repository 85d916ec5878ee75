package com.zenlara.app.ui.summary

import androidx.compose.runtime.MutableState
import com.zenlara.app.summary.Contexto

/** Fija el contexto elegido en el estado recibido. */
internal fun SummaryScreenContextoPicker(contextoElegido: MutableState<Contexto>): (Contexto) -> Unit =
    { contextoElegido.value = it }
