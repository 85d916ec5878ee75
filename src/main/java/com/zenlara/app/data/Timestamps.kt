package com.zenlara.app.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Fechas con hora tal como viajan a y desde las columnas timestamptz (ISO-8601). */
object Timestamps {
    /** `2024-05-01T17:00:00Z`: el instante en UTC. */
    fun format(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant)

    /** Lee `2024-05-01T17:00:00.123+00:00`, `...Z` o con espacio en vez de `T`. */
    fun parse(value: String): Instant = OffsetDateTime.parse(value.trim().replace(' ', 'T')).toInstant()
}
