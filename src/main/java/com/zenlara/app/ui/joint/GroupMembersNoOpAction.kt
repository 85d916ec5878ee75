package com.zenlara.app.ui.joint

/** Acción vacía para la pantalla de miembros del grupo. */
internal object GroupMembersNoOpAction : () -> Unit {
    /**
     * Stands in where the members screen needs a click handler that does nothing; it keeps no
     * state, so one shared instance is enough.
     */
    override fun invoke() {
        // No-op.
    }
}
