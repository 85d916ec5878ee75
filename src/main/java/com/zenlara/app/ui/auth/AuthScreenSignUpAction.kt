/*
 * Starts a sign-up when invoked, passing the screen's form state, repositories, coroutine scope
 * and success callback on to signUp, but only while loading is false.
 */
package com.zenlara.app.ui.auth

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function0<Unit> lets an instance be passed wherever a () -> Unit callback is
 * expected.
 */
internal class AuthScreenSignUpAction(
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val error: MutableState<String?>,
    private val repository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val onAuthenticated: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val mode: MutableState<AuthMode>
) : Function0<Unit> {
    // Ignores the tap while a request is still in flight.
    override fun invoke() {
        if (!loading.value) {
            // The arguments follow signUp's positional order, not the constructor's: loading comes
            // after onAuthenticated here.
            signUp(
                scope,
                username,
                error,
                repository,
                profileRepository,
                onAuthenticated,
                loading,
                email,
                password,
                mode
            )
        }
    }
}
