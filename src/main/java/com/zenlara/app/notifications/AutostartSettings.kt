package com.zenlara.app.notifications

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Atajos a las pantallas de "autoarranque" que algunos fabricantes ocultan.
 */
object AutostartSettings {

    /**
     * Order matters: intentOrNull returns the first entry that resolves, so for a package listed
     * twice the first activity wins.
     */
    private val CANDIDATES = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
        "com.asus.mobilemanager" to "com.asus.mobilemanager.entry.FunctionActivity",
    )

    /** Marcas que se tratan como agresivas con los procesos en segundo plano. */
    private val AGGRESSIVE = setOf(
        "xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "realme",
        "vivo", "oneplus", "letv", "asus", "meizu",
    )

    /**
     * Substring match on both BRAND and MANUFACTURER, so "redmi note" or a lowercase manufacturer
     * containing "honor" also counts.
     */
    fun isAggressiveVendor(): Boolean {
        val brand = Build.BRAND.lowercase()
        val mfr = Build.MANUFACTURER.lowercase()
        return AGGRESSIVE.any { brand.contains(it) || mfr.contains(it) }
    }

    /** Devuelve el primer Intent de autoarranque que existe, o null si no hay. */
    fun intentOrNull(context: Context): Intent? {
        for ((pkg, cls) in CANDIDATES) {
            val intent = Intent().setComponent(ComponentName(pkg, cls))
            // Only components that resolve on this device are returned; absent vendor screens are
            // skipped rather than crashing startActivity.
            if (context.packageManager.resolveActivity(intent, 0) != null) {
                // Needed because the context may not be an Activity.
                return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        return null
    }

    /** Abre la pantalla de autoarranque. Devuelve si pudo abrirla. */
    fun open(context: Context): Boolean {
        val intent = intentOrNull(context) ?: return false
        // A resolved activity may still refuse to start (for example not exported), so any
        // exception means false.
        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
