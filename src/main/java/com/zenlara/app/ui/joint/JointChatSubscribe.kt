/*
 * Subscribes the given realtime channel, suspending until subscribe returns.
 */
package com.zenlara.app.ui.joint

import io.github.jan.supabase.realtime.RealtimeChannel

private suspend fun subscribeChannel(realtimeChannel: RealtimeChannel) {
    realtimeChannel.subscribe()
}
