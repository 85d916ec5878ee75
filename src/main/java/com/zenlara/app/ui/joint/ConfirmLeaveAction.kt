/*
 * Confirm handler for leaving a group. When invoked as a plain function, it clears the pending
 * confirmation state and then launches leaveGroupCoroutine in the given scope. It passes along the
 * stored member id, context, callback and error state.
 */
package com.zenlara.app.ui.joint

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.JointGroupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cierra la confirmación y deja al usuario fuera del grupo. */
internal class ConfirmLeaveAction(
    private val scope: CoroutineScope,
    private val confirmarSalida: MutableState<String?>,
    private val repository: JointGroupRepository,
    private val memberId: String,
    private val context: Context,
    private val onLeft: () -> Unit,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the dialog closes at once, even while the request is still
        // running or if it later fails.
        confirmarSalida.value = null
        scope.launch {
            leaveGroupCoroutine(
                repository,
                memberId,
                context,
                onLeft,
                error
            )
        }
    }
}
