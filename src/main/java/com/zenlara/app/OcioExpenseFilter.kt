package com.zenlara.app

import com.zenlara.app.data.model.Expense

/** Gastos cuya categoría es de ocio. */
internal fun ocioExpenseFilter(
    ocioCategoryIds: Set<String>,
): (Expense) -> Boolean =
    {
        it.type == "expense" &&
            it.categoryId in ocioCategoryIds
    }
