/*
 * Turns each incoming push message into a phone notification that can be tapped, and keeps the
 * signed-in user's push token current. The notification payload's title and body win over the data
 * fields, and the data fields fill the launch intent's extras. An id per conversation or product
 * lets a later message replace an earlier one. Channels are created before every post, and the
 * post is skipped when the platform withholds notification permission.
 */
package com.lanvato.pro.messaging

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanvato.pro.MainActivity
import com.lanvato.pro.R
import com.lanvato.pro.managers.SettingsManager

/**
 * Shows a push message as a phone notification whose tap opens MainActivity with the message's
 * type, senderId, conversationId, productId and commentId.
 */
class KoloFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // A token issued while nobody is signed in is not saved here.
        FirebaseAuth.getInstance().currentUser?.uid?.let { FcmTokenRegistrar.saveToken(it, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"].orEmpty()
        val title = message.notification?.title ?: data["title"] ?: "LanvaTo"
        val body = message.notification?.body ?: data["body"].orEmpty()
        // Messages of one conversation, or else of one product, share this id, so a new one
        // replaces the shown notification and reuses the same PendingIntent request code.
        // FLAG_UPDATE_CURRENT then puts in the newest extras. Without either id, the message id or
        // the body keeps notifications apart.
        val id = (data["conversationId"] ?: data["productId"] ?: message.messageId ?: body).hashCode()
        // The app's launcher activity (MainActivity) reads these extras.
        val open = (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).apply {
            // When an instance of the activity is already on top, these flags deliver the intent
            // to it instead of stacking a second one.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE, type)
            putExtra(MainActivity.EXTRA_NOTIFICATION_SENDER_ID, data["senderId"])
            putExtra(MainActivity.EXTRA_NOTIFICATION_CONVERSATION_ID, data["conversationId"])
            putExtra(MainActivity.EXTRA_NOTIFICATION_PRODUCT_ID, data["productId"])
            putExtra(MainActivity.EXTRA_NOTIFICATION_COMMENT_ID, data["commentId"])
        }
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on every pending intent.
        val tap = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // When sensitive bodies are hidden, the text becomes a generic line and the notification
        // is also kept off the lock screen.
        val hideBody = SettingsManager(this).hideSensitiveNotificationBody()
        val shownBody = if (hideBody) "Nouvelle activit\u00e9 dans LanvaTo" else body
        ensureChannels(this)
        // Only chat_message goes to the high-importance messages channel; every other type,
        // including an empty one, goes to the activity channel.
        val notification = NotificationCompat.Builder(this, if (type == "chat_message") CHANNEL_MESSAGES else CHANNEL_ACTIVITY)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.kolo_orange))
            .setContentTitle(title)
            .setContentText(shownBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(shownBody))
            .setVisibility(if (hideBody) NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // From Android 13, posting needs POST_NOTIFICATIONS; without it the message ends here with
        // no notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(this).notify(id, notification)
        }
    }

    companion object {
        const val CHANNEL_MESSAGES = "kolo_messages"
        const val CHANNEL_ACTIVITY = "kolo_activity"

        fun ensureChannels(context: Context) {
            // Channels exist only from Android 8. Creating a channel that already exists leaves
            // the user's importance setting as it was, so repeating this for each message does not
            // reset it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ACTIVITY, "Activit\u00e9", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}
