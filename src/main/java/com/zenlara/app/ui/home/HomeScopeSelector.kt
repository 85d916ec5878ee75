package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

import com.zenlara.app.home.HomeScope

/** Cambia el período de Inicio. */
internal fun HomeScopeSelector(selectedScope: MutableState<HomeScope>): (HomeScope) -> Unit =
    { scope -> selectedScope.value = scope }
