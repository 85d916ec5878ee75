package com.zenlara.app

import androidx.compose.runtime.MutableState
import com.zenlara.app.i18n.STRINGS_EN
import com.zenlara.app.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Called when the user picks a language: switches the UI strings right away and
// launches the background language update for the user.
class LanguagePicked(private val scope: CoroutineScope, private val stringsState: MutableState<Strings>, private val userId: String, private val languageErrorState: MutableState<String>) : (Strings) -> Unit {
    override fun invoke(picked: Strings) {
        // Strings swap before the update is launched, so the UI changes even if the update later
        // fails.
        this.stringsState.value = picked
        // Identity check against the English table: any table other than STRINGS_EN, including an
        // equal copy, is sent as "es".
        val code: String = if (picked === STRINGS_EN) "en" else "es"
        this.scope.launch(block = LanguageChangeBlock(this.userId, code, this.languageErrorState))
    }
}
