/*
 * Deletes a joint group after the user confirms. It closes the dialog at once, then deletes in a
 * coroutine. On success it shows a toast and calls onLeft; on any other failure it logs the error
 * and sets errorState.
 */
package com.zenlara.app.ui.joint

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.ui.components.MoneyLogToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirma el borrado del grupo y avisa con [onLeft] si sale bien. */
internal class ConfirmDeleteGroupAction(
    private val scope: CoroutineScope,
    private val confirmarBorrarState: MutableState<Boolean>,
    private val repository: JointGroupRepository,
    private val groupId: String,
    private val context: Context,
    private val onLeft: () -> Unit,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke(): Unit {
        // The dialog closes before the launch, so it is gone even when the deletion later fails.
        setConfirmarBorrar(confirmarBorrarState, false)
        scope.launch {
            try {
                repository.deleteGroup(groupId)
                MoneyLogToast.show(context, "Grupo borrado.")
                // Runs only if deleteGroup returned without throwing.
                onLeft()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally and is not shown as an
                // error.
                throw e
            } catch (e: Exception) {
                android.util.Log.e(
                    "MoneyLog",
                    "No se pudo borrar el grupo",
                    com.zenlara.app.logging.LogSafe.of(e)
                )
                setError(errorState, "No se pudo borrar el grupo.")
            }
        }
    }
}
