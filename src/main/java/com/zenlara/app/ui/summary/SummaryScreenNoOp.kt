package com.zenlara.app.ui.summary

/**
 * Acción que no hace nada.
 */
internal val SummaryScreenNoOp: () -> Unit = {}
