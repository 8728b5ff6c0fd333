/*
 * Checks that the messaging service turns an incoming chat push into a posted notification. A data
 * bundle with type, sender, conversation, title and body goes straight to onMessageReceived. The
 * test then asks Robolectric's notification manager for exactly one notification, with the title
 * and body as its text and a tap intent aimed at MainActivity that carries the type and sender.
 */
package com.lanvato.pro.messaging

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KoloFirebaseMessagingServiceTest {
    @Test
    fun aChatPushPostsANotificationWhoseTapCarriesTheConversation() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants the notification permission up front, so posting is not held back by the runtime
        // permission newer Android versions ask for.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setupService creates the service and runs its lifecycle, so it is ready to take a
        // message as the system would hand it one.
        val service = Robolectric.setupService(KoloFirebaseMessagingService::class.java)
        val data = Bundle().apply {
            putString("type", "chat_message")
            putString("senderId", "peer42")
            putString("conversationId", "me_peer42")
            putString("title", "Papa Joe")
            putString("body", "Toujours disponible ?")
        }
        service.onMessageReceived(RemoteMessage(data))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also fails if the push posted no notification or more than one.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Papa Joe", shadowOf(notification).contentTitle)
        assertEquals("Toujours disponible ?", shadowOf(notification).contentText)
        // savedIntent is the Intent the PendingIntent was built from, so its component and extras
        // are what a tap would deliver to the app.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("com.lanvato.pro.MainActivity", tap.component?.className)
        assertEquals("chat_message", tap.getStringExtra("type"))
        assertEquals("peer42", tap.getStringExtra("senderId"))
    }
}
