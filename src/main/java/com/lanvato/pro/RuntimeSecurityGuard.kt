package com.lanvato.pro

import android.content.Context
import java.io.File

/** Refuses a rooted device: an su binary in Android's system folders gives the reason. */
object RuntimeSecurityGuard {
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su")

    /**
     * Returns null when neither path exists. Otherwise the message names the first path found.
     */
    fun compromiseReason(context: Context): String? =
        suPaths.firstOrNull { File(it).exists() }?.let { "Appareil rooté détecté ($it). LanvaTo ne peut pas s'exécuter sur cet appareil." }
}
