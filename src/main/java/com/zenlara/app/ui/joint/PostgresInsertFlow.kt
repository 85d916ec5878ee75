/*
 * Feeds realtime Insert events into a producer: a handler is registered on the channel, then
 * awaitClose suspends until the scope closes.
 */
package com.zenlara.app.ui.joint

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Insert 이벤트를 ProducerScope 로 보내고, 닫힐 때 콜백과 구독을 해제
 */
private suspend fun ProducerScope<PostgresAction.Insert>.awaitPostgresInserts(
    channel: RealtimeChannel,
    config: PostgresJoinConfig,
) {
    val id = channel.callbackManager.addPostgresCallback(config, PostgresInsertHandler(this))
    // On close, the remover unregisters the callback by that id and removes the config.
    awaitClose(PostgresCallbackRemover(channel, id, config))
}
