/*
 * Tears down a joint chat's live feed when its Compose effect is disposed: it cancels the
 * message-collecting job, then launches a coroutine in the given scope that marks the group read
 * for the user and removes the realtime channel.
 */
package com.zenlara.app.ui.joint

import androidx.compose.runtime.DisposableEffectResult
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.repository.JointMessageRepository
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

private class JointChatChannelDisposable(
    private val collectJob: Job,
    private val scope: CoroutineScope,
    private val messageRepository: JointMessageRepository,
    private val groupId: String,
    private val userId: String,
    private val realtimeChannel: RealtimeChannel,
) : DisposableEffectResult {
    override fun dispose() {
        collectJob.cancel()
        // NonCancellable replaces the scope's Job, so this cleanup still runs even if that scope
        // is already being cancelled.
        scope.launch(NonCancellable) {
            messageRepository.markRead(groupId, userId)
            SupabaseClientProvider.client.realtime.removeChannel(realtimeChannel)
        }
    }
}
