/*
 * Onboarding helpers: a suspend function that records the accounts onboarding as seen for a user
 * and then calls back, and a composable step that offers data import before continuing. The screen
 * keeps two remembered flags: whether an import finished and whether one is running.
 * ImportDataButton sets both through its callbacks. The continue button reads them for its label
 * and enabled state, and its click passes the scope, user id, callback and imported flag to
 * terminarImportOnboarding.
 */
package com.zenlara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.ui.common.MascotSpeechBubble
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.settings.ImportDataButton
import com.zenlara.app.ui.theme.fredokaTitle
import com.zenlara.app.ui.theme.moneyLogPrimary

// Marks the accounts onboarding as seen; a failure to save does not block moving on.
private suspend fun markAccountsOnboardingSeen(userId: String, onDone: () -> Unit) {
    try {
        UserPreferencesRepository().setOnboardingAccountsSeen(userId, true)
    } catch (e: Exception) {
    }
    // onDone runs only after the save attempt has returned or thrown, so callers move on only once
    // the write was tried.
    onDone()
}

@Composable
@Suppress("FunctionNaming")
/**
 * Onboarding step that offers importing existing data (template upload)
 * or starting from scratch.
 */
private fun ImportOnboardingScreen(userId: String, onDone: (imported: Boolean) -> Unit) {
    // This scope is cancelled when the screen leaves the composition, and it is handed to the
    // click handler below.
    val scope = rememberCoroutineScope()
    // Only ever set to true in this code, by onImported; it survives recomposition and flips the
    // button label to "Listo, continuar".
    val imported = remember { mutableStateOf(false) }
    Column(
        modifier =
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "¿Ya llevas tus cuentas en un Excel?",
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = fredokaTitle,
            fontWeight = FontWeight.SemiBold,
            color = moneyLogPrimary,
        )
        MascotSpeechBubble(
            text =
                "Si ya tienes tu historial en otra app o en un Excel, lo cargo " +
                    "de una vez: tus movimientos, tus categorías y tus cuentas con " +
                    "el saldo que tienen hoy. Baja la plantilla, llénala y súbela." +
                    " Si no, sigue y lo armamos juntos.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        // Mirrors the busy state reported by ImportDataButton, e.g. onBusy(true) disables the
        // continue button until onBusy(false) arrives.
        val importing = remember { mutableStateOf(false) }
        ImportDataButton(
            userId = userId,
            onImported = { imported.value = true },
            onBusy = { importing.value = it },
        )
        MoneyLogSecondaryButton(
            text = if (imported.value) "Listo, continuar" else "No tengo, empezar de cero",
            onClick = {
                terminarImportOnboarding(scope, userId, onDone, imported)
            },
            enabled = !importing.value,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )
    }
}
