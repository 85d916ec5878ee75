package com.zenlara.app.ui.settings

import com.zenlara.app.export.ExcelExporter
import java.io.OutputStream

/** Escritura de la plantilla a un stream. */
internal object ExportTemplateWriter : (OutputStream) -> Unit {
    /**
     * Writes only the empty template; the stream is closed by the caller, not here.
     */
    override fun invoke(out: OutputStream) {
        ExcelExporter.exportTemplate(out)
    }
}
