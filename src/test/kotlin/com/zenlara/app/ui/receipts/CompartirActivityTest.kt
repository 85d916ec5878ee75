/*
 * Checks that CompartirActivity, given an ACTION_SEND intent carrying a PDF stream, copies the
 * file into cacheDir/receipts and leaves it in Compartido.pendiente flagged as a PDF. The activity
 * must also start MainActivity and finish itself. The shared file is written to filesDir first so
 * that its file: URI resolves to real content.
 */
package com.zenlara.app.ui.receipts

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompartirActivityTest {
    @Test
    fun sharedPdfIsCopiedToTheCacheAndLeftForTheReceiptScreen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val enviado = File(app.filesDir, "boleta.pdf").apply { writeText("%PDF-1.4 boleta") }
        val intent = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(enviado))
        val activity = Robolectric.buildActivity(CompartirActivity::class.java, intent).create().get()
        // pendiente is already set when create() returns; the !! fails the test if onCreate left
        // nothing behind.
        val pendiente = Compartido.pendiente!!
        assertTrue(pendiente.esPdf)
        // Comparing the parent directory rather than the full path lets the copy keep any name, as
        // long as it lands in the receipts cache folder.
        assertEquals(File(app.cacheDir, "receipts"), File(pendiente.uri.path!!).parentFile)
        assertEquals("%PDF-1.4 boleta", File(pendiente.uri.path!!).readText())
        // The next started activity recorded by the shadow shows where the user is sent after the
        // share.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
