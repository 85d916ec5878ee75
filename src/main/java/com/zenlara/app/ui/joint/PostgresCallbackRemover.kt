/*
 * Undoes one Postgres change subscription: it removes the callback stored under id from the
 * channel's callback manager, then removes the join config.
 */
package com.zenlara.app.ui.joint

import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel

/**
 * callbackManager 에 등록한 콜백과 Postgres 변경 구독을 제거.
 */
class PostgresCallbackRemover(
    private val channel: RealtimeChannel,
    private val id: Long,
    private val config: PostgresJoinConfig,
) : () -> Unit {
    override fun invoke() {
        channel.callbackManager.removeCallbackById(id)
        // Called with channel as the receiver of the block.
        with(channel) { removePostgresChange(config) }
    }
}
