/*
 * Runs a first-run screen where the user types category names and adds them one at a time through
 * CategoryRepository, then lists the names it returns. On entry, a launched effect checks whether
 * the user already has categories and, if so, calls markSeen with onDone right away. The primary
 * button calls markSeen too. The add coroutine writes the saving and error states, and the UI
 * reads them: error drives both ToastOnError and an inline message.
 */
package com.zenlara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.fuel.NombreDeCombustible
import com.zenlara.app.ui.common.MascotSpeechBubble
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.FredokaTitle
import com.zenlara.app.ui.theme.MoneyLogPrimary
import kotlinx.coroutines.launch

@Composable
private fun CategoryOnboardingScreen(userId: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps a single repository instance across recompositions, so every add goes through
    // the same object.
    val repo = remember { CategoryRepository() }
    var name by remember { mutableStateOf("") }
    // Holds only the names that repo.add returned, so the list shows what was created rather than
    // the raw text typed.
    var added by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Receives the current error on each recomposition; each new add attempt first resets error to
    // null.
    ToastOnError(error)
    var saving by remember { mutableStateOf(false) }

    // Ya tiene categorías: no las pide de nuevo.
    LaunchedEffect(userId) {
        // A failed lookup counts as having no categories, so an error keeps the user on this
        // screen instead of skipping it.
        val yaTiene = try {
            repo.getAll(userId).isNotEmpty()
        } catch (e: Exception) {
            false
        }
        if (yaTiene) {
            markSeen(userId, onDone)
        }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Crea tus categorías",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
            fontFamily = FredokaTitle,
        )
        MascotSpeechBubble(
            "Ej. Comida, Transporte, Renta. Agrega las que quieras — siempre puedes crear más después en Finanzas.",
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
        )

        MoneyLogFormCard(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nombre") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Checked on every keystroke against the untrimmed text, so the fuel hint can appear
            // or disappear while typing.
            if (NombreDeCombustible.es(name)) {
                Text(
                    text = "⛽ La marco como combustible: al anotar un gasto te pido el precio del litro.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 0.dp, top = 4.dp),
                )
            }
            error?.let {
                Text(text = it, modifier = Modifier.padding(start = 0.dp, top = 4.dp))
            }
            MoneyLogSecondaryButton(
                text = if (saving) "Agregando…" else "Agregar",
                onClick = {
                    scope.launch {
                        // Only the button label reads saving, switching it to "Agregando…" while
                        // the call is in flight.
                        saving = true
                        error = null
                        try {
                            // The input is trimmed before it is sent, so "  Comida " is submitted
                            // as "Comida", and the returned nombre is what gets listed.
                            val createdName = repo.add(name.trim(), userId).nombre
                            added = added + createdName
                            // The field is cleared only on success, so a failed entry stays in
                            // place for the user to retry.
                            name = ""
                        } catch (e: Exception) {
                            // Used when the exception carries no message.
                            error = e.message ?: "No se pudo agregar la categoría"
                        } finally {
                            // Runs on both success and failure, so the label always returns to
                            // "Agregar".
                            saving = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }

        if (added.isNotEmpty()) {
            // For example, added = ["Comida", "Renta"] shows "Comida · Renta".
            Text(
                text = added.joinToString(" · "),
                color = MoneyLogPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        // The label reads "Omitir por ahora" until something is added, but both labels run the
        // same markSeen call in the coroutine scope.
        MoneyLogPrimaryButton(
            text = if (added.isEmpty()) "Omitir por ahora" else "Continuar",
            onClick = { scope.launch { markSeen(userId, onDone) } },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )
    }
}
