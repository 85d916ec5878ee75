/*
 * Stands in for ImportDataButton (src/main/java/com/zenlara/app/ui/settings/ImportDataButton.kt, the
 * SETTINGS issue) while that file is still listed in excluded-sources.txt, so that the onboarding's
 * import step compiles. It shows nothing, so that step offers only "empezar de cero".
 * Delete this file as soon as ImportDataButton.kt leaves excluded-sources.txt.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.Composable

@Composable
fun ImportDataButton(
    userId: String,
    onImported: () -> Unit = {},
    onSavingChange: (Boolean) -> Unit = {},
) {
}
