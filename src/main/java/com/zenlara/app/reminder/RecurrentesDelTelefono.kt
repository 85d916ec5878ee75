package com.zenlara.app.reminder

import android.content.Context
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.recurring.CobrosPorConfirmar
import java.time.LocalDate
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Copia en el teléfono de las recurrentes y de las llaves de los cobros ya cubiertos, para que la
 * alarma de la noche y el aviso de cobro sepan qué falta sin abrir la app.
 */
object RecurrentesDelTelefono {
    private val recurrentes = ListSerializer(RecurringExpense.serializer())
    private val llaves = SetSerializer(String.serializer())

    /** Guarda las recurrentes del usuario y las llaves ([CobrosPorConfirmar.llave]) ya cubiertas. */
    fun guardar(context: Context, userId: String, lista: List<RecurringExpense>, cubiertas: Set<String>) {
        SnapshotCache.write(context, userId, "recurrentes", recurrentes, lista)
        SnapshotCache.write(context, userId, "cobros_cubiertos", llaves, cubiertas)
    }

    /** Nombres de las recurrentes que se cobran [hoy] y aún no se anotaron ni descartaron. */
    fun deHoySinCobrar(context: Context, userId: String, hoy: LocalDate): List<String> {
        val lista = SnapshotCache.read(context, userId, "recurrentes", recurrentes) ?: return emptyList()
        val fuera = cubiertas(context, userId) + CobrosDescartados.todos(context)
        return CobrosPorConfirmar.deHoy(lista, hoy)
            .filter { CobrosPorConfirmar.llave(it.id ?: return@filter false, hoy) !in fuera }
            .map { it.name }
    }

    /** Anota en el teléfono que el cobro de [recurrenteId] en [fecha] ya quedó registrado. */
    fun marcarCobrado(context: Context, userId: String, recurrenteId: String, fecha: LocalDate) {
        SnapshotCache.write(context, userId, "cobros_cubiertos", llaves,
            cubiertas(context, userId) + CobrosPorConfirmar.llave(recurrenteId, fecha))
    }

    private fun cubiertas(context: Context, userId: String): Set<String> =
        SnapshotCache.read(context, userId, "cobros_cubiertos", llaves).orEmpty()
}
