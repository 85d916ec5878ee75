package com.zenlara.app

import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part that Robolectric leaves out: when the app's process starts, Android creates the content
 * providers its manifest declares before the first activity; androidx.startup's InitializationProvider
 * starts WorkManager there.
 */
fun createManifestProviders(context: Context) {
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/**
 * The start command (tools/start.sh), not a test: Robolectric creates MoneyLogApplication and then MainActivity
 * from the launcher intent, or from the deep link in -Dstart.link, against the running Supabase stand-in, lets it
 * settle and writes a picture of the screen to -Dstart.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // A fresh install: supabase-kt keeps its session in java.util.prefs on the JVM, which is
        // shared by every run on this machine, so the start uses an empty store of its own.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("moneylog-prefs").toString())
        val context = ApplicationProvider.getApplicationContext<MoneyLogApplication>()
        createManifestProviders(context)
        val link = System.getProperty("start.link").orEmpty()
        val intent = if (link.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(System.getProperty("start.seconds", "8").toInt() * 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(System.getProperty("start.png", "target/start.png")).absoluteFile
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("start: screen written to $file")
            }
        }
    }
}
