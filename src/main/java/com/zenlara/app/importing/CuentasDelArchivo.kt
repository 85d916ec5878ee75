package com.zenlara.app.importing

import com.zenlara.app.data.model.Account
import java.time.LocalDate
import kotlin.math.abs

internal object CuentasDelArchivo {

    /** Encabezados conocidos de la plantilla, por columna. */
    private val ALIAS = mapOf(
        "nombre" to listOf("cuenta", "nombre"),
        "tipo" to listOf("tipo"),
        "actual" to listOf("saldo actual", "saldo de hoy", "saldo hoy", "saldo"),
        "inicial" to listOf("saldo inicial"),
        "limite" to listOf("límite de crédito", "limite de credito", "límite", "limite"),
        "corte" to listOf("día de corte", "dia de corte", "corte"),
        "pago" to listOf("día de pago", "dia de pago"),
    )

    fun leer(filas: List<List<String>>): List<CuentaDelArchivo> {
        val encabezado = filas.firstOrNull() ?: return emptyList()
        val columnas = mutableMapOf<String, Int>()
        encabezado.forEachIndexed { indice, celda ->
            val normalizado = celda.trim().lowercase()
            for ((clave, alias) in ALIAS) {
                // The first column matching a key wins, so later headers with the same alias are
                // ignored.
                if (clave !in columnas && normalizado in alias) columnas[clave] = indice
            }
        }
        // Without a name column, no row can be identified, so the whole sheet yields nothing.
        if ("nombre" !in columnas) return emptyList()

        fun celda(fila: List<String>, clave: String): String =
            columnas[clave]?.let { fila.getOrNull(it) }?.trim().orEmpty()

        fun monto(fila: List<String>, clave: String): Double? =
            ImportRowResolver.parseAmount(celda(fila, clave).replace("$", "").replace(" ", ""))

        fun dia(fila: List<String>, clave: String): Int? =
            celda(fila, clave).toDoubleOrNull()?.toInt()?.takeIf { it in 1..31 }

        return filas.drop(1).mapNotNull { fila ->
            val nombre = celda(fila, "nombre")
            if (nombre.isEmpty()) {
                null
            } else {
                CuentaDelArchivo(
                    nombre = nombre,
                    tipo = tipoDe(celda(fila, "tipo"), nombre),
                    saldoActual = monto(fila, "actual"),
                    saldoInicial = monto(fila, "inicial"),
                    limite = monto(fila, "limite"),
                    diaDeCorte = dia(fila, "corte"),
                    diaDePago = dia(fila, "pago"),
                )
            }
        }
    }

    internal fun tipoDe(texto: String, nombre: String): String {
        val t = texto.trim().lowercase()
        // Credit words are checked before cash words, so "tarjeta efectivo" is credit. Any other
        // non-empty text falls through to savings.
        if (listOf("tarjeta", "crédito", "credito", "credit").any { it in t }) return "credit"
        if (listOf("efectivo", "cash").any { it in t }) return "cash"
        if (t.isNotEmpty()) return "savings"
        // Sin tipo explícito, solo una cuenta llamada "efectivo" se toma como efectivo.
        return if (nombre.trim().equals("efectivo", ignoreCase = true)) "cash" else "savings"
    }

    /** Heurística por nombre para deducir el tipo de cuenta. */
    fun tipoPorNombre(nombre: String): String {
        val n = nombre.lowercase()
        val pareceTarjeta = Regex(
            "\\b(visa|mastercard|master card|amex|american express|miles|millas|" +
                "tarjeta|cr[eé]dito|credit)\\b",
        ).containsMatchIn(n) && "clave" !in n
        return when {
            pareceTarjeta -> "credit"
            Regex("\\b(efectivo|cash)\\b").containsMatchIn(n) -> "cash"
            else -> "savings"
        }
    }

    /**
     * Cuánto saldo inicial necesita esta cuenta para que, con las
     * transacciones del backup sumadas, dé el saldo que muestra la app a
     * diario.
     *
     *  - Si el archivo declara un saldo actual, el saldo inicial es ese
     *    declarado (en negativo para tarjetas) menos la suma de los
     *    movimientos.
     *  - Si el archivo declara un saldo inicial, se usa tal cual.
     *  - Cuenta que ya existe en la app: el faltante para cuadrar es la
     *    suma de lo importado **anterior** a la fecha de creación de la
     *    cuenta, descontada de su saldo inicial.
     *
     * Devuelve null cuando no hay nada que ajustar.
     */
    fun saldoInicial(
        cuenta: Account,
        delArchivo: CuentaDelArchivo?,
        existiaAntes: Boolean,
        movimientos: List<Double>,
        importados: List<Pair<LocalDate, Double>>,
    ): Double? {
        // Credit on either the app account or the file row is enough to treat the balance as debt.
        val esCredito = cuenta.accountType == "credit" || delArchivo?.tipo == "credit"

        delArchivo?.saldoActual?.let { declarado ->
            // En una tarjeta el saldo declarado se toma siempre como deuda,
            // es decir en negativo.
            val actual = if (esCredito) -abs(declarado) else declarado
            // For a card declared at 500 with movements summing to -200, the result is -500 -
            // (-200) = -300.
            return actual - movimientos.sum()
        }

        // A declared current balance takes priority. This applies only when none was given.
        delArchivo?.saldoInicial?.let { return it }

        if (!existiaAntes) return null
        // Only the first 10 characters are parsed as an ISO date. If the date is missing or
        // unparsable, no adjustment is made.
        val creadaEl = cuenta.createdAt?.take(10)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
        val aporteAnterior = importados
            .filter { it.first.isBefore(creadaEl) }
            .fold(0.0) { acumulado, (_, neto) -> acumulado + neto }
        // With an initial balance of 1000 and earlier imports of 300, the result is 700. A zero
        // sum means nothing to adjust.
        return if (aporteAnterior == 0.0) null else cuenta.initialBalance - aporteAnterior
    }
}
