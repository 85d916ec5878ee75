/*
 * A callable save handler: each call checks the username state and, when it holds text, launches
 * runProfileSave in the given scope with the same state holders it was built with.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenlara.app.data.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileSettingsSaveAction(
    private val scope: CoroutineScope,
    private val usernameDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String?>,
    private val repository: ProfileRepository,
    private val userId: String,
    private val savedDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val username by usernameDelegate
        var error by errorDelegate

        // Whitespace-only names count as blank, so "  " sets the error and returns before any
        // coroutine starts.
        if (username.isBlank()) {
            error = "El nombre de usuario no puede estar vacío."
            return
        }
        scope.launch {
            // The MutableState holders are passed, not snapshots of their values.
            runProfileSave(
                repository = repository,
                userId = userId,
                usernameState = usernameDelegate,
                errorState = errorDelegate,
                savedState = savedDelegate
            )
        }
    }
}
