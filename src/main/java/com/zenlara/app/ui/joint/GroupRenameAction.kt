/*
 * Checks the rename draft, then saves and reloads the group in the caller's coroutine scope. All
 * results reach the UI only through the shared MutableState holders passed in.
 */
package com.zenlara.app.ui.joint

import android.util.Log

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.JointMember
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.logging.LogSafe

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action callback for the group-header rename confirm button. Trims the
 * draft, surfaces a specific error if empty, closes the rename UI, persists
 * the rename, then re-fetches the group before calling `onLeft`. On failure
 * an inline error is shown.
 */
internal class GroupRenameAction(
    private val scope: CoroutineScope,
    private val nombreNuevo: MutableState<String>,
    private val error: MutableState<String?>,
    private val renombrando: MutableState<Boolean>,
    private val repository: JointGroupRepository,
    private val groupId: String,
    private val onLeft: () -> Unit,
    private val profileRepository: ProfileRepository,
    private val grupo: MutableState<JointGroup?>,
    private val members: MutableState<List<JointMember>>,
    private val usernames: MutableState<Map<String, String>>
) : () -> Unit {
    override fun invoke() {
        val nuevo = nombreNuevo.value.trim()
        // A whitespace-only draft such as "   " trims to empty, so it is rejected here and the
        // rename UI stays open for correction.
        if (nuevo.isEmpty()) {
            error.value = "Ponle un nombre al grupo."
            return
        }
        // The rename UI closes before the save starts, so a later failure can be reported only
        // through the error state.
        renombrando.value = false
        scope.launch {
            try {
                repository.renameGroup(groupId, nuevo)
                // The same error state is handed to the refresh, so it can report its own
                // problems.
                refreshGroupMembers(
                    repository, groupId, profileRepository,
                    grupo, members, error, usernames
                )
                // Runs only when both the rename and the refresh finish without throwing.
                onLeft()
            } catch (ce: CancellationException) {
                // Rethrowing cancellation stops a cancelled scope from being logged and shown as a
                // failed rename.
                throw ce
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo renombrar el grupo", LogSafe.of(e))
                error.value = "No se pudo cambiar el nombre."
            }
        }
    }
}
