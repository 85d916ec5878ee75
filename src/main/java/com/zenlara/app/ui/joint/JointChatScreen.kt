package com.zenlara.app.ui.joint

import android.util.Log
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.JointMessage
import com.zenlara.app.data.repository.JointMessageRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogWhite
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

private val chatTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

// Instante para ordenar: los mensajes sin fecha (o con fecha ilegible) van primero.
internal fun JointMessage.sortInstant(): Instant =
    createdAt?.let { Timestamps.parse(it) } ?: Instant.MIN

/**
 * Chat compartido del grupo. Carga el historial, escucha las inserciones por Realtime
 * y marca los mensajes como leídos.
 *
 * @param groupId id del grupo (todo se acota a él).
 * @param userId id del usuario actual (para alinear los mensajes propios a la derecha).
 */
@Composable
fun JointChatScreen(groupId: String, userId: String) {
    val chatRepository = remember { JointMessageRepository() }
    val profileRepository = remember { ProfileRepository() }
    val scope = rememberCoroutineScope()
    // Keyed on groupId so that switching groups starts from an empty list instead of merging
    // another group's messages.
    val messages = remember(groupId) { mutableStateOf<List<JointMessage>>(emptyList()) }
    val usernames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    ToastOnError(error.value)
    val strings = localStrings.current
    val listState = rememberLazyListState()

    /**
     * Recarga los mensajes del servidor (fetch → merge → ordena → setState) y resuelve
     * los nombres a mostrar. Los fallos se manejan en cada llamador.
     */
    suspend fun reloadMessages() {
        val fresh = chatRepository.getMessages(groupId)
        // Server rows come first in the concatenation, so when the same id is already held locally
        // the fetched copy wins distinctBy. Messages only kept locally, such as ones delivered by
        // Realtime or sent in between, are not dropped by a reload.
        messages.value = (fresh + messages.value).distinctBy { it.id }.sortedBy { it.sortInstant() }
        usernames.value = profileRepository.getUsernames(messages.value.map { it.senderId }.distinct())
    }

    // Carga inicial (historial) al entrar.
    LaunchedEffect(groupId) {
        try {
            reloadMessages()
            // Runs only after a successful reload, so a failed fetch does not mark the group as
            // read.
            chatRepository.markRead(groupId, userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo cargar", LogSafe.of(e))
            error.value = "No se pudo cargar."
        }
    }

    // Al reanudar la pantalla se recarga la lista.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, groupId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    try {
                        reloadMessages()
                    } catch (e: Exception) {
                        Log.e("MoneyLog", "No se pudo recargar el chat", LogSafe.of(e))
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Autoscroll al último mensaje: al abrir la pestaña, al recibir uno por Realtime y al enviar.
    LaunchedEffect(messages.value.size) {
        // The size - 1 index is only valid when the list is not empty.
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size - 1)
    }

    // Suscripción a Realtime: solo llegan las inserciones de moneylog_joint_messages
    // del grupo, que se mergean en la lista.
    DisposableEffect(groupId) {
        // The channel name includes groupId, so each group gets its own channel and filter.
        val channel = SupabaseClientProvider.client.channel("joint-messages-$groupId")
        val changeFlow = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
            table = "moneylog_joint_messages"
            filter("group_id", FilterOperator.EQ, groupId)
        }
        // The collector is started before subscribe() so that inserts emitted right after the
        // subscription is opened are not missed.
        val collectJob = changeFlow.onEach { action ->
            try {
                val message = action.decodeRecord<JointMessage>()
                // Realtime can deliver a row that send() or a reload has already added, so
                // distinctBy on id keeps one copy. Re-sorting places it by createdAt instead of by
                // arrival order.
                messages.value = (messages.value + message).distinctBy { it.id }.sortedBy { it.sortInstant() }
                // The sender's name, the user's own included (their first message in a chat),
                // is looked up once; a sender whose name is already in the map is skipped.
                if (message.senderId !in usernames.value) {
                    // Merges into the existing map rather than replacing it, so names resolved
                    // earlier stay visible.
                    usernames.value = usernames.value + profileRepository.getUsernames(listOf(message.senderId))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo recargar el chat", LogSafe.of(e))
            }
        }.launchIn(scope)
        scope.launch {
            try {
                channel.subscribe()
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo suscribir al chat", LogSafe.of(e))
            }
        }
        onDispose {
            // Collection stops first so no decoded record is merged after leaving. markRead and
            // unsubscribe then run without being cancelled along with the scope when the screen
            // leaves composition.
            collectJob.cancel()
            // Al salir se marca como leído y se da de baja el canal.
            scope.launch(NonCancellable) {
                try {
                    // Marking as read happens before the channel is closed, and a failure here
                    // does not stop unsubscribe from running.
                    chatRepository.markRead(groupId, userId)
                } catch (e: Exception) {
                    Log.e("MoneyLog", "No se pudo marcar como leído", LogSafe.of(e))
                }
                try {
                    channel.unsubscribe()
                } catch (e: Exception) {
                    Log.e("MoneyLog", "No se pudo dar de baja el canal del chat", LogSafe.of(e))
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {

        error.value?.let { msg ->
            Text(
                text = msg,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // Lista de mensajes: cada uno alineado según si lo envió el usuario actual.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = 8.dp)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            // The empty-state text is shown above the LazyColumn, which still takes the remaining
            // height.
            if (messages.value.isEmpty()) {
                Text(text = strings.chatEmptyState, modifier = Modifier.padding(vertical = 16.dp))
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState) {
                items(messages.value) { message ->
                    val isMine = message.senderId == userId
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
                    ) {
                        // Falls back to the raw senderId while the name is unresolved or missing
                        // from the map.
                        Text(text = usernames.value[message.senderId] ?: message.senderId)
                        Text(text = message.content)
                        // Messages without a parseable createdAt show no time line. The time is
                        // formatted in the device's zone, so "HH:mm" can differ between users.
                        message.createdAt?.let { Timestamps.parse(it) }?.let { instant ->
                            Text(text = chatTimeFormatter.format(instant.atZone(ZoneId.systemDefault())))
                        }
                    }
                }
            }
        }

        // Caja de texto + botón de enviar.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                label = { Text(strings.chatInputPlaceholder) },
            )
            FilledIconButton(
                onClick = {
                    val text = input.value.trim()
                    if (text.isBlank()) return@FilledIconButton
                    input.value = ""
                    error.value = null
                    // Inserta y añade el mensaje a la lista; en error vuelve el texto para reintentar.
                    scope.launch {
                        try {
                            val sent = chatRepository.send(groupId, userId, text)
                            // The same distinctBy-by-id merge as Realtime, because the inserted
                            // row can also arrive on the channel.
                            messages.value = (messages.value + sent).distinctBy { it.id }.sortedBy { it.sortInstant() }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.e("MoneyLog", "No se pudo enviar", LogSafe.of(e))
                            // Restores the text only when sending fails, so the user can retry.
                            // Any typing done in the meantime is overwritten.
                            input.value = text
                            error.value = "No se pudo enviar."
                        }
                    }
                },
                modifier = Modifier.padding(start = 8.dp).size(48.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = moneyLogPrimary,
                    contentColor = moneyLogWhite,
                ),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = strings.chatSendButton)
            }
        }
    }
}
