/*
 * Stand-in for handleDeeplinks(intent) of supabase-kt's Android auth module, which 2.6.1 does not
 * ship for this build (the JVM flavour lacks it). It reads a moneylog://login-callback#access_token=…
 * link (scheme and host from the Auth config, implicit flow) and imports the session through the
 * 2.6.1 Auth API (parseFragmentAndImportSession).
 */
package io.github.jan.supabase.gotrue

import android.content.Intent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.user.UserSession

fun SupabaseClient.handleDeeplinks(intent: Intent, onSessionSuccess: (UserSession) -> Unit = {}) {
    val data = intent.data ?: return
    if (data.scheme != auth.config.scheme || data.host != auth.config.host) return
    val fragment = data.fragment ?: return
    auth.parseFragmentAndImportSession(fragment, onSessionSuccess)
}
