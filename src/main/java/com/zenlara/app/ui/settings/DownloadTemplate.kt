/*
 * Builds the Excel template and tries to save it to Downloads. If that works, it shows a toast. If
 * it fails, it offers the cached copy through a share chooser. File writing runs on the IO
 * dispatcher. Any failure ends as a message in errorState, which is cleared at the start so an old
 * error does not linger.
 */
package com.zenlara.app.ui.settings

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.zenlara.app.i18n.Strings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadTemplate(context: Context, strings: Strings, errorState: MutableState<String?>) {
    try {
        errorState.value = null
        val file = withContext(Dispatchers.IO) {
            saveTemplateFile(context, "plantilla_moneylog.xlsx", ExportTemplateWriter)
        }
        if (file == null) {
            MoneyLogToast.show(context, strings.savedToDownloads)
            return
        }
        // getUriForFile throws unless this authority and the cache path match a declared
        // FileProvider, and the catch below reports that.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Guardar plantilla"))
    } catch (c: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a template
        // error.
        throw c
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo generar la plantilla", LogSafe.of(e))
        errorState.value = "No se pudo generar la plantilla."
    }
}
