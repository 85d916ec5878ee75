package com.zenlara.app.ui.settings

/**
 * Lo escrito en un campo numérico, limpio: solo dígitos y un separador decimal (punto o coma)
 * con a lo sumo [maxDecimals] cifras detrás; con 0 decimales el separador y lo que sigue se van.
 */
internal fun moneyLogNumberInput(text: String, maxDecimals: Int): String {
    val limpio = text.filter { it.isDigit() || it == '.' || it == ',' }
    val separador = limpio.indexOfFirst { it == '.' || it == ',' }
    if (separador < 0) return limpio
    val entero = limpio.substring(0, separador)
    if (maxDecimals == 0) return entero
    return entero + limpio[separador] + limpio.substring(separador + 1).filter { it.isDigit() }.take(maxDecimals)
}

/** Una hora del día "HH:mm" a partir de lo tecleado: hasta cuatro dígitos, con los dos puntos tras la hora. */
internal fun moneyLogTimeOfDayInput(text: String): String {
    val digitos = text.filter { it.isDigit() }.take(4)
    return if (digitos.length <= 2) digitos else digitos.substring(0, 2) + ":" + digitos.substring(2)
}
