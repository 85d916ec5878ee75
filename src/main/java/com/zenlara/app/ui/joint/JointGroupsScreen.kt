/*
 * Lists the current user's joint groups and offers a form to create a new one. The list loads once
 * per userId in a LaunchedEffect. A creation runs in a coroutine, reloads the full list from the
 * repository and only then calls onCreated. Load and create failures are logged and shown through
 * ToastOnError.
 */
package com.zenlara.app.ui.joint

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogCardColors
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.ToastOnError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Grupos conjuntos del usuario (en Ajustes): la lista de sus grupos y el formulario para crear
 * uno nuevo. [onCreated] se llama cuando el grupo nuevo ya quedó creado.
 */
@Composable
fun JointGroupsScreen(userId: String, onCreated: () -> Unit = {}) {
    val repository = remember { JointGroupRepository() }
    val scope = rememberCoroutineScope()
    val strings = localStrings.current
    var groups by remember { mutableStateOf<List<JointGroup>>(emptyList()) }
    var nombre by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ToastOnError(error)

    // Rethrowing CancellationException lets a cancelled load end quietly. Any other failure leaves
    // groups as it was, which is empty on the first load.
    LaunchedEffect(userId) {
        try {
            groups = repository.getMyGroups()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar los grupos", LogSafe.of(e))
            error = "No se pudieron cargar los grupos."
        }
    }

    Column(Modifier.padding(horizontal = 16.dp)) {
        // The stripe colour comes from the list position, so a group's colour can change when the
        // list above it changes.
        groups.forEachIndexed { index, group ->
            MoneyLogCard(
                modifier = Modifier.padding(vertical = 4.dp),
                stripeColor = MoneyLogCardColors.stripeColorForIndex(index),
            ) {
                Text(group.name.orEmpty())
            }
        }
        OutlinedTextField(
            value = nombre,
            onValueChange = { nombre = it },
            label = { Text(strings.jointGroupNameLabel) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // The name is trimmed before use. A blank name, or a tap while a save is running, does
        // nothing, so one tap creates at most one group. A previous error is cleared before each
        // attempt.
        MoneyLogPrimaryButton(
            text = strings.jointGroupCreateButton,
            onClick = {
                val name = nombre.trim()
                if (name.isEmpty() || saving) return@MoneyLogPrimaryButton
                saving = true
                error = null
                scope.launch {
                    try {
                        repository.createGroup(name)
                        // The field is cleared only after createGroup returns. If the reload below
                        // fails, the group already exists, but the error is shown and onCreated is
                        // not called.
                        nombre = ""
                        groups = repository.getMyGroups()
                        onCreated()
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Log.e("MoneyLog", "No se pudo crear el grupo", LogSafe.of(e))
                        error = "No se pudo crear el grupo."
                    } finally { saving = false }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}
