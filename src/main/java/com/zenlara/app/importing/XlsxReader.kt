package com.zenlara.app.importing

import java.io.ByteArrayInputStream
import java.util.zip.ZipFile
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Lee hojas de cálculo .xlsx sin dependencias externas.
 *
 * Un .xlsx es un ZIP con XML. Para el caso de importación solo necesitamos los valores de texto,
 * que vienen de cadenas compartidas (xl/sharedStrings.xml) que las celdas referencian
 * por índice, o directamente como texto en línea. Se parsea con el SAXParser del JDK.
 *
 * Devuelve las filas como listas de celdas (String). Lo que sea no-texto (fórmulas, números) se
 * devuelve tal como aparece en el valor de la celda.
 *
 * Las celdas se recolocan por su referencia y las columnas vacías intermedias se rellenan con ""
 * para mantener el alineamiento de columnas.
 */
object XlsxReader {

    /** Número de columnas de una hoja .xlsx (A..XFD). */
    private const val MAX_COLUMNAS = 16384

    /** Lee la primera hoja. */
    fun read(input: java.io.InputStream): List<List<String>> {
        // ZipFile needs a file it can seek in, so the stream is copied to disk first. The finally
        // block deletes the copy even when parsing throws.
        val tmp = java.io.File.createTempFile("moneylog-import", ".xlsx")
        try {
            tmp.outputStream().use { out -> input.copyTo(out) }
            return leerTodas(tmp).values.firstOrNull() ?: leerDe(tmp)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Lee TODAS las hojas. Devuelve (nombreHoja to filas). El nombre se resuelve parseando
     * xl/workbook.xml y la ruta de cada hoja con xl/_rels/workbook.xml.rels.
     */
    fun readSheets(input: java.io.InputStream): Map<String, List<List<String>>> {
        // The input is copied to a temp file for the same reason as in read, and the file is
        // deleted on every exit path.
        val tmp = java.io.File.createTempFile("moneylog-import", ".xlsx")
        try {
            tmp.outputStream().use { out -> input.copyTo(out) }
            return leerTodas(tmp)
        } finally {
            tmp.delete()
        }
    }

    private fun leerTodas(archivo: java.io.File): Map<String, List<List<String>>> {
        ZipFile(archivo).use { zip ->
            val workbookBytes = zip.entryBytes("xl/workbook.xml") ?: return emptyMap()
            val relsBytes = zip.entryBytes("xl/_rels/workbook.xml.rels") ?: return emptyMap()

            // nombre → rId
            val hojas = mutableListOf<Pair<String, String>>()
            parsear(workbookBytes, object : DefaultHandler() {
                override fun startElement(uri: String?, local: String?, qName: String, attrs: Attributes?) {
                    if (qName == "sheet") {
                        val nombre = attrs?.getValue("name") ?: return
                        val rId = attrs.getValue("r:id") ?: return
                        hojas.add(nombre to rId)
                    }
                }
            })

            // rId → archivo (Id → Target)
            val relaciones = mutableMapOf<String, String>()
            parsear(relsBytes, object : DefaultHandler() {
                override fun startElement(uri: String?, local: String?, qName: String, attrs: Attributes?) {
                    if (qName == "Relationship") {
                        val id = attrs?.getValue("Id") ?: return
                        val target = attrs.getValue("Target") ?: return
                        // A Target starting with "/" is taken from the ZIP root. Any other Target
                        // is relative to xl/, so "worksheets/sheet1.xml" becomes
                        // "xl/worksheets/sheet1.xml".
                        relaciones[id] = if (target.startsWith("/")) target.drop(1) else "xl/$target"
                    }
                }
            })

            val compartidas = zip.entryBytes("xl/sharedStrings.xml")?.let { leerCompartidas(it) } ?: emptyList()
            val resultado = mutableMapOf<String, List<List<String>>>()
            // The result keeps workbook order because mutableMapOf preserves insertion order. If
            // two sheets share a name, the later one replaces the earlier.
            for ((nombre, rId) in hojas) {
                // A sheet whose rId has no relationship, or whose target entry is missing, is
                // skipped silently.
                val rutaHoja = relaciones[rId] ?: continue
                val bytes = zip.entryBytes(rutaHoja) ?: continue
                resultado[nombre] = leerHoja(bytes, compartidas)
            }
            return resultado
        }
    }

    private fun ZipFile.entryBytes(name: String): ByteArray? {
        val e = getEntry(name) ?: return null
        return getInputStream(e).use { it.readBytes() }
    }

    private fun leerDe(archivo: java.io.File): List<List<String>> {
        ZipFile(archivo).use { zip ->
            val compartidasBytes = zip.getEntry("xl/sharedStrings.xml")
                ?.let { zip.getInputStream(it).use { stream -> stream.readBytes() } }

            // This compares names as strings, so "sheet10.xml" sorts before "sheet2.xml".
            val primeraHoja = zip.entries().asSequence()
                .filter { it.name.startsWith("xl/worksheets/sheet") && it.name.endsWith(".xml") }
                .minByOrNull { it.name }
                ?: return emptyList()

            val hojaBytes = zip.getInputStream(primeraHoja).use { it.readBytes() }
            val compartidas = compartidasBytes?.let { leerCompartidas(it) } ?: emptyList()
            return leerHoja(hojaBytes, compartidas)
        }
    }

    private fun parsear(bytes: ByteArray, handler: DefaultHandler) {
        // Hardening contra XXE/Billion Laughs: se bloquea cualquier declaración DTD.
        // Si el feature no está disponible se sigue igualmente.
        val factory = SAXParserFactory.newInstance().apply {
            // Any failure to set the feature is swallowed, and parsing then continues without it.
            try { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Throwable) {}
        }
        // Without namespaces, handlers match raw qNames such as "r:id". An element written with a
        // different prefix would not match.
        factory.isNamespaceAware = false
        val parser = factory.newSAXParser()
        parser.parse(ByteArrayInputStream(bytes), handler)
    }

    private fun leerCompartidas(bytes: ByteArray): List<String> {
        val textos = mutableListOf<String>()
        val actual = StringBuilder()
        var dentroDeSi = false
        var dentroDeT = false
        parsear(bytes, object : DefaultHandler() {
            override fun startElement(uri: String?, local: String?, qName: String, attrs: Attributes?) {
                when (qName) {
                    "si" -> {
                        dentroDeSi = true
                        // The buffer is cleared per <si>, so every shared string starts empty.
                        actual.setLength(0)
                    }
                    "t" -> dentroDeT = true
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                // All <t> runs inside one <si> are joined, so rich-text pieces become one string.
                if (dentroDeSi && dentroDeT) actual.appendRange(ch, start, start + length)
            }

            override fun endElement(uri: String?, local: String?, qName: String) {
                when (qName) {
                    "t" -> dentroDeT = false
                    "si" -> {
                        textos.add(actual.toString())
                        dentroDeSi = false
                    }
                }
            }
        })
        return textos
    }

    private fun leerHoja(bytes: ByteArray, compartidas: List<String>): List<List<String>> {
        val filas = mutableListOf<List<String>>()
        var celdas = mutableMapOf<Int, String>()
        var columna = 0
        var tipo: String? = null
        val valor = StringBuilder()
        var capturando = false

        parsear(bytes, object : DefaultHandler() {
            override fun startElement(uri: String?, local: String?, qName: String, attrs: Attributes?) {
                when (qName) {
                    "row" -> {
                        celdas = mutableMapOf()
                        columna = -1
                    }
                    "c" -> {
                        // A missing "r" gives the column after the previous cell.
                        columna = attrs?.getValue("r")?.let { columnaDe(it) } ?: (columna + 1)
                        tipo = attrs?.getValue("t")
                        // The buffer is reset per cell. Text from both <t> and <v> is appended,
                        // which covers inline strings.
                        valor.setLength(0)
                    }
                    "t", "v" -> capturando = true
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                if (capturando) valor.appendRange(ch, start, start + length)
            }

            override fun endElement(uri: String?, local: String?, qName: String) {
                when (qName) {
                    "t", "v" -> capturando = false
                    "c" -> {
                        val crudo = valor.toString()
                        val resolucion = if (tipo == "s") {
                            // For shared strings, an index that is not a number or is out of range
                            // yields "", so the cell is dropped.
                            crudo.trim().toIntOrNull()?.let { compartidas.getOrNull(it) } ?: ""
                        } else crudo
                        // Empty values are never stored. A column capped at MAX_COLUMNAS fails
                        // this check, so each row holds at most 16384 entries.
                        if (resolucion.isNotEmpty() && columna < MAX_COLUMNAS) celdas[columna] = resolucion
                        // Las celdas vacías sin valor no se ponen en el mapa → el relleno con "" las
                        // mantiene en posición sin añadir texto.
                    }
                    "row" -> {
                        // A row with no stored cells gives max = -1, and it is still added as an
                        // empty list.
                        val max = celdas.keys.maxOrNull() ?: -1
                        // Rellena huecos con "" para alinear columnas.
                        val linea = (0..max).map { celdas[it] ?: "" }
                        filas.add(linea)
                    }
                }
            }
        })

        return filas
    }

    /** "B7" → 1 (índice 0-based de columna). Tolera columnas de más de una letra (AA=26). */
    internal fun columnaDe(ref: String?): Int {
        // A null or empty reference maps to column 0.
        if (ref.isNullOrEmpty()) return 0
        var col = 0
        for (c in ref) {
            // Reading stops at the first digit, for example "AA12" reads only "AA".
            if (!c.isLetter()) break
            // Base-26 with A=1, for example "AA" = 1*26 + 1 = 27, which minus 1 gives index 26.
            col = col * 26 + (c.uppercaseChar() - 'A' + 1)
            // Capping here keeps long letter runs from overflowing Int. The returned MAX_COLUMNAS
            // is out of range and makes the caller drop the cell.
            if (col > MAX_COLUMNAS) return MAX_COLUMNAS
        }
        // This converts the 1-based value to 0-based. A reference with no leading letter gives col
        // 0 and is clamped to 0.
        return (col - 1).coerceAtLeast(0)
    }
}
