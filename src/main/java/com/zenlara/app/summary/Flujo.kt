package com.zenlara.app.summary

/** Lo que entró y lo que salió en un período; lo que quedó es la diferencia. */
data class Flujo(val entro: Double, val salio: Double) {
    val quedo: Double get() = entro - salio
}
