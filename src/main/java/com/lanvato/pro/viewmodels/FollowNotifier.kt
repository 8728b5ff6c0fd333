/*
 * Runs after a follow write succeeds. If the user was not already following, it sends the seller a
 * new-follower notification. It calls onDone in every case.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.auth.FirebaseAuth

internal class FollowNotifier(
    private val currentlyFollowing: Boolean,
    private val model: HomeViewModel,
    private val sellerUid: String,
    private val onDone: () -> Unit,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        if (!currentlyFollowing) {
            // Follower name falls back from the display name, to the part of the email before @,
            // to a fixed default.
            val followerName = FirebaseAuth.getInstance().currentUser?.displayName
                ?: FirebaseAuth.getInstance().currentUser?.email?.substringBefore("@")
                ?: "Un utilisateur"
            model.pushSellerNotification(
                sellerUid,
                "Nouvel abonné",
                "$followerName s’est abonné à votre profil.",
                "follow"
            )
        }
        onDone()
    }
}
