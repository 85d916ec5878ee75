/*
 * A reusable function object that maps a regex match to its whole matched text.
 */
package com.zenlara.app.ui.settings

import kotlin.text.MatchResult

/** `(MatchResult) -> mr.value` sin lambda. */
internal object TarjetasMatchValue : (MatchResult) -> String {
    override fun invoke(mr: MatchResult): String = mr.value
}
