package com.zenlara.app.ui.summary

import com.zenlara.app.data.model.Expense

/**
 * Filtro de gastos de un fondo: acepta todos.
 */
internal val SummaryScreenFondoFilter: (Expense) -> Boolean = { true }
