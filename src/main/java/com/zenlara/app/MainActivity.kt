/*
 * Hosts the Compose UI and turns incoming intents into state that MoneyLogRoot reads. onCreate and
 * onNewIntent run the same steps: read an invite token, then classify the auth deep link and hand
 * it to Supabase. All fields are Compose mutable state, so each change recomposes the root. The UI
 * clears the token and the recovery flag through callbacks.
 */
package com.zenlara.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.ui.theme.MoneyLogTheme
import io.github.jan.supabase.gotrue.handleDeeplinks

class MainActivity : ComponentActivity() {
    /** Bumped each time a handled auth deep link imports a session. */
    private var authDeeplinkTick by mutableStateOf(0)
        private set

    /** True when an auth deep link other than a password reset was received. */
    private var cameFromEmailConfirm by mutableStateOf(false)

    /** True when the current session came from a password reset link ("lupa password").
     *  Kept true until the user finishes/cancels the reset. */
    private var cameFromPasswordRecovery by mutableStateOf(false)

    private var pendingInviteToken by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees the token.
        pendingInviteToken = extractInviteToken(intent)
        handleAuthDeeplink(intent)
        setContent {
            // Cap font scaling at 1.3x so users with large system font sizes
            // don't break tight layouts.
            val baseDensity = LocalDensity.current
            // A system fontScale of 1.5 becomes 1.3, while 1.0 stays 1.0; pixel density is kept as
            // is.
            val cappedDensity = Density(
                density = baseDensity.density,
                fontScale = minOf(baseDensity.fontScale, 1.3f),
            )
            CompositionLocalProvider(LocalDensity provides cappedDensity) {
                MoneyLogTheme {
                    Surface {
                        MoneyLogRoot(
                            pendingInviteToken = pendingInviteToken,
                            onInviteTokenConsumed = { pendingInviteToken = null },
                            authDeeplinkTick = authDeeplinkTick,
                            cameFromEmailConfirm = cameFromEmailConfirm,
                            cameFromPasswordRecovery = cameFromPasswordRecovery,
                            onPasswordRecoveryDone = { cameFromPasswordRecovery = false },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent instead of the launch intent.
        setIntent(intent)
        // Always replaces any token from an earlier intent that the UI has not consumed yet.
        pendingInviteToken = extractInviteToken(intent)
        handleAuthDeeplink(intent)
    }

    private fun handleAuthDeeplink(intent: Intent) {
        // Only login-callback links are classified; every intent still reaches handleDeeplinks
        // below.
        if (intent.data?.host == "login-callback") {
            // Parse type= from the fragment (e.g. type=signup or type=recovery) before
            // importing the session. "recovery" means a password reset rather than a confirmation.
            val type = intent.data?.fragment
                ?.split("&")
                ?.map { it.split("=", limit = 2) }
                ?.firstOrNull { it.size == 2 && it[0] == "type" }
                ?.get(1)

            if (type == "recovery") {
                cameFromPasswordRecovery = true
            } else {
                // Set for every type that is not recovery, including a missing type; nothing in
                // this class resets it.
                cameFromEmailConfirm = true
            }
            Log.d("MoneyLog", "Auth deep link received (login-callback, type=$type)")
        }
        // The callback runs only after a session is imported, and the changed tick value lets the
        // UI react.
        SupabaseClientProvider.client.handleDeeplinks(intent) {
            Log.d("MoneyLog", "Auth deep link imported a session successfully")
            authDeeplinkTick++
        }
    }
}
