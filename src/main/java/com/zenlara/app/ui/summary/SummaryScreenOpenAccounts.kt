package com.zenlara.app.ui.summary

/** Abre las cuentas. */
internal fun SummaryScreenOpenAccounts(onAbrirCuentas: () -> Unit): () -> Unit = { onAbrirCuentas() }
