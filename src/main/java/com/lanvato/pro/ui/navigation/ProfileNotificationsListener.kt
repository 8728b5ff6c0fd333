package com.lanvato.pro.ui.navigation

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.messaging.KoloFirebaseMessagingService
import com.lanvato.pro.ui.home.listedNotifications
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the signed-in user's in-app notifications: counts the unread ones, and posts a phone
 * notification for each one that arrives while the app runs (the body hidden when the user asked).
 */
class ProfileNotificationsListener(
    private val context: Context,
    private val settingsManager: SettingsManager
) {
    private var registration: ListenerRegistration? = null
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    fun observe(uid: String) {
        // Stopping first means at most one Firestore listener runs; observing another uid replaces
        // the previous one.
        stop()
        // A fresh known set for each observe, so a new user's existing notifications are not
        // posted.
        var known: Set<String>? = null
        registration = FirebaseFirestore.getInstance().collection("profiles").document(uid)
            .collection("notifications")
            .addSnapshotListener { snapshot, _ ->
                // A failed read (no snapshot) keeps the count and what was already known.
                val docs = snapshot?.documents ?: return@addSnapshotListener
                // The count is of what the notifications list shows.
                _unreadCount.value = listedNotifications(docs).count { !it.isRead }
                // The first answer is what was already there; only later arrivals are posted.
                known?.let { seen ->
                    docs.filter { it.id !in seen && it.getBoolean("isRead") != true }.forEach { doc ->
                        postPhoneNotification(
                            context,
                            KoloFirebaseMessagingService.CHANNEL_ACTIVITY,
                            "Activité",
                            doc.getString("title") ?: "LanvaTo",
                            doc.getString("body").orEmpty(),
                            doc.id.hashCode(),
                            settingsManager.hideSensitiveNotificationBody()
                        )
                    }
                }
                // The known set is replaced by each snapshot. A removed document that comes back
                // counts as new and is posted again.
                known = docs.map { it.id }.toSet()
            }
    }

    fun stop() {
        registration?.remove()
        registration = null
        // Stopping resets the badge to 0 so a signed-out user shows no count.
        _unreadCount.value = 0
    }
}
