/*
 * Text-field callback that keeps only the text of the new value, passes it through precioDelLitro
 * and stores the result in priceText.
 */
package com.zenlara.app.ui.fuel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class PriceTextChange(
    private val priceText: MutableState<String>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) = priceText.setPriceText(value.text.precioDelLitro())
}
