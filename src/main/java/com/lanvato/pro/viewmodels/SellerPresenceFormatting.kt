/*
 * Turns a profile's presence data into a localized status label. labelFromProfileData pulls out
 * the presence entry with its keys stringified, strips the typing fields and hands the result to
 * labelFromPresenceMap. That function chooses typing, unavailable, online, idle, or an
 * offline-since text, based on how long ago the lastSeenAt timestamp was.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.Timestamp
import com.lanvato.pro.managers.LocalizationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SellerPresenceFormatting {
    fun labelFromProfileData(data: Map<String, Any?>): String {
        val presence = (data["presence"] as? Map<*, *>)
            ?.mapKeys { it.key.toString() }
            ?.mapValues { it.value }
            ?: emptyMap()
        // Removing isTyping means a label built from profile data never shows typing.
        val normalized = presence.toMutableMap().apply {
            remove("isTyping")
            remove("typingTo")
        }
        return labelFromPresenceMap(normalized, System.currentTimeMillis())
    }

    fun labelFromPresenceMap(presence: Map<String, Any?>, nowMs: Long = System.currentTimeMillis()): String {
        val lastSeen = (presence["lastSeenAt"] as? Timestamp)?.toDate()?.time
        val isTyping = (presence["isTyping"] as? Boolean) == true
        val localization = LocalizationManager.instance
        if (isTyping) return localization.localized("chat.typing")
        if (lastSeen == null) return localization.localized("chat.status_unavailable")

        // Future timestamps clamp to zero elapsed time, so clock skew reads as online.
        val elapsedSec = ((nowMs - lastSeen) / 1000L).coerceAtLeast(0L)
        // For example, 90 s gives online, 600 s gives idle, 2700 s gives the minutes text with 45,
        // and 18000 s gives the hours text with 5.
        return when {
            elapsedSec < 2 * 60L -> localization.localized("chat.online")
            elapsedSec < 15 * 60L -> localization.localized("chat.idle")
            else -> {
                val minutes = elapsedSec / 60L
                val hours = elapsedSec / 3600L
                val days = elapsedSec / 86_400L
                when {
                    minutes < 60L -> String.format(localization.localized("chat.offline_ago_min"), minutes)
                    hours < 24L -> String.format(localization.localized("chat.offline_ago_hour"), hours)
                    days < 7L -> String.format(localization.localized("chat.offline_ago_day"), days)
                    else -> {
                        // From a week on, the full date is shown in Lingala, English or, by
                        // default, French.
                        val locale = when (localization.currentLanguage.value.code) {
                            "ln" -> Locale("ln")
                            "en" -> Locale.ENGLISH
                            else -> Locale.FRENCH
                        }
                        val formattedDate = SimpleDateFormat("d MMMM yyyy", locale).format(Date(lastSeen))
                        String.format(localization.localized("chat.offline_on"), formattedDate)
                    }
                }
            }
        }
    }
}
