/*
 * Shows a pending group invite and lets the recipient accept it. An effect keyed on the token
 * looks up the group name and id, or marks the invite invalid, and always clears the loading flag.
 * The confirm button runs accept() on the composition's coroutine scope. Success sets a flag that
 * replaces this whole screen with the account-sharing screen, or finishes at once if the group id
 * or name is missing. Failures in either step become a localized message, shown inline and as a
 * toast.
 */
package com.zenlara.app.ui.joint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.ToastOnError
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Looks up the invite to display the group it grants access to (so the recipient
 *  knows what they're joining) and lets them accept it. */
@Composable
fun AcceptInviteScreen(userId: String, token: String, onDone: () -> Unit) {
    // Remembered so that recompositions reuse one repository instance.
    val repo = remember { JointGroupRepository() }
    val scope = rememberCoroutineScope()
    var groupName by remember { mutableStateOf<String?>(null) }
    var groupId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var notFound by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Once accepted, hand off to account sharing before finishing.
    var accepted by remember { mutableStateOf(false) }
    val strings = LocalStrings.current

    ToastOnError(error)

    // A new token restarts the lookup. When the screen leaves composition the coroutine is
    // cancelled, and the rethrow below keeps that from showing as an error.
    LaunchedEffect(token) {
        try {
            val name = repo.peekInvite(token)
            if (name == null) notFound = true else {
                groupName = name
                // The id is fetched only after a name was found. If it comes back null, acceptance
                // ends with onDone instead of account sharing.
                groupId = repo.peekInviteGroupId(token)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = strings.acceptInviteError.replace("{message}", e.message ?: "")
        } finally {
            // Runs on success, on not-found and on error alike, so the card never stays on the
            // loading text.
            loading = false
        }
    }

    suspend fun accept() {
        try {
            // A false result is treated as an invalid invite, which also hides the confirm button.
            if (repo.acceptInvite(token)) accepted = true else notFound = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = strings.acceptInviteError.replace("{message}", e.message ?: "")
        }
    }

    if (accepted) {
        val gid = groupId
        val gname = groupName
        if (gid != null && gname != null) {
            ShareAccountsScreen(userId, gid, gname, onDone)
        } else {
            // Keyed on Unit so onDone fires once, not on every recomposition.
            LaunchedEffect(Unit) { onDone() }
        }
        // Skips the invite card entirely once accepted.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        MoneyLogFormCard {
            Text(
                strings.acceptInviteTitle,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Loading takes priority over notFound. After a lookup error, neither flag is set, so
            // the body shows with an empty group name.
            when {
                loading -> Text(strings.acceptInviteLoading)
                notFound -> Text(strings.acceptInviteInvalid)
                else -> Text(strings.acceptInviteBody.replace("{groupName}", groupName ?: ""))
            }
            error?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            // Hidden while loading or when the invite is invalid. After a lookup error it still
            // appears, so accepting can be tried anyway.
            if (!loading && !notFound) {
                MoneyLogPrimaryButton(
                    text = strings.acceptInviteConfirmButton,
                    onClick = { scope.launch { accept() } },
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            // Leaves without accepting.
            TextButton(onClick = onDone) {
                Text(strings.acceptInviteDismissButton)
            }
        }
    }
}
