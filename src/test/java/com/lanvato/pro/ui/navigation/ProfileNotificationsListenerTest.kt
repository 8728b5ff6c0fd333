/*
 * Checks that a profile notification listener, once observing a signed-in user, counts an unread
 * notification and posts it as a system notification whose text is a fixed line rather than the
 * stored body, because hiding sensitive bodies is switched on first. Everything runs under
 * Robolectric, so the posted notification is read back from the shadow NotificationManager.
 */
package com.lanvato.pro.ui.navigation

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileNotificationsListenerTest {
    @Test
    fun aNewNotificationIsCountedAndPostedWithItsBodyHiddenWhenAsked() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Posting notifications needs this runtime permission from Android 13 on, so it is granted
        // before the listener can post anything.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = SettingsManager(app).apply { setHideSensitiveNotificationBody(true) }
        val uid = signIn().uid
        // Observation starts before either write, so both documents reach the listener after it
        // has registered.
        val listener = ProfileNotificationsListener(app, settings).apply { observe(uid) }
        val notifications = FirebaseFirestore.getInstance().collection("profiles").document(uid).collection("notifications")
        // This document has no createdAt, and the test expects only the other one to be counted.
        notifications.add(mapOf("title" to "Message", "body" to "Salut", "type" to "chat_message", "isRead" to false)) // not in the list
        notifications.add(
            mapOf("title" to "Nouvel abonné", "body" to "Kiki s'est abonné", "type" to "follow", "isRead" to false, "createdAt" to FieldValue.serverTimestamp())
        )
        // Snapshot events arrive through main-looper posts, so the count is polled rather than
        // read at once.
        awaitUntil("counted") { listener.unreadCount.value == 1 }
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single { shadowOf(it).contentTitle == "Nouvel abonné" }
        // The stored body "Kiki s'est abonné" must not appear: the fixed line replaces it.
        assertEquals("Nouvelle activité dans LanvaTo", shadowOf(posted).contentText)
        listener.stop()
    }
}
