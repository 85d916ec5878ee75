/*
 * Checks under Robolectric that the app's strings, a drawable, a font and a bundled asset load
 * through their R ids and read back the expected values.
 */
package com.zenlara.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun appStringsAndDrawablesLoadUnderTheCommittedIds() {
        assertEquals("MoneyLog", context.getString(R.string.app_name))
        assertEquals("No se pudo guardar el monto.", context.getString(R.string.error_save_amount))
        // A fixed numeric id is checked against its entry name, so renumbered resource ids fail
        // here.
        assertEquals("ic_3d_bank", context.resources.getResourceEntryName(0x7f050015))
        assertNotNull(context.getDrawable(R.drawable.ic_ph_receipt))
        assertNotNull(context.resources.getFont(R.font.fredoka_semibold))
        context.assets.open("legal/terminos.md").use { assertEquals('#'.code, it.read()) }
    }
}
