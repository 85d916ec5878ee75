/*
 * Confirm handler for removing a member. When invoked, it reads the member's id, clears the
 * confirmation state and, only if the id exists, launches removeMemberCoroutine in the scope. The
 * coroutine gets the shared group, members, usernames and error states, which it updates
 * afterwards.
 */
package com.zenlara.app.ui.joint

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.JointMember
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cierra la confirmación de quitar y saca al miembro seleccionado.
 * Solo se ejecuta cuando el miembro tiene id.
 */
internal class ConfirmRemoveAction(
    private val miembro: JointMember,
    private val scope: CoroutineScope,
    private val confirmarSacar: MutableState<JointMember?>,
    private val repository: JointGroupRepository,
    private val context: Context,
    private val nombre: String,
    private val groupId: String,
    private val profileRepository: ProfileRepository,
    private val grupo: MutableState<JointGroup?>,
    private val members: MutableState<List<JointMember>?>,
    private val error: MutableState<String?>,
    private val usernames: MutableState<Map<String, String>?>
) : () -> Unit {
    override fun invoke() {
        // Copied to a local so the null check below can smart-cast it to String for the call.
        val id = miembro.id
        // Cleared even when the id is null, so in that case the dialog closes and nothing else
        // happens.
        confirmarSacar.value = null
        if (id != null) {
            // Runs asynchronously, so invoke returns before the removal finishes, and results show
            // up only through the passed states.
            scope.launch {
                removeMemberCoroutine(
                    repository,
                    id,
                    context,
                    nombre,
                    groupId,
                    profileRepository,
                    grupo,
                    members,
                    error,
                    usernames
                )
            }
        }
    }
}
