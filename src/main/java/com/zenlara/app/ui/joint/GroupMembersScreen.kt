/*
 * Loads a joint group, its member rows and their usernames, and shows them on one scrollable
 * screen with the actions the current user may take. A LaunchedEffect runs refresh() once per
 * groupId, and refresh() fills the shared state: group, members, usernames and error. Each action
 * either sets a confirmation state, which makes its AlertDialog appear, or launches a coroutine
 * that calls the repository and then refreshes. Admin rights come only from comparing the group's
 * createdBy with userId. The internal helpers at the end write into caller-owned MutableState
 * holders, and refreshGroupMembers repeats the screen's load steps against those holders.
 */
package com.zenlara.app.ui.joint

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.JointMember
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.joint.QrCodeGenerator
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.profile.UsernameGenerator
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogCardColors
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import com.zenlara.app.ui.theme.moneyLogPrimaryLight
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.launch

// Gestión de un grupo. Admin: renombra, borra el grupo y saca miembros.
// Cualquiera: ve a los demás, invita, cancela invitaciones pendientes y puede salir.
// Las filas activas se muestran con su usuario.
@Composable
fun GroupMembersScreen(
    userId: String,
    groupId: String,
    onLeft: () -> Unit = {},
) {
    val context = LocalContext.current
    // The repositories are wrapped in remember, so each is built once while the screen stays in
    // composition rather than on every recomposition.
    val repository = remember { JointGroupRepository() }
    val profileRepository = remember { ProfileRepository() }
    val scope = rememberCoroutineScope()
    // This stays null until the first load succeeds; while it is null the header card is hidden
    // and soyAdmin is false.
    var group by remember { mutableStateOf<JointGroup?>(null) }
    var members by remember { mutableStateOf(listOf<JointMember>()) }
    // This is keyed by userId. A member with no entry here shows a generic label instead of a
    // name.
    var usernames by remember { mutableStateOf(mapOf<String, String>()) }
    // This holds the token from the most recent invite; while it is null the QR card is not drawn.
    var pendingInviteToken by remember { mutableStateOf<String?>(null) }
    // The same message is passed to ToastOnError and drawn as text at the top of the column.
    var error by remember { mutableStateOf<String?>(null) }
    val strings = localStrings.current
    var confirmarBorrar by remember { mutableStateOf(false) }
    var renombrando by remember { mutableStateOf(false) }
    // While this is non-null, the removal dialog is shown for that member; setting it back to null
    // closes the dialog.
    var confirmarSacar by remember { mutableStateOf<JointMember?>(null) }
    // Id de la membresía propia que se va a dar de baja; mientras no es null
    // se pide confirmación para salir.
    var confirmarSalida by remember { mutableStateOf<String?>(null) }

    ToastOnError(error)

    // Carga el grupo, sus miembros y los usernames de todos ellos.
    suspend fun refresh() {
        // The load order is group, then members, then usernames. The error is cleared only after
        // both group and members have loaded. Members with a null userId are left out of the
        // username lookup.
        group = repository.getGroup(groupId)
        members = repository.getMembers(groupId)
        error = null
        usernames = profileRepository.getUsernames(
            members.mapNotNull { m -> m.userId },
        )
    }

    // This is keyed on groupId, so a new groupId cancels the running load and starts another.
    // Catching here turns a load failure into the error message instead of an uncaught exception
    // in the effect.
    LaunchedEffect(groupId) {
        try {
            refresh()
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo cargar", LogSafe.of(e))
            error = "No se pudo cargar."
        }
    }

    // Comparing a null group's createdBy with a non-null userId gives false. Until the group
    // loads, nobody is admin, and the creator is the only admin this screen recognizes.
    val soyAdmin = group?.createdBy == userId

    // Confirmación para salir del grupo. Si soy admin, el texto dice quién queda a
    // cargo (el miembro activo más antiguo) o que el grupo se borra.
    confirmarSalida?.let { membershipId ->
        AlertDialog(
            onDismissRequest = { confirmarSalida = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The dialog is closed only after leaveGroup returns, and then onLeft
                            // lets the caller navigate away. On failure the dialog is closed as
                            // well, so the error text can be seen.
                            repository.leaveGroup(membershipId)
                            Toast.makeText(context, "Saliste del grupo.", Toast.LENGTH_SHORT).show()
                            confirmarSalida = null
                            onLeft()
                        } catch (e: Exception) {
                            confirmarSalida = null
                            error = "No se pudo salir."
                        }
                    }
                }) { Text("Salir") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarSalida = null }) { Text("Cancelar") }
            },
            title = { Text("¿Salir del grupo?") },
            text = {
                val quedaAlMando = members
                    .filter { it.status == "active" && it.userId != userId }
                    .sortedBy { it.joinedAt }
                val destino = when {
                    // Only an admin gets an extra line. The successor list keeps only active
                    // members other than the user, sorted by joinedAt ascending, so pending
                    // invites never count. For example, if B joined before C, B is the one named.
                    !soyAdmin -> ""
                    quedaAlMando.isEmpty() -> "\n\nEres el único miembro: el grupo se borra."
                    else -> {
                        // The oldest remaining member is named through their username. If that
                        // username is not loaded, a generic phrase is used instead.
                        val sucesorUsername = usernames[quedaAlMando.first().userId]
                        val nombre = sucesorUsername?.let(UsernameGenerator::forDisplay)
                            ?: "el miembro más antiguo"
                        "\n\nEl grupo queda a cargo de $nombre."
                    }
                }
                Text(
                    "Dejas de ver sus cuentas compartidas, sus movimientos y el chat. Lo que anotaste en esas cuentas se queda en el grupo. Para volver te tienen que invitar de nuevo." +
                        destino,
                )
            },
        )
    }

    // Confirmación para sacar a un miembro activo (solo la admin).
    confirmarSacar?.let { objetivo ->
        val nombreObjetivo =
            usernames[objetivo.userId]?.let(UsernameGenerator::forDisplay) ?: "este miembro"
        // nombreObjetivo is computed while the dialog is composed, so the title and the success
        // toast show the same name.
        AlertDialog(
            onDismissRequest = { confirmarSacar = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The Sacar button only appears for rows that have an id. If the id
                            // were null, the coroutine would stop here without removing anyone or
                            // closing the dialog.
                            val membresiaId = objetivo.id ?: return@launch
                            repository.removeMember(membresiaId)
                            Toast.makeText(
                                context, "$nombreObjetivo ya no está en el grupo.", Toast.LENGTH_SHORT,
                            ).show()
                            // The dialog is closed before the reload, so it does not stay open
                            // while refresh() runs.
                            confirmarSacar = null
                            // A failure in this refresh has its own catch, so it shows a load
                            // error rather than the remove error, since the removal succeeded.
                            try {
                                refresh()
                            } catch (e: Exception) {
                                Log.e("MoneyLog", "No se pudo cargar", LogSafe.of(e))
                                error = "No se pudo cargar."
                            }
                        } catch (e: Exception) {
                            confirmarSacar = null
                            error = "No se pudo sacar al miembro."
                        }
                    }
                }) { Text("Sacar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarSacar = null }) { Text("Cancelar") }
            },
            title = { Text("¿Sacar a $nombreObjetivo del grupo?") },
            text = { Text("Deja de ver las cuentas compartidas del grupo. Para volver lo tienen que invitar de nuevo.") },
        )
    }

    // Renombrar el grupo: solo la admin.
    if (renombrando) {
        // This remember sits inside the if block, so the text is dropped when the dialog closes.
        // Each reopening starts again from the current group name.
        var nuevoNombre by remember { mutableStateOf(group?.name.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renombrando = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The name is trimmed before it is sent. The dialog is closed and the
                            // list reloaded so the header shows the new name.
                            repository.renameGroup(groupId, nuevoNombre.trim())
                            renombrando = false
                            refresh()
                        } catch (e: Exception) {
                            renombrando = false
                            error = "No se pudo renombrar el grupo."
                        }
                    }
                }) { Text("Guardar") }
            },
            dismissButton = {
                TextButton(onClick = { renombrando = false }) { Text("Cancelar") }
            },
            title = { Text("Cambiar nombre") },
            text = {
                OutlinedTextField(
                    value = nuevoNombre,
                    onValueChange = { nuevoNombre = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // Borrar el grupo entero: solo la admin.
    if (confirmarBorrar) {
        AlertDialog(
            onDismissRequest = { confirmarBorrar = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // No refresh follows, because the group no longer exists; onLeft hands
                            // control back to the caller.
                            repository.deleteGroup(groupId)
                            Toast.makeText(context, "Grupo borrado.", Toast.LENGTH_SHORT).show()
                            confirmarBorrar = false
                            onLeft()
                        } catch (e: Exception) {
                            confirmarBorrar = false
                            error = "No se pudo borrar el grupo."
                        }
                    }
                }) { Text("Borrar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarBorrar = false }) { Text("Cancelar") }
            },
            title = { Text("¿Borrar el grupo?") },
            text = { Text("Esto no se puede deshacer.") },
        )
    }

    // From top to bottom, the column holds the error text, the group card, one card per member,
    // the invite button and, once an invite exists, the QR card.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {

        error?.let { Text(it, modifier = Modifier.padding(bottom = 8.dp)) }

        // Ficha del grupo. Se ve nombre y quién administra; la gestión (renombrar,
        // borrar) solo la ve quien administra.
        group?.let { g ->
            MoneyLogFormCard(Modifier.padding(bottom = 8.dp), 16.dp) {
                // A null name is drawn as empty text, so the card still renders.
                Text(g.name.orEmpty(), color = moneyLogPrimaryDeep, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (soyAdmin) {
                        "Tú administras este grupo."
                    } else {
                        "Lo administra ${usernames[g.createdBy]?.let(UsernameGenerator::forDisplay) ?: "quien lo creó"}."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // The rename and delete buttons share the same soyAdmin check as their dialogs'
                // entry points. Non-admins therefore have no path into those dialogs.
                if (soyAdmin) {
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons use weight(1f), so they split the row width equally, with a
                        // small gap between them from the padding.
                        MoneyLogSecondaryButton(
                            "Cambiar nombre",
                            onClick = { renombrando = true },
                            modifier = Modifier.weight(1f).padding(end = 4.dp),
                        )
                        MoneyLogSecondaryButton(
                            "Borrar grupo",
                            onClick = { confirmarBorrar = true },
                            modifier = Modifier.weight(1f).padding(start = 4.dp),
                        )
                    }
                }
            }
        }

        // The index picks the row's stripe color, so a row's color follows its position in the
        // list and not the member.
        members.forEachIndexed { index, member ->
            // Activa: el usuario (y si es admin); pendiente: cuándo vence la invitación.
            val etiqueta = if (member.status == "active") {
                val username = usernames[member.userId]
                "${username?.let(UsernameGenerator::forDisplay) ?: strings.jointGroupMemberActive}" +
                    if (member.userId == group?.createdBy) " · admin" else ""
            } else {
                // vencimiento returns an empty string when there is no expiry or it cannot be
                // parsed. In that case the label is just the pending text.
                strings.jointGroupMemberPending + vencimiento(member.inviteExpiresAt)
            }
            val memberId = member.id
            // Salgo yo: mi fila (activa). Invitación: cualquiera cancela una pendiente.
            // Sacar: la admin, sobre un miembro activo.
            val accion: String? = when {
                memberId == null -> null
                // The own-row check uses status plus userId equality, which is the same test the
                // onClick repeats below to choose the dialog.
                member.status == "active" && member.userId == userId -> strings.jointGroupLeave
                member.status == "pending" -> strings.jointGroupCancelInvite
                soyAdmin && member.status == "active" -> "Sacar"
                else -> null
            }
            MoneyLogCard(
                modifier = Modifier.padding(vertical = 4.dp),
                stripeColor = MoneyLogCardColors.stripeColorForIndex(index),
            ) {
                Text(etiqueta, modifier = Modifier.weight(1f))
                // A button appears only when accion is non-null, so the onClick branches below
                // cover the own active row, other active rows (admin only) and pending rows.
                if (accion != null && memberId != null) {
                    Button(
                        onClick = {
                            if (member.status == "active" && member.userId == userId) {
                                // Salir: se confirma antes.
                                confirmarSalida = memberId
                            } else if (member.status == "active") {
                                // Sacar a otro miembro: se confirma antes.
                                confirmarSacar = member
                            } else {
                                // Cancelar una invitación pendiente.
                                scope.launch {
                                    try {
                                        // Cancelling is done without a confirmation dialog. The
                                        // refresh that follows removes the row from the list.
                                        repository.cancelInvite(memberId)
                                        refresh()
                                    } catch (e: Exception) {
                                        error = "No se pudo cancelar la invitación."
                                    }
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = moneyLogPrimaryLight,
                            contentColor = moneyLogPrimaryDeep,
                        ),
                    ) { Text(accion) }
                }
            }
        }

        // Every viewer gets this button, not only the admin.
        MoneyLogSecondaryButton(
            strings.jointGroupInviteButton,
            onClick = {
                scope.launch {
                    try {
                        // The invite is created first and the list reloaded after, so the new
                        // pending row and the QR come from the same membership.
                        // The token stays in state after refresh and is replaced by each new
                        // invite, so only the last generated link is shown.
                        pendingInviteToken = repository.invite(groupId)
                        refresh()
                    } catch (e: Exception) {
                        error = "No se pudo generar la invitación."
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )

        // Invitación pendiente: el enlace como QR y un botón para compartirlo.
        pendingInviteToken?.let { token ->
            val link = "https://invites.example/functions/v1/join?token=$token"
            // El QR se regenera solo cuando cambia el token.
            val qr = remember(token) { QrCodeGenerator.generate(link) }
            // The card is built from the same token and link that the QR encodes, so the scanned
            // code and the shared text point to the same invite.
            MoneyLogFormCard(modifier = Modifier.padding(top = 12.dp)) {
                Text("Comparte este código o enlace con la persona que quieres invitar:", style = MaterialTheme.typography.bodySmall)
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The bitmap from QrCodeGenerator is converted to an ImageBitmap on each
                    // recomposition, but the bitmap itself is reused through remember(token).
                    Image(bitmap = qr.asImageBitmap(), contentDescription = null, modifier = Modifier.size(200.dp))
                }
                Text("Si todavía no tiene la app instalada, el mensaje que se comparte incluye también el link para descargarla primero.", modifier = Modifier.padding(bottom = 12.dp), style = MaterialTheme.typography.bodySmall)
                // Compartir el link a otra app; el intent lleva FLAG_ACTIVITY_NEW_TASK
                // por si el contexto no es una Activity.
                val context = LocalContext.current
                // The shared message is the invite link followed by download instructions. It is
                // sent as text/plain through a system chooser with no title.
                MoneyLogSecondaryButton(
                    strings.jointGroupShareLinkButton,
                    onClick = {
                        val message = "$link\n\nSi todavía no tienes MoneyLog, primero descárgala desde: https://downloads.example/moneylog/latest"
                        context.startActivity(
                            android.content.Intent.createChooser(
                                android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(android.content.Intent.EXTRA_TEXT, message)
                                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                },
                                null,
                            ).apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * This builds the suffix for a pending row's label. A null or unparseable expiry gives an empty
 * string, because runCatching swallows the parse exception.
 */
private fun vencimiento(expiraEn: String?): String {
    val expiresAt = expiraEn?.let { runCatching { Timestamps.parse(it) }.getOrNull() } ?: return ""
    // toHours() truncates toward zero, so expiry is judged on the full duration: 59 minutes left
    // still shows as expiring today.
    val restante = Duration.between(Instant.now(), expiresAt)
    // Whole days are rounded up from the truncated hours. For example, 30 hours gives (30+23)/24 =
    // 2 days, exactly 24 hours gives 1 day, and 23 hours falls into the "today" case.
    val horas = restante.toHours()
    return when {
        // Zero or negative time left counts as expired. This is checked first, so the hours
        // branches only ever see positive durations.
        restante.isNegative || restante.isZero -> " · vencida"
        horas < 24 -> " · vence hoy"
        else -> " · vence en ${(horas + 23) / 24} días"
    }
}

// Estado compartido por las acciones de la pantalla de miembros.
internal fun setConfirmarBorrar(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Like the other setters here, this writes the value straight into the caller's state holder and
 * adds no other logic.
 */
internal fun setRenombrando(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setConfirmarSacar(state: MutableState<JointMember?>, value: JointMember?) { state.value = value }

internal fun setConfirmarSalida(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }

/** Nombre visible de [userId] según los usernames cargados. */
internal fun displayName(usernames: MutableState<Map<String, String>>, userId: String): String =
    usernames.value[userId]?.let(UsernameGenerator::forDisplay) ?: "este miembro"

/** Carga el grupo, sus miembros y los usernames de todos ellos (como refresh() de la pantalla). */
internal suspend fun refreshGroupMembers(
    repository: JointGroupRepository,
    groupId: String,
    profileRepository: ProfileRepository,
    grupoState: MutableState<JointGroup?>,
    membersState: MutableState<in List<JointMember>>,
    errorState: MutableState<String?>,
    usernamesState: MutableState<in Map<String, String>>,
) {
    // These steps run in the same order as the screen's refresh(). If any call throws, the holders
    // written before it keep their new values and the exception goes to the caller.
    grupoState.value = repository.getGroup(groupId)
    // members is kept in a local value because membersState is declared with in-variance. Reading
    // membersState.value back would only be typed as Any?, so the userIds are taken from this
    // local list.
    val members = repository.getMembers(groupId)
    membersState.value = members
    // The error is cleared only after both group and members have loaded, which matches the
    // screen's refresh().
    errorState.value = null
    // As in the screen, members with a null userId are skipped. usernamesState also has
    // in-variance, so it accepts a holder typed as any supertype of the map.
    usernamesState.value = profileRepository.getUsernames(members.mapNotNull { m -> m.userId })
}
