/*
 * The import flag lives in a Compose MutableState that the caller owns and passes into every
 * helper. The finish routine runs in the caller's coroutine scope, writes the seen flags for the
 * given user, and then hands the current flag value to onDone.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.UserPreferencesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Import onboarding screen: reading and writing its import flag and running
// the finish step that stores the onboarding flags for the user.

/* ─── Onboarding import ─── */

private fun importOnboardingImported(importState: MutableState<Boolean>): Boolean =
    importState.value

private fun setImportOnboardingImported(importState: MutableState<Boolean>, value: Boolean) {
    importState.value = value
}

private fun finishImport(
    scope: CoroutineScope,
    userId: String,
    onDone: (Boolean) -> Unit,
    importState: MutableState<Boolean>
) {
    scope.launch {
        try {
            // A new repository is built on every finish, so nothing is kept between calls.
            val prefs = com.zenlara.app.data.repository.UserPreferencesRepository()
            prefs.setOnboardingImportSeen(userId, true)
            // Con l'import eseguito, anche gli step di conti e categorie
            // vengono segnati come visti.
            if (importOnboardingImported(importState)) {
                prefs.setOnboardingAccountsSeen(userId, true)
                prefs.setOnboardingCategoriesSeen(userId, true)
            }
        } catch (e: CancellationException) {
            // Rethrowing lets a cancelled scope stop here, and onDone is then never called.
            throw e
        } catch (e: Exception) {
            // Best-effort: se la preferenza non si scrive, non blocchiamo lo step corrente.
        }
        // This runs even when the writes failed, and it reads the flag again at this point, so a
        // change made during the writes is reported.
        onDone(importOnboardingImported(importState))
    }
}

private fun importOnboardingInnerFlag(flagState: MutableState<Boolean>): Boolean =
    flagState.value

/**
 * Only this setter changes the inner flag, which the finish routine never reads.
 */
private fun setImportOnboardingInnerFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}
