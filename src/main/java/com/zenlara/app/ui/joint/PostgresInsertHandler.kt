/*
 * Passes only the Insert actions from channel callbacks on to the producer scope.
 */
package com.zenlara.app.ui.joint

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.channels.ProducerScope

class PostgresInsertHandler(
    private val scope: ProducerScope<PostgresAction.Insert>,
) : (PostgresAction) -> Unit {
    override fun invoke(action: PostgresAction) {
        // Other actions are ignored; trySend does not suspend.
        if (action is PostgresAction.Insert) scope.trySend(action)
    }
}
