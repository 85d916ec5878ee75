/*
 * Stores the price-per-liter field's text after passing it through precioDelLitro, so the state
 * holds that function's result and not the raw input.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.zenlara.app.ui.fuel.precioDelLitro

internal class PricePerLiterChangeHandler(
    private val pricePerLiterText: MutableState<String>,
) : Function1<TextFieldValue, Unit> {
    override fun invoke(it: TextFieldValue) {
        pricePerLiterText.value = precioDelLitro(it.text)
    }
}
