package com.zenlara.app.ui.settings

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.ToastOnError
import java.util.concurrent.CancellationException

/** Perfil: el nombre de usuario con que te ven en los grupos. */
@Composable
fun ProfileSettingsScreen(userId: String) {
    val repository = remember { ProfileRepository() }
    val scope = rememberCoroutineScope()
    val strings = LocalStrings.current
    val username = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf(false) }
    ToastOnError(error.value)

    LaunchedEffect(userId) {
        try {
            repository.get(userId)?.username?.let { username.value = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo cargar el perfil", LogSafe.of(e))
            error.value = "No se pudo cargar el perfil."
        }
    }

    MoneyLogFormCard(modifier = Modifier.padding(horizontal = 24.dp)) {
        Column {
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it; saved.value = false },
                label = { Text(strings.usernameSection) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            error.value?.let { Spacer(Modifier.height(8.dp)); Text(it) }
            if (saved.value) { Spacer(Modifier.height(8.dp)); Text("Nombre de usuario guardado.") }
            Spacer(Modifier.height(12.dp))
            MoneyLogPrimaryButton(
                text = strings.saveButton,
                onClick = remember(userId) { ProfileSettingsSaveAction(scope, username, error, repository, userId, saved) },
            )
        }
    }
}

/** Guarda el nombre de usuario recortado; un fallo queda en [errorState] y no marca guardado. */
internal suspend fun runProfileSave(
    repository: ProfileRepository,
    userId: String,
    usernameState: MutableState<String>,
    errorState: MutableState<String?>,
    savedState: MutableState<Boolean>,
) {
    try {
        val username = usernameState.value.trim()
        repository.upsertUsername(userId, username)
        usernameState.value = username
        errorState.value = null
        savedState.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar el nombre de usuario", LogSafe.of(e))
        errorState.value = "No se pudo guardar el nombre de usuario."
    }
}
