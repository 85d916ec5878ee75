/*
 * Asks the repository to take this member out of the group. Only on success does it show a toast
 * and call onLeft. Any failure other than cancellation is logged and put in the error state
 * instead.
 */
package com.zenlara.app.ui.joint

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.util.concurrent.CancellationException

/** Sale del grupo, avisa con un toast y notifica al caller. */
internal suspend fun leaveGroupCoroutine(
    repository: JointGroupRepository,
    memberId: String,
    context: Context,
    onLeft: () -> Unit,
    error: MutableState<String?>
) {
    try {
        repository.leaveGroup(memberId)
        MoneyLogToast.show(context, "Saliste del grupo.")
        // Called last, after the toast, and skipped entirely when leaveGroup throws.
        onLeft()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failure.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo salir del grupo", LogSafe.of(e))
        error.value = "No se pudo salir del grupo."
    }
}
