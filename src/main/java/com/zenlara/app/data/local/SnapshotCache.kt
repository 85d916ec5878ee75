package com.zenlara.app.data.local

import android.content.Context
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Última copia de cada lista que muestra una pantalla, por usuario y clave, para pintar algo
 * antes de que llegue la red. Un archivo JSON por clave.
 */
object SnapshotCache {
    private val json = Json { ignoreUnknownKeys = true }

    private fun dir(context: Context, userId: String?): File =
        File(context.filesDir, "snapshots").let { if (userId == null) it else File(it, userId) }

    /** null si no hay copia guardada. */
    fun <T> read(context: Context, userId: String, key: String, serializer: KSerializer<T>): T? {
        val file = File(dir(context, userId), "$key.json")
        if (!file.exists()) return null
        return json.decodeFromString(serializer, file.readText())
    }

    fun <T> write(context: Context, userId: String, key: String, serializer: KSerializer<T>, value: T) {
        val file = File(dir(context, userId), "$key.json")
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(serializer, value))
    }

    /** Borra las copias del usuario; con null, las de todos. */
    fun clear(context: Context, userId: String?) {
        dir(context, userId).deleteRecursively()
    }
}
