package com.lanvato.pro.ui.home

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

/**
 * NotificationsStore — source de vérité de la liste de notifications.
 *
 * Responsabilité unique : observer profiles/{uid}/notifications et exposer
 * la liste via [notifications].
 */
internal class NotificationsStore {

    private val db = FirebaseFirestore.getInstance()
    private var notificationsListenerRegistration: ListenerRegistration? = null
    private var currentUserIdForNotifications: String? = null

    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notifications: StateFlow<List<NotificationItem>> = _notifications

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    fun observe(uid: String) {
        // Re-observing the same uid while a listener is live is a no-op, so repeated calls never
        // stack listeners.
        if (currentUserIdForNotifications == uid && notificationsListenerRegistration != null) return
        // Clears the previous user's list and listener before switching, so one user's
        // notifications never show under another uid.
        stop()
        currentUserIdForNotifications = uid
        _isLoading.value = true
        // The server order by createdAt is ascending; the client re-sorts newest first after
        // filtering out message and chat_message types.
        notificationsListenerRegistration = db.collection("profiles")
            .document(uid)
            .collection("notifications")
            .orderBy("createdAt")
            .addSnapshotListener { snapshot, _ ->
                _isLoading.value = false
                // On a failed read (no snapshot) the current list is kept, as in refresh.
                _notifications.value = listedNotifications(snapshot?.documents ?: return@addSnapshotListener)
            }
    }

    /**
     * Rafraîchit la liste directement depuis le serveur (sans passer par le cache local).
     */
    fun refresh(uid: String) {
        // Records the uid so delete and markAsRead target this user even when no listener is
        // running. Another user's listener is stopped first, so a later observe of this uid starts
        // its own.
        if (uid != currentUserIdForNotifications) stop()
        currentUserIdForNotifications = uid
        _isLoading.value = true
        db.collection("profiles").document(uid)
            .collection("notifications")
            .orderBy("createdAt")
            .get(Source.SERVER)
            .addOnSuccessListener { snapshot ->
                _isLoading.value = false
                // Same mapping and filtering as the snapshot listener, so both paths produce
                // identical lists; on failure the current list is kept.
                _notifications.value = listedNotifications(snapshot.documents)
            }
            .addOnFailureListener { _isLoading.value = false }
    }

    /**
     * Supprime une notification de Firestore.
     * Le listener [observe] se déclenche automatiquement et retire l'élément de [notifications].
     */
    fun delete(item: NotificationItem) {
        // Without an observed or refreshed uid there is no document path, so nothing is deleted.
        val userId = currentUserIdForNotifications ?: return
        db.collection("profiles").document(userId)
            .collection("notifications").document(item.id)
            .delete()
    }

    /**
     * Marque une notification comme lue dans Firestore.
     * Le listener se déclenche automatiquement et met à jour [notifications].
     */
    fun markAsRead(item: NotificationItem) {
        val userId = currentUserIdForNotifications ?: return
        // Already-read items skip the write, avoiding a round trip that would change nothing.
        if (item.isRead) return
        db.collection("profiles").document(userId)
            .collection("notifications").document(item.id)
            .set(mapOf("isRead" to true), SetOptions.merge())
    }

    /**
     * Resets every piece of state, including the uid, so delete and markAsRead do nothing until
     * observe or refresh runs again.
     */
    fun stop() {
        notificationsListenerRegistration?.remove()
        notificationsListenerRegistration = null
        currentUserIdForNotifications = null
        _notifications.value = emptyList()
        _isLoading.value = false
    }
}

/**
 * The notifications as the list shows them, newest first. Documents without a title or body are
 * dropped, and so are message and chat_message types; a missing type becomes "system", a missing
 * timestamp the current time, and peerId falls back to actorId.
 */
internal fun listedNotifications(documents: List<DocumentSnapshot>): List<NotificationItem> =
    documents.mapNotNull { doc ->
        NotificationItem(
            id        = doc.id,
            title     = doc.getString("title") ?: return@mapNotNull null,
            body      = doc.getString("body")  ?: return@mapNotNull null,
            type      = doc.getString("type")  ?: "system",
            createdAt = doc.getTimestamp("createdAt")?.toDate() ?: Date(),
            isRead    = doc.getBoolean("isRead") ?: false,
            productId = doc.getString("productId"),
            commentId = doc.getString("commentId"),
            peerId    = doc.getString("peerId") ?: doc.getString("actorId"),
            conversationId = doc.getString("conversationId")
        )
    }
    .filter { it.type != "message" && it.type != "chat_message" }
    .sortedByDescending { it.createdAt.time }
