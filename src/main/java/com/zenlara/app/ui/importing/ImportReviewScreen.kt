/*
 * Builds the review step of a file import from the resolved rows. On every recomposition it works
 * out a summary: the movement count, the date range, the expense and income totals, and how many
 * rows are left out. It then lists the balances the file's accounts end up with, the categories
 * and accounts that will be created, the detected transfer pairs and the uncategorized rows. Below
 * come the confirm and cancel buttons, then up to 50 rows that carry an error, a possible
 * duplicate or an ambiguous category. The only local state is whether a menu or dialog is open.
 * Every edit goes back to the caller through a callback, and the screen redraws from the rows it
 * is passed next.
 */
package com.zenlara.app.ui.importing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlara.app.categories.RutaDeCategoria
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.importing.CuentaDelArchivo
import com.zenlara.app.importing.CuentasDelArchivo
import com.zenlara.app.importing.ResolvedImportRow
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogCardColors
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import com.zenlara.app.ui.theme.fredokaTitle
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import com.zenlara.app.ui.theme.moneyLogPrimaryLight

import java.util.Locale

import kotlin.math.abs

/**
 * Takes rows as the full list from the file, in file order. Row indexes passed to onRowChange and
 * stored in transferenciaCon are positions in this list, not in the filtered lists built below.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ImportReviewScreen(
    userId: String,
    rows: List<ResolvedImportRow>,
    categories: List<Category>,
    /** para crear una categoría nueva sin salir del import. */
    onCategoriaCreada: (Category) -> Unit,
    accounts: List<Account>,
    saving: Boolean,
    /** avance real del guardado (hecho/total). */
    avance: Pair<Int, Int> = Pair(0, 0),
    /** cuenta nueva -> tipo elegido. Vacío = usar el tipo sugerido. */
    tiposNuevas: Map<String, String> = emptyMap(),
    onTipoNueva: (nombre: String, tipo: String) -> Unit = { _, _ -> },
    onRowChange: (index: Int, row: ResolvedImportRow) -> Unit,
    /** asigna una cuenta del archivo a una cuenta que ya existe. */
    onAsignarCuenta: (nombre: String, cuenta: Account) -> Unit,
    /** madres (en minúsculas) marcadas como que no son empresa. */
    noSonEmpresa: Set<String>,
    onEsEmpresa: (madre: String, esEmpresa: Boolean) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    /** saldos con que las cuentas del archivo aterrizan. */
    cuentasDelArchivo: List<CuentaDelArchivo> = emptyList(),
) {
    // Only included rows feed the summary counts. Excluded rows still show up in the review list
    // further down, so an excluded duplicate keeps its checkbox and can be switched back on.
    val incluidas = rows.filter { it.included }

    // Lo que el usuario va a revisar, agrupado: primero el resumen,
    // después las filas con aviso.
    val conCategoriaPendiente = incluidas.filter { it.needsCategory && !it.categoryAmbiguous }
    // Names that differ only in letter case are shown once, keeping the first spelling found.
    val nombresCategorias = conCategoriaPendiente.map { it.categoryName }
        .distinctBy { it.lowercase(Locale.ROOT) }
    // Las rutas con madre se agrupan por madre; las demás van sueltas.
    val (conMadre, sueltas) = nombresCategorias.partition {
        // A name whose path yields a parent (the first half of partirRuta is not null) goes to the
        // grouped list; every other name is shown on its own.
        RutaDeCategoria.partirRuta(it).first != null
    }
    // The not-null assertion holds because the partition above kept only names with a parent.
    // Child names are not deduplicated beyond the case-insensitive pass on the full path.
    val porMadre = conMadre.groupBy(
        keySelector = { RutaDeCategoria.partirRuta(it).first!! },
        valueTransform = { RutaDeCategoria.partirRuta(it).second },
    )
    // Account names the import would have to create, from included rows only, deduplicated
    // ignoring case.
    val cuentasNuevas = incluidas.filter { it.needsAccount }
        .map { it.accountName }.distinctBy { it.lowercase(Locale.ROOT) }
    // Las transferencias confirmadas no son gasto ni ingreso: son parejas de
    // movimientos que mueven plata entre tus cuentas, así que se cuentan aparte.
    val salidasDeTransferencia = incluidas.filter {
        // An expense counts as the outgoing half of a transfer only when its partner index points
        // at a row that is also included. If the partner is excluded, the row is counted as an
        // ordinary expense.
        it.type == TransactionType.EXPENSE && it.transferenciaCon?.let { a -> rows[a].included } == true
    }
    // Counts rows that have no error, no category id, are not waiting for a new category and have
    // no transfer partner at all. A row whose partner exists but is excluded is therefore counted
    // neither here nor as a transfer.
    val sinCategoria = incluidas.count {
        it.error == null && it.categoryId == null && !it.needsCategory && it.transferenciaCon == null
    }

    // Las filas que en realidad piden algo (error, duplicado, categoría
    // ambigua) van dentro de una sección con contador; las OK no se listan.
    val filasConAviso = rows.withIndex()
        .filter { (_, r) -> r.error != null || r.isDuplicate || r.categoryAmbiguous }

    // The card holds the summary and all grouped sections. The confirm buttons and the per-row
    // warnings follow below it.
    Column(modifier = Modifier.padding(top = 12.dp)) {
        MoneyLogFormCard {
            // Removes both halves of each transfer pair from the movement count. For example, 10
            // included rows with 2 outgoing transfer legs give 10 - 4 = 6 movements.
            val nMovs = incluidas.size - salidasDeTransferencia.size * 2
            Text(
                text = when {
                    // This message appears only when nothing is included and every row is a
                    // duplicate. An empty file falls through to "0 movimientos".
                    incluidas.isEmpty() && rows.isNotEmpty() && rows.all { it.isDuplicate } ->
                        "Ya tienes todo esto"
                    nMovs == 1 -> "1 movimiento"
                    else -> "$nMovs movimientos"
                },
                color = moneyLogPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = fredokaTitle,
            )
            // Resumen del archivo en una línea: rango de fechas y cuántos
            // gastos e ingresos entran.
            val fechas = incluidas.mapNotNull { it.date }
            // The guard is needed because min() and max() throw on an empty list, which happens
            // when no included row has a date.
            if (fechas.isNotEmpty()) {
                // The outgoing legs are removed from expenses, and the same number is removed from
                // incomes as the paired incoming halves. For example, 7 expenses, 5 incomes and 2
                // legs show as 5 gastos and 3 ingresos.
                val gastos = incluidas.count { it.type == TransactionType.EXPENSE } - salidasDeTransferencia.size
                val ingresos = incluidas.count { it.type == TransactionType.INCOME } - salidasDeTransferencia.size
                Text(
                    text = "del ${fechas.min()} al ${fechas.max()} · " +
                        "$gastos ${if (gastos == 1) "gasto" else "gastos"} · " +
                        "$ingresos ${if (ingresos == 1) "ingreso" else "ingresos"}",
                    color = moneyLogPrimaryDeep,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Counts every excluded row, whether the user unchecked it or it was excluded when the
            // row was resolved.
            if (rows.size != incluidas.size) {
                val fuera = rows.size - incluidas.size
                Text(
                    text = if (fuera == 1) "1 fila del archivo queda fuera" else "$fuera filas del archivo quedan fuera",
                    color = Color.Red,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Los saldos con que cada cuenta del archivo queda hoy.
            if (cuentasDelArchivo.isNotEmpty()) {
                Seccion("Saldos de hoy (${cuentasDelArchivo.size})")
                Text(
                    text = "Cada cuenta va a quedar con este saldo. Yuto calcula con cuánto " +
                        "arrancó para que el historial no se cuente dos veces.",
                    color = moneyLogPrimaryDeep,
                    style = MaterialTheme.typography.bodySmall,
                )
                for (cuenta in cuentasDelArchivo) {
                    // Prefers the current balance and falls back to the starting balance. When
                    // both are null, the line says the file has no balance.
                    val saldo = cuenta.saldoActual ?: cuenta.saldoInicial
                    val linea = buildString {
                        append(cuenta.nombre)
                        append(": ")
                        if (saldo == null) append("sin saldo en el archivo")
                        else append(
                            if (cuenta.tipo == "credit") "debes $" + MoneyFormat.full(abs(saldo))
                            else "$" + MoneyFormat.full(saldo),
                        )
                    }
                    Text(
                        text = linea,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Las categorías que se van a crear.
            if (sueltas.isNotEmpty()) {
                // Categories without a parent are shown as plain pills with no controls.
                Seccion("Categorías nuevas (${sueltas.size})")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (nombre in sueltas) {
                        Pastilla(nombre)
                    }
                }
            }
            if (porMadre.isNotEmpty()) {
                Seccion("Con subcategorías (${porMadre.size})")
                for ((madre, hijas) in porMadre) {
                    // Only top-level categories (no parent id) are matched, ignoring case. When
                    // the parent already exists, no company switch is offered for it.
                    val madreExiste = categories.any {
                        it.parentCategoryId == null && it.name.equals(madre, ignoreCase = true)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = madre,
                            modifier = Modifier.weight(1f),
                            color = moneyLogPrimaryDeep,
                            fontWeight = FontWeight.Bold,
                        )
                        if (!madreExiste) {
                            Text(
                                "Es empresa",
                                color = moneyLogPrimaryDeep,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The switch is on by default and turns off only for parents listed in
                            // noSonEmpresa. The lookup lowercases with Locale.ROOT, so that set
                            // has to hold names in that form. The callback receives the parent
                            // name as displayed.
                            val esEmpresa = madre.lowercase(Locale.ROOT) !in noSonEmpresa
                            Switch(
                                checked = esEmpresa,
                                onCheckedChange = { marcado -> onEsEmpresa(madre, marcado) },
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (hija in hijas) {
                            Pastilla(hija)
                        }
                    }
                }
            }
            if (cuentasNuevas.isNotEmpty()) {
                Seccion("Cuentas que no existen (${cuentasNuevas.size})")
                Text(
                    text = "Si ya la tienes con otro nombre, elígela - si no, se crea nueva.",
                    color = moneyLogPrimaryDeep,
                    style = MaterialTheme.typography.bodySmall,
                )
                for (nombre in cuentasNuevas) {
                    // Cada cuenta nueva se puede asignar a una que ya existe
                    // o crear con el tipo elegido.
                    val expanded = remember(nombre) { mutableStateOf(false) }
                    Box(modifier = Modifier.padding(top = 6.dp)) {
                        // The type is chosen in this order: first the user's explicit pick in
                        // tiposNuevas, looked up by trimmed name; then the type of a file account
                        // with the same name, ignoring case; and last the guess from
                        // tipoPorNombre.
                        val tipoSugerido = tiposNuevas[nombre.trim()]
                            ?: cuentasDelArchivo.firstOrNull { it.nombre.equals(nombre.trim(), ignoreCase = true) }?.tipo
                            ?: CuentasDelArchivo.tipoPorNombre(nombre)
                        // mapOf keeps insertion order, so the menu always lists savings, credit
                        // and cash in that order.
                        val tipos = mapOf(
                            "savings" to "Ahorro",
                            "credit" to "Tarjeta",
                            "cash" to "Efectivo",
                        )
                        // Any type that is not one of the three keys is labelled "Ahorro".
                        val tipoTexto = tipos[tipoSugerido] ?: "Ahorro"
                        MoneyLogChipButton(
                            text = "$nombre  →  se crea nueva · $tipoTexto",
                            onClick = { expanded.value = true },
                        )
                        DropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false },
                        ) {
                            // Existing accounts are listed first, so the file account can be
                            // mapped onto one of them. The three type options follow, for creating
                            // a new account instead.
                            for (cuenta in accounts) {
                                DropdownMenuItem(
                                    text = { Text(cuenta.name) },
                                    onClick = {
                                        expanded.value = false
                                        onAsignarCuenta(nombre, cuenta)
                                    },
                                )
                            }
                            for ((tipoOpcion, etiqueta) in tipos) {
                                DropdownMenuItem(
                                    text = { Text(etiqueta, fontWeight = FontWeight.SemiBold) },
                                    onClick = {
                                        expanded.value = false
                                        onTipoNueva(nombre, tipoOpcion)
                                    },
                                )
                            }
                        }
                    }
                }
            }
            if (salidasDeTransferencia.isNotEmpty()) {
                Seccion("Transferencias entre cuentas (${salidasDeTransferencia.size})")
                Text(
                    text = "Plata que se movió entre tus cuentas. No cuenta como gasto ni ingreso: solo mueve el saldo de cada cuenta.",
                    color = moneyLogPrimaryDeep,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Groups the outgoing legs by the account name of their partner row, the
                // destination, and sorts by how often each destination occurs. The not-null
                // assertion holds because the filter above required a partner.
                val porCuentaDestino = salidasDeTransferencia
                    .groupingBy { rows[it.transferenciaCon!!].accountName }
                    .eachCount()
                    .entries
                    .sortedByDescending { it.value }
                // Only the five busiest destinations get their own line. With 7 destinations, two
                // lines' worth of counts fold into the summary text below.
                for ((cuentaDestino, veces) in porCuentaDestino.take(5)) {
                    Text(
                        text = "$veces · $cuentaDestino",
                        modifier = Modifier.padding(top = 4.dp),
                        color = moneyLogPrimaryDeep,
                        fontSize = 13.sp,
                    )
                }
                // Adds up the counts of every destination past the fifth, so the total number of
                // transfers stays visible.
                if (porCuentaDestino.size > 5) {
                    Text(
                        text = "y ${porCuentaDestino.drop(5).sumOf { it.value }} más entre otras cuentas",
                        modifier = Modifier.padding(top = 4.dp),
                        color = moneyLogPrimaryDeep,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (sinCategoria > 0) {
                Seccion("Sin categoría ($sinCategoria)")
                Text(
                    text = "Vienen sin categoría en el archivo, o son transferencias a las que no se les encontró la otra mitad. Se importan así y las clasificas después en 🔔 Sin clasificar.",
                    color = moneyLogPrimaryDeep,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // This count subtracts one row per pair, not two, so each transfer is counted once. With
        // 10 included rows and 2 outgoing legs the title reads 6 while the button reads 8.
        ConfirmarYCancelar(
            saving = saving,
            avance = avance,
            includedCount = incluidas.size - salidasDeTransferencia.size,
            onConfirm = onConfirm,
            onCancel = onCancel,
        )

        // The header counts every flagged row, even though the list below shows at most 50.
        if (filasConAviso.isNotEmpty()) {
            Seccion(
                if (filasConAviso.size == 1) "Revisa esta fila"
                else "Revisa estas ${filasConAviso.size} filas",
            )
            if (filasConAviso.size > 50) {
                Text("Aquí van las primeras 50.", style = MaterialTheme.typography.bodySmall)
            }
        }

        // The index comes from withIndex before filtering, so it is the row's position in the full
        // list, which is what onRowChange and the stripe color expect.
        for ((index, row) in filasConAviso.take(50)) {
            Column(modifier = Modifier.padding(top = 12.dp)) {
                // Rows with an error get no checkbox, so they cannot be included or excluded from
                // here.
                if (row.error != null) {
                    MoneyLogCard(stripeColor = Color.Red) {
                        Column {
                            Text(
                                text = "Fila ${row.rowNumber}: ${row.error}",
                                color = Color.Red,
                            )
                            Text(
                                text = "${row.categoryName.ifBlank { "(sin categoría)" }} · ${row.description ?: "(sin descripción)"}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                } else {
                    // The stripe color is chosen from the row's position in the full list.
                    val stripeColor = MoneyLogCardColors.stripeColorForIndex(index)
                    MoneyLogCard(
                        stripeColor = stripeColor,
                    ) {
                        // Sends a copy with the new included flag. The checkbox reflects the
                        // change only once the caller passes the updated rows back in.
                        Checkbox(
                            checked = row.included,
                            onCheckedChange = { checked ->
                                onRowChange(index, row.copy(included = checked))
                            },
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            // A missing amount is shown as 0.
                            Text(
                                text = "${row.date} · ${if (row.type == TransactionType.INCOME) "Ingreso" else "Gasto"} · $${MoneyFormat.full(row.amount ?: 0.0)}",
                            )
                            Text(
                                text = row.description ?: "(sin descripción)",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            if (row.isDuplicate) {
                                Text(
                                    text = "Posible duplicado de un gasto que ya existe",
                                    color = Color.Red,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    if (row.categoryAmbiguous) {
                        // Both flags are remembered by position within this row's block. The first
                        // opens the picker and the second opens the create dialog.
                        val expanded = remember { mutableStateOf(false) }
                        val creandoCategoria = remember { mutableStateOf(false) }
                        Box(modifier = Modifier.padding(start = 40.dp, top = 4.dp)) {
                            MoneyLogChipButton(
                                text = "Hay varias \"${row.categoryName}\" - elegir cuál",
                                onClick = { expanded.value = true },
                            )
                            DropdownMenu(
                                expanded = expanded.value,
                                onDismissRequest = { expanded.value = false },
                            ) {
                                // Every category is offered, not only those matching the ambiguous
                                // name. Picking one clears the ambiguous flag and sets the id but
                                // leaves needsCategory as it was. Without an error or duplicate,
                                // the row then drops out of this list on the next recomposition.
                                for (category in categories) {
                                    DropdownMenuItem(
                                        text = { CategoriaConMadre(category, categories) },
                                        onClick = {
                                            expanded.value = false
                                            onRowChange(
                                                index,
                                                row.copy(
                                                    categoryAmbiguous = false,
                                                    categoryId = category.id,
                                                ),
                                            )
                                        },
                                    )
                                }
                                // The separator above shows only when there are categories
                                // listed above it.
                                ItemCrearEnMenu(
                                    "+ Crear categoría",
                                    conSeparador = categories.isNotEmpty(),
                                    onClick = {
                                        expanded.value = false
                                        creandoCategoria.value = true
                                    },
                                )
                            }
                        }
                        // Creating a category passes it up through onCategoriaCreada before
                        // updating the row. This path also clears needsCategory, unlike picking an
                        // existing category.
                        if (creandoCategoria.value) {
                            QuickAddCategoryDialog(
                                userId = userId,
                                onDismiss = { creandoCategoria.value = false },
                                onCreated = { nueva ->
                                    creandoCategoria.value = false
                                    // La categoría nueva sube hasta quien la va a
                                    // usar, y la fila queda resuelta con ella.
                                    onCategoriaCreada(nueva)
                                    onRowChange(
                                        index,
                                        row.copy(
                                            categoryId = nueva.id,
                                            needsCategory = false,
                                            categoryAmbiguous = false,
                                        ),
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
        // Con muchas filas con aviso, los botones se repiten abajo.
        if (filasConAviso.size > 3) {
            // Passes the same values as the upper buttons, positionally, so both copies show the
            // same count and progress.
            ConfirmarYCancelar(saving, avance, incluidas.size - salidasDeTransferencia.size, onConfirm, onCancel)
        }
    }
}

/**
 * Section header; the title is uppercased with Locale.ROOT, so the result does not depend on the
 * device language.
 */
@Composable
private fun Seccion(titulo: String) {
    Text(
        text = titulo.uppercase(Locale.ROOT),
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
        color = moneyLogPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}

/**
 * RoundedCornerShape(50) is a percentage, so the corners round fully into a pill whatever the text
 * length.
 */
@Composable
private fun Pastilla(texto: String) {
    Text(
        text = texto,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(moneyLogPrimaryLight)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = moneyLogPrimaryDeep,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Shared by the upper and lower button rows. While saving, the confirm button shows progress and
 * both buttons are disabled.
 */
@Composable
private fun ConfirmarYCancelar(
    saving: Boolean,
    avance: Pair<Int, Int>,
    includedCount: Int,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Idle, the label shows the count. While saving with a known total it reads, for example,
    // "Importando… 12 de 40". A total of 0 leaves only "Importando…".
    val texto = when {
        !saving -> "Confirmar importación ($includedCount)"
        avance.second > 0 -> "Importando… ${avance.first} de ${avance.second}"
        else -> "Importando…"
    }
    // The button is enabled only when not saving and at least one movement is included. The click
    // handler checks saving again, so a click that arrives as saving begins does not confirm
    // twice.
    MoneyLogPrimaryButton(
        texto,
        { if (!saving) onConfirm() },
        Modifier.fillMaxWidth().padding(top = 16.dp),
        !saving && includedCount > 0,
    )
    // Cancel is disabled for the whole save, so the import cannot be left partway through.
    TextButton(
        onClick = onCancel,
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving,
    ) {
        Text("Cancelar")
    }
}
