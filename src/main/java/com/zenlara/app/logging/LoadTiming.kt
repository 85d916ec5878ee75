package com.zenlara.app.logging

import android.util.Log

/** Mide cuánto tarda cada carga de una pantalla y lo deja en el log. */
object LoadTiming {
    /** Tiempo de una carga (por ejemplo "getExpenses"). */
    inline fun <T> measure(label: String, block: () -> T): T {
        val inicio = System.nanoTime()
        try {
            return block()
        } finally {
            Log.d("LoadTiming", "$label: ${(System.nanoTime() - inicio) / 1_000_000} ms")
        }
    }

    /** Tiempo total hasta mostrar una pantalla (por ejemplo "Inicio"). */
    inline fun <T> report(screen: String, block: () -> T): T = measure("pantalla $screen", block)
}
