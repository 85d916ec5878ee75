/*
 * Turns one map entry into its key followed by its value as signed money text.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.format.MoneyFormat

private object ProvisioningNoteFormat : (Map.Entry<String, Double>) -> CharSequence {
    override fun invoke(line: Map.Entry<String, Double>): CharSequence =
        "${line.key} ${MoneyFormat.signed(line.value)}"
}
