package com.zenlara.app

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import java.time.LocalDate
import java.time.ZoneId

/** Fecha local en la que ocurrió el gasto. */
internal fun ocioExpenseDate(): (
    Expense,
) -> LocalDate =
    {
        Timestamps.parse(it.occurredAt)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
    }
