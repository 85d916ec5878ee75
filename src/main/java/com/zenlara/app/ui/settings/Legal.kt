/*
 * Shows the legal consent dialog and the links that open the legal documents inside the app.
 * AceptarDocumentos only reports the choice through its two callbacks, leaving the caller to act
 * on it. EnlacesLegales keeps the name of the open document and passes it to DocumentoLegal.
 * DocumentoLegal reads the matching markdown asset and hands each non-blank line to Linea, which
 * picks a heading, bullet or paragraph style and runs body text through negritas for bold spans.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.theme.fredokaTitle
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import com.zenlara.app.ui.theme.moneyLogSoftWhite

/** Versión de los documentos legales de assets/legal. */
const val VERSION_DE_DOCUMENTOS = 1

/**
 * Pedido de aceptación: no se cierra por tocar fuera ni con atrás;
 * solo se sale con Acepto o Salir.
 */
@Composable
fun AceptarDocumentos(onAceptar: () -> Unit, onSalir: () -> Unit) {
    // The empty onDismissRequest, together with both dismiss flags turned off, means the dialog
    // stays on screen until the caller reacts to Acepto or Salir, usually by no longer composing
    // it.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Términos y Privacidad") },
        text = {
            Text(
                "Para usar MoneyLog hay que aceptar los Términos y la Política de " +
                        "Privacidad. Se almacenan en este celular; el resumen financiero " +
                        "puede enviarse a las IA que ustedes seleccionen. Si no están de " +
                        "acuerdo con alguno, no pueden usar la app.",
            )
        },
        confirmButton = { TextButton(onClick = onAceptar) { Text("Acepto") } },
        dismissButton = { TextButton(onClick = onSalir) { Text("Salir") } },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}

/**
 * Enlaces que abren el documento en un panel dentro de la app. El contenido
 * viaja en la app.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EnlacesLegales(modifier: Modifier = Modifier, prefijo: String? = null) {
    // Holds the name of the document being shown, or null when no panel is open, so one state
    // value drives both opening and closing.
    var abierto by remember { mutableStateOf<String?>(null) }
    Column(modifier = modifier) {
        if (prefijo != null) Text(prefijo, style = MaterialTheme.typography.bodySmall)
        FlowRow(
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Each name becomes an asset path in DocumentoLegal, so "privacidad" reads
            // legal/privacidad.md and must match a file there.
            TextButton(onClick = { abierto = "privacidad" }) { Text("Privacidad") }
            TextButton(onClick = { abierto = "terminos" }) { Text("Términos") }
        }
    }
    // The panel is composed after the Column and is a separate Dialog window, so the links' layout
    // is not affected; dismissing sets the state back to null, which removes it.
    abierto?.let { nombre -> DocumentoLegal(nombre) { abierto = null } }
}

/** Panel de pantalla completa que lee el markdown de assets/legal y lo muestra
 *  con un renderer mínimo (#, ##, listas, negritas). */
@Composable
private fun DocumentoLegal(nombre: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the name, so the asset is read once per document rather than on every
    // recomposition; use closes the reader after readLines.
    val lineas = remember(nombre) {
        context.assets.open("legal/$nombre.md").bufferedReader().use { it.readLines() }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(moneyLogSoftWhite)
                .padding(24.dp),
        ) {
            // weight(1f) gives the scrolling text all the height left over, which keeps the Cerrar
            // button visible below it.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Blank lines are dropped, so the gaps between blocks come only from the padding
                // each style in Linea adds.
                lineas.filter { it.isNotBlank() }.forEach { Linea(it) }
            }
            MoneyLogPrimaryButton("Cerrar", onDismiss, Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * Maps one line to a style by its prefix: "## " and "# " become headings, "- " becomes a bullet,
 * and anything else, including "###" or "-" without a space, is a plain paragraph.
 */
@Composable
private fun Linea(linea: String) {
    when {
        linea.startsWith("## ") -> Text(
            linea.removePrefix("## "),
            style = MaterialTheme.typography.titleMedium,
            color = moneyLogPrimaryDeep,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        )
        // Heading text is shown as written, without going through negritas, so any ** stays
        // visible.
        linea.startsWith("# ") -> Text(
            linea.removePrefix("# "),
            style = MaterialTheme.typography.headlineSmall,
            color = moneyLogPrimary,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fredokaTitle,
        )
        linea.startsWith("- ") -> Row(modifier = Modifier.padding(vertical = 2.dp)) {
            Text("•  ", style = MaterialTheme.typography.bodyMedium)
            Text(negritas(linea.removePrefix("- ")), style = MaterialTheme.typography.bodyMedium)
        }
        else -> Text(
            negritas(linea),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }
}

/** Convierte **texto** en negrita. */
private fun negritas(texto: String): AnnotatedString = buildAnnotatedString {
    // Splitting on ** puts the text between markers at odd indices: "a **b** c" gives ["a ", "b",
    // " c"] and only "b" is bold; with an unclosed marker, "a **b" makes everything after it bold.
    texto.split("**").forEachIndexed { i, seg ->
        if (i % 2 == 1) {
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(seg) }
        } else {
            append(seg)
        }
    }
}
