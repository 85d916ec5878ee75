/*
 * Dismiss handler for the remove-member dialog: it closes the dialog without removing anyone.
 */
package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.JointMember

/** Cierra el diálogo de sacar miembro. */
internal class DismissRemoveConfirmAction(private val confirmarSacar: MutableState<JointMember?>) : () -> Unit {
    override fun invoke() {
        // Null means no member is pending confirmation.
        confirmarSacar.value = null
    }
}
