/*
 * Shows the user's accounts that are either unassigned or already tagged with this group, with the
 * tagged ones pre-checked, and lets the user toggle them. On "Listo" it walks the loaded list and
 * calls setGroup only for accounts whose checked state differs from their current tag, setting
 * groupId or null, then calls onDone. Load and save failures are logged, shown inline and passed
 * to ToastOnError. "Omitir por ahora" calls onDone without saving.
 */
package com.zenlara.app.ui.joint

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogCardColors
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Paso opcional en el que el usuario marca cuáles de sus cuentas existentes quiere compartir
 * con el grupo.
 *
 * Cada cuenta cuya etiqueta de grupo cambia se actualiza vía [AccountRepository.setGroup].
 */
@Composable
fun ShareAccountsScreen(
    userId: String,
    groupId: String,
    groupName: String,
    onDone: () -> Unit
) {
    // remember keeps one repository instance across recompositions of this screen.
    val repository = remember { AccountRepository() }
    val scope = rememberCoroutineScope()

    // Holds only the filtered snapshot from the load. Save compares against it, so accounts
    // belonging to other groups are never shown or changed here.
    var accounts by remember { mutableStateOf<List<Account>>(emptyList()) }
    // "Seleccionado" significa que pertenece a (o pertenecerá a) este grupo. Empieza desde lo
    // que ya está etiquetado con este grupo, y puede marcar de más cuentas todavía sin asignar.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ToastOnError(error)

    // Keyed on userId only, so a change to groupId alone does not trigger a reload.
    LaunchedEffect(userId) {
        try {
            accounts = repository.getAll(userId).filter { it.groupId == null || it.groupId == groupId }
            // Accounts with a null id are dropped here by mapNotNull, and they are also skipped
            // when rendering and saving.
            selected = accounts.filter { it.groupId == groupId }.mapNotNull { it.id }.toSet()
        } catch (e: CancellationException) { throw e } catch (t: Exception) {
            // CancellationException is rethrown above so leaving the screen cancels the load
            // without reporting an error. The finally block clears loading even on failure, so
            // after a failed load the empty-list message appears next to the error text.
            Log.e("MoneyLog", "No se pudieron cargar las cuentas", LogSafe.of(t))
            error = "No se pudieron cargar las cuentas."
        } finally { loading = false }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("¿Cuáles de tus cuentas quieres compartir con «$groupName»?")
        Text(
            "Cualquier miembro del grupo podrá ver el balance y los movimientos de las que elijas, y registrar movimientos nuevos contra ellas. Puedes cambiar esto después.",
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
        )
        error?.let { Text(it, modifier = Modifier.padding(bottom = 8.dp)) }

        if (loading) {
            Text("Cargando…")
        } else if (accounts.isEmpty()) {
            Text("No tienes cuentas todavía. Puedes crear una y compartirla después, desde el grupo.")
        } else {
            accounts.forEachIndexed { index, account ->
                val id = account.id ?: return@forEachIndexed
                MoneyLogCard(
                    modifier = Modifier.padding(vertical = 4.dp),
                    stripeColor = MoneyLogCardColors.stripeColorForIndex(index)
                ) {
                    Checkbox(
                        checked = id in selected,
                        onCheckedChange = { checked ->
                            selected = if (checked) selected + id else selected - id
                        }
                    )
                    Text(
                        account.name,
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                // Tapping the name toggles the same selection as the checkbox.
                                selected = if (id in selected) selected - id else selected + id
                            }
                            .padding(vertical = 12.dp)
                    )
                }
            }
        }

        MoneyLogPrimaryButton(
            text = if (saving) "Guardando…" else "Listo",
            onClick = {
                if (saving) return@MoneyLogPrimaryButton
                scope.launch {
                    saving = true
                    error = null
                    try {
                        // Example: an unassigned account that is checked gets setGroup(id,
                        // groupId); a tagged account that is unchecked gets setGroup(id, null); a
                        // tagged account that stays checked gets no call. The calls run one after
                        // another, and the loop stops at the first exception without undoing
                        // earlier calls.
                        accounts.forEach { account ->
                            val id = account.id ?: return@forEach
                            val wantShared = id in selected
                            val isShared = account.groupId == groupId
                            if (wantShared != isShared) {
                                repository.setGroup(id, if (wantShared) groupId else null)
                            }
                        }
                        // Reached only after every needed setGroup call has returned.
                        onDone()
                    } catch (e: CancellationException) { throw e } catch (t: Exception) {
                        Log.e("MoneyLog", "No se pudieron guardar las cuentas compartidas", LogSafe.of(t))
                        error = "No se pudo guardar."
                    } finally { saving = false }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
        )
        // Calls onDone directly, even while loading or saving is still in progress.
        MoneyLogSecondaryButton(
            text = "Omitir por ahora",
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
    }
}
