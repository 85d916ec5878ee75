/*
 * Shows the app name with the installed version below it.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.BuildConfig

/** Acerca de: el nombre de la app y la versión instalada. */
@Composable
fun AboutScreen() {
    Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
        Text("MoneyLog", style = MaterialTheme.typography.titleMedium)
        // An empty version name falls back to the numeric version code, so the line still names
        // the installed build.
        Text("Versión ${BuildConfig.VERSION_NAME.ifEmpty { BuildConfig.VERSION_CODE.toString() }}", style = MaterialTheme.typography.bodySmall)
    }
}
