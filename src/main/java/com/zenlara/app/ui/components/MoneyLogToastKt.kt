/*
 * Shows an error message as a toast once each time the error value changes; null or blank values
 * show nothing.
 */
@file:JvmName("MoneyLogToastKt")

package com.zenlara.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun ToastOnError(error: String?) {
    val context = LocalContext.current
    LaunchedEffect(error) {
        if (!error.isNullOrBlank()) MoneyLogToast.show(context, error)
    }
}
