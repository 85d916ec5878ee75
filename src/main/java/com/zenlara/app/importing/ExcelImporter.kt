package com.zenlara.app.importing

import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException

object ExcelImporter {

    /**
     * Alias de encabezado (en minúsculas). Una columna del archivo se mapea a un campo cuando su
     * encabezado limpio (sin espacios alrededor, en minúsculas) es igual a alguno de sus alias.
     * Cualquier columna que no coincida se ignora y no rompe nada.
     */
    private val COLUMN_ALIASES = mapOf(
        "fecha" to listOf("fecha"),
        "tipo" to listOf("tipo"),
        "monto" to listOf("monto"),
        "categoria" to listOf("categoría", "categoria"),
        "cuenta" to listOf("cuenta"),
        "descripcion" to listOf("descripción", "descripcion", "comercio"),
    )

    /** Los campos sin los cuales no se puede importar ni un movimiento. */
    private val REQUIRED_FIELDS = listOf("fecha", "tipo", "monto", "categoria")

    /** Los movimientos del archivo más las cuentas leídas de la hoja `Cuentas`. */
    data class Archivo(
        val movimientos: List<RawImportRow>,
        val cuentas: List<CuentaDelArchivo>,
    )

    /**
     * Parsea el .xlsx completo: la hoja de movimientos y, si existe, la hoja `Cuentas`.
     *
     * Lanza [MissingColumnsException] si la hoja de movimientos tiene filas pero le faltan
     * columnas obligatorias.
     */
    @Throws(
        MissingColumnsException::class,
        IOException::class,
        ParserConfigurationException::class,
        SAXException::class,
    )
    fun readAll(inputStream: InputStream): Archivo {
        val hojas = XlsxReader.readSheets(inputStream)
        // Si no hay una hoja llamada "Movimientos", se usa la primera hoja del archivo.
        val rows = hoja(hojas, "Movimientos") ?: hojas.values.firstOrNull() ?: emptyList()
        // A sheet with no rows at all yields no movements and skips the header check, so
        // MissingColumnsException is thrown only when at least a header row exists.
        val movimientos = if (rows.isEmpty()) emptyList() else leerMovimientos(rows)
        // A missing "Cuentas" sheet gives an empty list instead of an error.
        val cuentas = hoja(hojas, "Cuentas")?.let { CuentasDelArchivo.leer(it) } ?: emptyList()
        return Archivo(movimientos, cuentas)
    }

    /** La hoja cuyo nombre coincide (sin importar mayúsculas ni espacios), o null si no hay. */
    private fun hoja(
        hojas: Map<String, List<List<String>>>,
        nombre: String,
    ): List<List<String>>? =
        hojas.entries.firstOrNull { (titulo, _) -> titulo.trim().equals(nombre, ignoreCase = true) }?.value

    /**
     * Parsea un .xlsx con una fila de encabezados y devuelve una lista de filas crudas.
     * Mapea los encabezados usando el nombre de las columnas (case-insensitive).
     *
     * Lanza [MissingColumnsException] si faltan columnas obligatorias en el header.
     */
    @Throws(
        MissingColumnsException::class,
        IOException::class,
        ParserConfigurationException::class,
        SAXException::class,
    )
    fun read(inputStream: InputStream): List<RawImportRow> {
        val allRows = XlsxReader.read(inputStream)
        if (allRows.isEmpty()) return emptyList()
        return leerMovimientos(allRows)
    }

    /**
     * Interpreta la primera fila como encabezados y el resto como movimientos.
     * Falla si faltan campos obligatorios.
     */
    @Throws(MissingColumnsException::class)
    internal fun leerMovimientos(allRows: List<List<String>>): List<RawImportRow> {
        // Callers must pass a non-empty list. Both readAll and read check for emptiness before
        // calling.
        val headers = allRows[0]

        // Mapear cada nombre de campo canónico a su índice de columna. Se recorre cada columna del
        // archivo y se la asigna a los campos cuyos alias incluyen su encabezado; si varias
        // columnas coinciden con un campo, gana la primera. Las columnas desconocidas quedan
        // afuera en silencio.
        val idx = mutableMapOf<String, Int>()
        for ((i, raw) in headers.withIndex()) {
            // Only surrounding spaces and case are normalised, so "Categoria" matches but
            // "categoria (ARS)" does not.
            val h = raw.trim().lowercase()
            for ((campo, aliases) in COLUMN_ALIASES) {
                // The campo !in idx check keeps the first matching column. A later column with the
                // same alias never overrides it.
                if (campo !in idx && h in aliases) {
                    idx[campo] = i
                }
            }
        }

        // Missing fields are listed in REQUIRED_FIELDS order, so the error message is the same for
        // a given file.
        val missing = REQUIRED_FIELDS.filter { !idx.containsKey(it) }
        if (missing.isNotEmpty()) throw MissingColumnsException(missing)

        return allRows.drop(1).mapIndexedNotNull { i, row ->
            val raw = RawImportRow(
                rowNumber = i + 2, // 1-based, fila 1 = headers
                fecha = fechaCell(idx, row),
                tipo = cell(idx, row, "tipo"),
                monto = cell(idx, row, "monto"),
                categoria = cell(idx, row, "categoria"),
                cuenta = cell(idx, row, "cuenta"),
                descripcion = cell(idx, row, "descripcion"),
            )
            // Saltar filas completamente vacías
            if (raw.fecha.isBlank() && raw.tipo.isBlank() && raw.monto.isBlank() &&
                raw.categoria.isBlank() && raw.cuenta.isBlank() && raw.descripcion.isBlank()
            ) null else raw
        }
    }

    /** Valor de un campo por su índice de columna, o "" si la columna no vino en este archivo. */
    private fun cell(idx: Map<String, Int>, row: List<String>, campo: String): String =
        idx[campo]?.let { row.getOrNull(it)?.trim() } ?: ""

    /**
     * Fecha como texto. Normaliza los dos formatos posibles: texto tal cual, o serial de Excel
     * (días desde el 1899‑12‑30), que se convierte a texto ISO.
     */
    private fun fechaCell(idx: Map<String, Int>, row: List<String>): String {
        val texto = cell(idx, row, "fecha")
        val serie = texto.toDoubleOrNull() ?: return texto
        // Un serial fuera de rango no se toma como fecha: se devuelve crudo.
        if (serie < 36526 || serie > 73051) return texto // 2000-01-01..2100-01-01
        // toLong drops any fraction, so a serial carrying a time of day, such as 45292.75, becomes
        // day 45292 and the time is lost.
        return SERIE_CERO.plusDays(serie.toLong()).toString()
    }

    /**
     * Día 0 del calendario serial de Excel (sistema 1900), corrido un día para compensar el
     * 29 de febrero de 1900 que Excel cuenta aunque no existió.
     */
    private val SERIE_CERO: LocalDate = LocalDate.of(1899, 12, 30)

    /**
     * The message names the canonical field keys, such as "categoria", not the aliases found in
     * the file.
     */
    class MissingColumnsException(val missing: List<String>) :
        Exception("Faltan columnas en el archivo: ${missing.joinToString(", ")}")
}
