package com.lanvato.pro.messaging

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Keeps this install's push token in the user's profile (fcmTokens). Without a configured Firebase
 * project there is no token to fetch, and nothing is done.
 */
object FcmTokenRegistrar {
    fun sync(context: Context, uid: String) {
        // Returns before touching FirebaseMessaging, which needs an initialized Firebase app.
        if (FirebaseApp.getApps(context).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> saveToken(uid, token) }
    }

    fun removeInstallToken(context: Context, uid: String) {
        if (FirebaseApp.getApps(context).isEmpty()) return
        // The token arrives asynchronously. If fetching it fails, nothing is removed.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            profile(uid).set(mapOf("fcmTokens" to FieldValue.arrayRemove(token)), SetOptions.merge())
        }
    }

    internal fun saveToken(uid: String, token: String) {
        // Merge keeps the profile's other fields. arrayUnion adds the token only once, so repeated
        // syncs don't duplicate it.
        profile(uid).set(
            mapOf("fcmTokens" to FieldValue.arrayUnion(token), "updatedAt" to FieldValue.serverTimestamp()),
            SetOptions.merge()
        )
    }

    private fun profile(uid: String) = FirebaseFirestore.getInstance().collection("profiles").document(uid)
}
