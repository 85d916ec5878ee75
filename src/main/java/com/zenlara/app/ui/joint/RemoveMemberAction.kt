/*
 * Decides what the action on one member does, based on its status and on whether it is the current
 * user. An active member other than userId is only stored in confirmarSacarState, so a dialog can
 * ask for confirmation. A pending member has its invite cancelled and the group reloaded. Every
 * other case reloads the group and then asks to confirm leaving through confirmarSalidaState.
 */
package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.JointMember
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.ProfileRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Acción sobre un miembro: otro miembro activo → confirmación para sacarlo;
 * pendiente → se cancela la invitación; el resto → refresca y pide confirmar la salida.
 */
internal class RemoveMemberAction(
    private val member: JointMember,
    private val userId: String,
    private val scope: CoroutineScope,
    private val confirmarSacarState: MutableState<JointMember?>,
    private val memberId: String,
    private val repository: JointGroupRepository,
    private val groupId: String,
    private val profileRepository: ProfileRepository,
    private val grupoState: MutableState<JointGroup?>,
    private val membersState: MutableState<List<JointMember>>,
    private val errorState: MutableState<String?>,
    private val usernamesState: MutableState<Map<String, String>>,
    private val confirmarSalidaState: MutableState<String?>
) : () -> Unit {
    override fun invoke(): Unit {
        // For example, status "active" with a different userId lands here. The same status with
        // the current userId, or any status other than "pending", goes to the next branch.
        if (member.status == "active" && member.userId != userId) {
            // Sacar a otro miembro activo pide confirmación.
            setConfirmarSacar(confirmarSacarState, member)
        } else if (member.status != "pending") {
            // El propio usuario: salida con confirmación.
            scope.launch {
                try {
                    // Refresh failures are swallowed, so the leave confirmation still opens,
                    // possibly over stale data.
                    refreshGroupMembers(
                        repository = repository,
                        groupId = groupId,
                        profileRepository = profileRepository,
                        grupoState = grupoState,
                        membersState = membersState,
                        errorState = errorState,
                        usernamesState = usernamesState
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops instead of falling through
                    // to the confirmation.
                    throw e
                } catch (e: Exception) {
                    // Ignorado.
                }
                // Runs after the refresh has finished or failed, because it is in the same
                // coroutine.
                setConfirmarSalida(confirmarSalidaState, memberId)
            }
        } else {
            scope.launch {
                try {
                    // The refresh runs only if cancelInvite returns without throwing. A failure in
                    // either step ends in the same generic error.
                    repository.cancelInvite(memberId)
                    refreshGroupMembers(
                        repository = repository,
                        groupId = groupId,
                        profileRepository = profileRepository,
                        grupoState = grupoState,
                        membersState = membersState,
                        errorState = errorState,
                        usernamesState = usernamesState
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    android.util.Log.e(
                        "MoneyLog",
                        "No se pudo actualizar",
                        com.zenlara.app.logging.LogSafe.of(e)
                    )
                    // Sets the same message whether the cancel or the refresh failed.
                    setError(errorState, "No se pudo actualizar.")
                }
            }
        }
    }
}
