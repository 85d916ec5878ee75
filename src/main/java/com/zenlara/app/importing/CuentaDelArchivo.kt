package com.zenlara.app.importing

/**
 * Una cuenta tal como aparece en la hoja **Cuentas** de la plantilla,
 * antes de saber si coincide con una existente o si hay que crearla.
 */
data class CuentaDelArchivo(
    val nombre: String,
    val tipo: String,
    /** "Saldo actual" declarado por el usuario, tal como viene en el archivo. */
    val saldoActual: Double?,
    val saldoInicial: Double?,
    val limite: Double?,
    /** Día de corte: 1-31, o null si no se informó o no es válido. */
    val diaDeCorte: Int?,
    val diaDePago: Int?,
)
