/*
 * Saves a language code to user preferences. saveLanguage turns failures into an error-state
 * message, while saveLanguagePreference lets them reach the caller and maps the English bundle, by
 * identity, to "en" and any other bundle to "es".
 */
package com.zenlara.app

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.i18n.STRINGS_EN
import com.zenlara.app.i18n.Strings
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException

private suspend fun saveLanguage(
    userId: String,
    code: String,
    languageError: MutableState<String>,
) {
    try {
        UserPreferencesRepository().setLanguage(userId, code)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        // The exception is passed through LogSafe.of before logging, and then the user-facing
        // message is set.
        Log.e(
            "MoneyLog", "No se pudo guardar el idioma",
            LogSafe.of(exception),
        )
        languageError.value = "No se pudo guardar el idioma."
    }
}

/** The Settings language picker's save: a failure reaches the caller, which shows its message. */
suspend fun saveLanguagePreference(userId: String, picked: Strings) =
    UserPreferencesRepository().setLanguage(userId, if (picked === STRINGS_EN) "en" else "es")
