package com.zenlara.app.importing

import com.zenlara.app.categories.RutaDeCategoria
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.notifications.parser.TransactionType
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * Interpreta las filas crudas de un CSV ([RawImportRow]) y las cruza con las categorías, cuentas y
 * gastos que ya existen, marcando faltantes y duplicados. Trabaja con `LocalDate` de negocio, no
 * con instantes de UTC.
 *
 * La detección de duplicados usa la MISMA clave de negocio en CSV y en BD (tipo, monto, día y
 * comercio). En las transferencias el comercio se reemplaza por una señal fija.
 */
object ImportRowResolver {

    /**
     * Clave de duplicado de un movimiento ya guardado; las transferencias usan la señal fija. Una
     * fila importada guarda la descripción del archivo sin comercio, y esa descripción es su clave.
     */
    internal fun claveDeDuplicado(e: Expense): String =
        clave(
            e.type, e.amount, Timestamps.parse(e.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate(),
            if (e.source == "transfer") TRANSFERENCIA else e.merchant ?: e.description,
        )

    fun resolve(
        rawRows: List<RawImportRow>,
        categories: List<Category>,
        accounts: List<Account>,
        existingExpenses: List<Expense>,
    ): List<ResolvedImportRow> {
        // Multiconjunto de firmas ya existentes en la BD: compensa por ocurrencia para no marcar
        // como duplicadas dos filas legítimas e iguales dentro del mismo archivo.
        val existentes: MutableMap<String, Int> =
            existingExpenses.groupingBy { claveDeDuplicado(it) }.eachCount().toMutableMap()
        // Pairing runs after every row is resolved because it needs to compare rows across the
        // whole file.
        return emparejarTransferencias(rawRows.map { resolveRow(it, categories, accounts, existentes) })
    }

    /** Clave de duplicado: tipo, monto en centavos, día y descripción normalizada. */
    private fun clave(type: String, monto: Double, dia: LocalDate, descripcion: String?): String =
        "$type|${Math.round(monto * 100)}|$dia|${descripcion?.trim()?.lowercase(Locale.ROOT).orEmpty()}"

    /** Categorías interpretadas como movimiento entre cuentas. */
    private val CATEGORIAS_DE_TRANSFERENCIA = setOf("transfer, withdraw", "transfer", "transferencia", "transferencias")

    /** Señal de comercio para las transferencias espejo en la detección de duplicados. */
    private const val TRANSFERENCIA = "<transferencia>"

    /**
     * Matching ignores surrounding spaces and letter case, so " Transferencia " counts.
     */
    fun esCategoriaDeTransferencia(texto: String): Boolean =
        texto.trim().lowercase(Locale.ROOT) in CATEGORIAS_DE_TRANSFERENCIA

    /**
     * Empareja las filas que son la misma transferencia escrita dos veces: el gasto en la cuenta
     * origen y el ingreso en la cuenta destino, mismo monto y a lo sumo dos días de diferencia.
     *
     * Si un gasto tiene varios candidatos se elige el ingreso más cercano en días. Las filas de
     * transferencia emparejadas o no quedan sin categoría pendiente.
     */
    private fun emparejarTransferencias(filas: List<ResolvedImportRow>): List<ResolvedImportRow> {
        val candidatas = filas.indices.filter { i ->
            val f = filas[i]
            // Rows with an error or no account are never paired, since amount and date would be
            // null or the accounts could not be told apart.
            f.error == null && f.accountName.isNotBlank() && esCategoriaDeTransferencia(f.categoryName)
        }
        val ingresos = candidatas.filter { filas[it].type == TransactionType.INCOME }.toMutableList()
        val emparejadoCon = mutableMapOf<Int, Int>() // gasto -> su par de ingreso (y viceversa)

        // Expenses are matched in file order, so an earlier expense takes the closest income
        // before later expenses are considered.
        for (gasto in candidatas.filter { filas[it].type == TransactionType.EXPENSE }) {
            val f = filas[gasto]
            val pares = ingresos.filter { ing ->
                val i = filas[ing]
                // Mismo monto, otra cuenta y a lo sumo dos días de diferencia.
                abs(i.amount!! - f.amount!!) < 0.005 &&
                    !i.accountName.equals(f.accountName, ignoreCase = true) &&
                    abs(ChronoUnit.DAYS.between(f.date, i.date)) <= 2
            }
            // Entre varios candidatos gana el más cercano en días (el primero si empatan).
            val par = pares.minByOrNull { abs(ChronoUnit.DAYS.between(f.date, filas[it].date)) }
            if (par != null) {
                // Removing the chosen income keeps it from pairing with a later expense, so every
                // income belongs to at most one transfer.
                ingresos.remove(par)
                emparejadoCon[gasto] = par
                emparejadoCon[par] = gasto
            }
        }
        return filas.mapIndexed { indice, fila ->
            when {
                // Paired rows are checked first so they receive the transferenciaCon index; unpaired
                // transfer rows still lose their pending and ambiguous flags.
                indice in emparejadoCon ->
                    fila.copy(transferenciaCon = emparejadoCon[indice], needsCategory = false, categoryAmbiguous = false)
                indice in candidatas -> fila.copy(needsCategory = false, categoryAmbiguous = false)
                else -> fila
            }
        }
    }

    private fun parseDate(s: String): LocalDate? {
        val t = s.trim()
        if (t.isEmpty()) return null
        runCatching { return LocalDate.parse(t) } // ISO yyyy-MM-dd
        // An input with a time part is reduced to the local day in the device's zone, the same
        // conversion claveDeDuplicado applies to stored movements.
        runCatching { return Timestamps.parse(t).atZone(ZoneId.systemDefault()).toLocalDate() } // por si trae instante
        // STRICT resolution with "uuuu" rejects impossible dates like 31/2/2024 instead of
        // clamping them to the month end.
        val patrones = listOf("d/M/uuuu", "d-M-uuuu", "uuuu-M-d", "uuuu/M/d", "uuuuMMdd")
        for (p in patrones) {
            runCatching {
                return LocalDate.parse(t, DateTimeFormatter.ofPattern(p).withResolverStyle(ResolverStyle.STRICT))
            }
        }
        return null
    }

    /**
     * Interpreta el monto tolerando las convenciones regionales más comunes. Los montos negativos se
     * aceptan: el signo se ignora y el tipo lo decide la columna de tipo.
     */
    internal fun parseAmount(s: String): Double? {
        // The minus sign is stripped both before and after removing symbols and spaces, so "-$ 20"
        // and "$ -20" both become "20".
        var t = s.trim()
            .removePrefix("-")
            .replace("B/.", "")
            .replace("$", "")
            .replace(" ", "")
            .removePrefix("-")
        if (t.isEmpty()) return null
        val ultimaComa = t.lastIndexOf(',')
        val ultimoPunto = t.lastIndexOf('.')
        t = when {
            // Ambos separadores: gana el último, y ese es el decimal.
            ultimaComa != -1 && ultimoPunto != -1 ->
                if (ultimaComa > ultimoPunto) t.replace(".", "").replace(",", ".")
                else t.replace(",", "")
            // Varios puntos y ninguna coma = punto de miles: "1.500.000".
            ultimoPunto != -1 && t.count { it == '.' } > 1 -> t.replace(".", "")
            // Una sola coma = decimal ("10,50"); si lo que sigue no parece decimal, es miles.
            ultimaComa != -1 -> {
                // Digits after the single comma decide its role: "10,50" has 2 and becomes 10.50,
                // while "1,500" has 3 and becomes 1500.
                val decimales = t.length - ultimaComa - 1
                if (decimales in 1..2) t.replace(",", ".") else t.replace(",", "")
            }
            else -> t
        }
        // Only plain digits with an optional fractional part are accepted, so leftover letters,
        // currency symbols other than "$" and "B/.", or a second sign make the amount invalid
        // instead of being half-parsed.
        if (!t.matches(Regex("""\d+(\.\d+)?|\.\d+"""))) return null
        return t.toDoubleOrNull()
    }

    private fun resolveRow(
        raw: RawImportRow,
        categories: List<Category>,
        accounts: List<Account>,
        yaExisten: MutableMap<String, Int>,
    ): ResolvedImportRow {
        val categoriaNombre = raw.categoria.trim()
        val cuentaNombre = raw.cuenta.trim()
        val descripcion = raw.descripcion.trim().ifEmpty { null }

        val fecha = parseDate(raw.fecha)
        val tipo = when (raw.tipo.trim().lowercase(Locale.ROOT)) {
            "income", "ingreso" -> TransactionType.INCOME
            "expense", "gasto" -> TransactionType.EXPENSE
            else -> null
        }
        val monto = parseAmount(raw.monto)

        val error = when {
            fecha == null -> "fecha inválida"
            tipo == null -> "tipo inválido (debe ser \"Gasto\" o \"Ingreso\")"
            monto == null -> "monto inválido"
            monto <= 0 -> "el monto debe ser mayor que cero"
            else -> null
        }

        // Only a single match supplies an id; an ambiguous or missing match leaves categoriaId
        // null.
        val coincidencia = RutaDeCategoria.emparejar(categoriaNombre, categories)
        val unaCoincidencia = (coincidencia as? RutaDeCategoria.Coincidencia.Una)?.categoria
        // Hay más de una categoría posible: no se adivina.
        val ambigua = coincidencia is RutaDeCategoria.Coincidencia.Varias
        val cuenta = cuentaNombre.takeIf { it.isNotEmpty() }
            ?.let { nombre -> accounts.firstOrNull { it.name.equals(nombre, ignoreCase = true) } }

        // Pendiente = se indicó una categoría y, o no existe, o el nombre cae en más de una: en
        // ambos casos el usuario debe mapearla a una concreta antes de importar.
        val categoriaPendiente = error == null && categoriaNombre.isNotEmpty() && (unaCoincidencia == null || ambigua)
        // A blank account is never pending either; only a named account that matches no existing
        // account, ignoring case, needs mapping.
        val cuentaPendiente = error == null && cuentaNombre.isNotEmpty() && cuenta == null

        // The error check alone covers the null cases; the explicit null tests let the compiler
        // smart-cast fecha, tipo and monto.
        val duplicada = if (error != null || fecha == null || tipo == null || monto == null) false else {
            val clave = clave(
                if (tipo == TransactionType.INCOME) "income" else "expense", monto, fecha,
                if (esCategoriaDeTransferencia(categoriaNombre)) TRANSFERENCIA else descripcion,
            )
            // Each matching row consumes one stored occurrence: with one
            // "expense|1050|2024-03-01|cafe" in the database, the first identical CSV row is a
            // duplicate and the second is importable.
            val restantes = yaExisten[clave] ?: 0
            if (restantes > 0) yaExisten[clave] = restantes - 1
            restantes > 0
        }

        return ResolvedImportRow(
            rowNumber = raw.rowNumber,
            date = fecha,
            type = tipo,
            amount = monto,
            categoryName = categoriaNombre,
            categoryId = unaCoincidencia?.id, // en una ambigua quien mapea es el usuario
            accountName = cuentaNombre,
            accountId = cuenta?.id,
            description = descripcion,
            error = error,
            needsCategory = categoriaPendiente,
            needsAccount = cuentaPendiente,
            isDuplicate = duplicada,
            included = error == null && !duplicada,
            categoryAmbiguous = categoriaPendiente && ambigua,
        )
    }
}
