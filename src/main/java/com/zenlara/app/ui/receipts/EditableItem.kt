package com.zenlara.app.ui.receipts

/** Ítem editable antes de guardar. */
internal data class EditableItem(
    var description: String,
    var amountDigits: String,
    var categoryId: String?,
)
