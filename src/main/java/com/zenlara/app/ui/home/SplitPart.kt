package com.zenlara.app.ui.home

/** Una parte de un reparto: el monto en dígitos y su categoría (puede ser null). */
internal data class SplitPart(val amountDigits: String = "", val categoryId: String?)
