/*
 * Runs one-to-one messaging: Firestore "messages" documents are copied into a local SQLite store,
 * and conversations, the open thread, peer names, presence and block state are published from it
 * as StateFlows. start() registers listeners on the user's profile and block list, publishes the
 * stored data at once, then opens three snapshot listeners; each snapshot is ingested into SQLite
 * before the lists are republished. Peer ids may be uids, emails or public ids, so most actions
 * first resolve them against "profiles" and build the conversation id from the sorted pair.
 * Sending writes to Firestore, after a Storage upload for media, and hands success to handler
 * objects. stop() removes every listener and resets every flow; onCleared calls it.
 */
package com.lanvato.pro.viewmodels

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import com.lanvato.pro.db.MessagesDatabaseHelper
import com.lanvato.pro.stores.FirebaseProfileStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.UUID

/**
 * Holds per-user state keyed by currentUserId. The send-completion handler objects receive this
 * instance, which is why several flows and helpers are internal rather than private.
 */
class MessagesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * SQLite copy of messages and conversation summaries. Snapshots write into it, and the
     * conversation list and open thread are always rebuilt from it, never straight from a
     * snapshot.
     */
    private val localDb = MessagesDatabaseHelper(application)
    internal val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    /**
     * Null until start() or a first action resolves the signed-in uid, and null again after
     * stop(). Snapshot callbacks compare against it to tell whether they still belong to the
     * active user.
     */
    private var currentUserId: String? = null
    /**
     * Filled by startFirestoreSync. start() treats a non-empty list as "sync already running" for
     * the same user and returns early.
     */
    private var conversationsListeners: List<ListenerRegistration> = emptyList()
    private var messagesListeners: List<ListenerRegistration> = emptyList()
    private var peerPresenceListener: ListenerRegistration? = null
    private var blockListListener: ListenerRegistration? = null
    private var userProfileListener: ListenerRegistration? = null
    /**
     * Set from the profile listener and read by messagingIdentityKeys, so a change here only
     * affects filtering after startFirestoreSync rebuilds the keys.
     */
    private var myPublicId: String? = null
    private var presenceHeartbeatJob: Job? = null

    /**
     * Latest document list per listener source label, such as "sender:<key>". Entries are
     * replaced, not appended, on each snapshot so merged results never hold stale copies.
     */
    private val conversationDocsBySource = mutableMapOf<String, List<DocumentSnapshot>>()
    /**
     * Conversation ids whose stored messages are merged into the open thread. Empty means no
     * thread is open, and reloadCurrentMessages then does nothing.
     */
    private var currentObservedConversationIds: List<String> = emptyList()

    private val _conversations = MutableStateFlow<List<ConversationSummary>>(emptyList())
    val conversations: StateFlow<List<ConversationSummary>> = _conversations.asStateFlow()

    private val _blockedUserIds = MutableStateFlow<Set<String>>(emptySet())
    val blockedUserIds: StateFlow<Set<String>> = _blockedUserIds.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _selectedConversation = MutableStateFlow<ConversationSummary?>(null)
    val selectedConversation: StateFlow<ConversationSummary?> = _selectedConversation.asStateFlow()

    internal val _replyingTo = MutableStateFlow<ChatMessage?>(null)
    val replyingTo: StateFlow<ChatMessage?> = _replyingTo.asStateFlow()

    fun setReplyingTo(message: ChatMessage?) {
        _replyingTo.value = message
    }

    /**
     * Every call writes typing state to the user's profile while a user is set, and a
     * whitespace-only draft counts as not typing.
     */
    fun setDraftMessage(text: String) {
        _draftMessage.value = text
        setTyping(_draftMessage.value.trim().isNotEmpty())
    }

    internal val _draftMessage = MutableStateFlow("")
    val draftMessage: StateFlow<String> = _draftMessage.asStateFlow()

    internal val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()
    internal val _infoNotice = MutableStateFlow<String?>(null)
    val infoNotice: StateFlow<String?> = _infoNotice.asStateFlow()

    internal val _peerDirectory = MutableStateFlow<Map<String, PeerIdentity>>(emptyMap())
    val peerDirectory: StateFlow<Map<String, PeerIdentity>> = _peerDirectory.asStateFlow()

    private val _peerStatusText = MutableStateFlow("")
    val peerStatusText: StateFlow<String> = _peerStatusText.asStateFlow()

    internal val _isThreadBlocked = MutableStateFlow(false)
    val isThreadBlocked: StateFlow<Boolean> = _isThreadBlocked.asStateFlow()

    internal val _threadBlockNotice = MutableStateFlow("")
    val threadBlockNotice: StateFlow<String> = _threadBlockNotice.asStateFlow()

    internal val _canUnblockThread = MutableStateFlow(false)
    val canUnblockThread: StateFlow<Boolean> = _canUnblockThread.asStateFlow()

    /**
     * Fraction from 0.0 to 1.0 while an attachment uploads; the failure listeners set it back to
     * null.
     */
    internal val _mediaUploadProgress = MutableStateFlow<Double?>(null)
    val mediaUploadProgress: StateFlow<Double?> = _mediaUploadProgress.asStateFlow()

    internal val _isDeletingConversation = MutableStateFlow(false)
    val isDeletingConversation: StateFlow<Boolean> = _isDeletingConversation.asStateFlow()

    // Durée de rétention des messages : 180 jours.
    private val messageRetentionMs: Long = 180L * 24L * 60L * 60L * 1000L



    /**
     * Entry point for a session. A blank id signs out and wipes the local store; otherwise
     * listeners, local publication, sync, purge and presence start in this order.
     */
    fun start(userId: String?) {
        if (userId.isNullOrBlank()) {
            stop()
            // The next account on this phone must not find this one's messages.
            localDb.clearAll()
            return
        }
        // Repeated calls for the same user while the sync listeners are live do nothing, so
        // listeners are not registered twice and the purge does not run again.
        if (currentUserId == userId && conversationsListeners.isNotEmpty()) return
        currentUserId = userId
        // The first profile snapshot that carries a publicId differs from the null left by stop(),
        // so it restarts the sync with the longer key list.
        observeMyProfile(userId)
        observeBlockList(userId)
        
        // 🚀 CHARGEMENT LOCAL INSTANTANE
        loadLocalData()

        // 🔄 SYNCHRONISATION FIRESTORE (en arrière-plan)
        startFirestoreSync(userId)

        purgeExpiredMessagesIfPossible(userId)
        // Runs in viewModelScope and does not block start(); its errors are swallowed.
        purgePreviouslySoftDeletedMessages(userId)
        // Marked online once now; after that the heartbeat refreshes the flag every 45 seconds
        // until stop() cancels it.
        setPresenceOnline(true)
        startPresenceHeartbeat()
    }

    /**
     * Republishes the conversation list from SQLite with blocked peers removed, and starts
     * fetching names for those peers. It also reloads the open thread under every observed
     * candidate id.
     */
    private fun loadLocalData() {
        val blocked = _blockedUserIds.value
        val local = localDb.getConversations().filterNot { blocked.contains(it.peerId) }
        _conversations.value = local
        hydratePeerDirectory(local.map { it.peerId })
        
        // Only the open thread needs reloading; with no thread, reloadCurrentMessages would return
        // early anyway.
        if (_selectedConversation.value != null) reloadCurrentMessages()
    }

    /**
     * Old registrations are removed first, so a restart from the profile listener replaces the
     * three listeners instead of adding more. The queries use only the trimmed uid; the full key
     * list (uid, email, public id) is used only to filter what the listeners deliver.
     */
    private fun startFirestoreSync(userId: String) {
        conversationsListeners.forEach { it.remove() }
        val keys = messagingIdentityKeys(userId)

        val listeners = mutableListOf<ListenerRegistration>()
        val uid = userId.trim()

        // On écoute les messages où l'utilisateur est dans 'participants'
        val participantsQuery = db.collection("messages")
            .whereArrayContains("participants", uid)
        // A message where the user is both sender and participant arrives through several of these
        // listeners; ingestFirestoreMessageDoc checks messageExists so it is counted as unread at
        // most once.
        listenIncoming(listeners, keys, "participants:$uid", participantsQuery)

        // On écoute AUSSI explicitement les messages envoyés par l'utilisateur
        val senderQuery = db.collection("messages")
            .whereEqualTo("senderId", uid)
        listenIncoming(listeners, keys, "sender:$uid", senderQuery)

        // On écoute AUSSI explicitement les messages reçus par l'utilisateur
        val receiverQuery = db.collection("messages")
            .whereEqualTo("receiverId", uid)
        listenIncoming(listeners, keys, "receiver:$uid", receiverQuery)

        conversationsListeners = listeners
    }

    /** Stocke un message Firestore en local (participants, réactions, médias). */
    private fun ingestFirestoreMessageDoc(doc: DocumentSnapshot, keys: List<String>): Boolean {
        val deletedFor = participantsAsStrings(doc["deletedFor"])
        // A message soft-deleted for any of the user's keys is removed locally and its
        // conversation summary recomputed. It still returns true so the UI reloads without it.
        if (keys.any { deletedFor.contains(it) }) {
            val cid = (doc.getString("conversationId") ?: "").trim()
            localDb.deleteMessageById(doc.id)
            if (cid.isNotEmpty()) localDb.recomputeConversationAfterMessagesChanged(cid, currentUserId.orEmpty())
            return true
        }

        // A document missing senderId, receiverId or conversationId is skipped entirely and never
        // stored.
        val senderId = doc.getString("senderId") ?: return false
        val receiverId = doc.getString("receiverId") ?: return false
        val text = doc.getString("text") ?: ""
        val kind = doc.getString("kind") ?: "text"
        val conversationId = doc.getString("conversationId") ?: return false
        val participants = participantsAsStrings(doc["participants"])
        if (!messageBelongsToCurrentUser(participants, senderId, receiverId, keys)) return false

        // Keys and values are stringified. toggleReaction writes one entry per user id, with the
        // emoji as the value.
        val reactions = (doc["reactions"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value.toString() }
        // A server timestamp not yet resolved reads as null, so a message still pending on this
        // device takes the device clock.
        val ts = doc.getTimestamp("sentAt")?.toDate()?.time ?: System.currentTimeMillis()

        val msg = ChatMessage(
            id = doc.id,
            conversationId = conversationId,
            senderId = senderId,
            receiverId = receiverId,
            participants = participants,
            text = text,
            kind = kind,
            mediaUrl = doc.getString("mediaURL"),
            audioDurationSec = doc.getDouble("audioDurationSec") ?: doc.getLong("audioDurationSec")?.toDouble(),
            replyToId = doc.getString("replyToId"),
            replyToText = doc.getString("replyToText"),
            reactions = reactions,
            sentAtMs = ts,
            isRead = doc.getBoolean("isRead") ?: false
        )
        // This must be read before saveMessage; afterwards every message would already exist and
        // the unread count could never grow.
        val isNewMessage = !localDb.messageExists(doc.id)
        localDb.saveMessage(msg)

        // Only the uid is compared here, not the other identity keys.
        val peerId = if (senderId == currentUserId) receiverId else senderId
        val existingConv = localDb.getConversations().find { it.id == conversationId }
        val currentUnread = existingConv?.unreadCount ?: 0
        
        // On n'ajoute à l'unread que si c'est un nouveau message non lu ET qu'il n'est pas de moi
        val newUnread = if (!msg.isRead && senderId != currentUserId && isNewMessage) {
            currentUnread + 1
        } else {
            currentUnread
        }
        
        // The summary keeps the newest message's preview and time: an older message arriving
        // again (a reaction on it, for example) leaves them as they are.
        val isNewest = existingConv == null || ts >= existingConv.lastMessageAtMs
        val convSummary = ConversationSummary(
            id = conversationId,
            peerId = peerId,
            lastMessage = if (!isNewest) existingConv!!.lastMessage else if (kind == "image") "Photo" else if (kind == "voice") "Message vocal" else text,
            lastMessageAtMs = if (isNewest) ts else existingConv!!.lastMessageAtMs,
            unreadCount = newUnread
        )
        // Overwrites the stored summary for this conversation id with the values computed above.
        localDb.saveConversation(convSummary)
        return true
    }

    /**
     * Adds one snapshot registration to the caller's list; source is used only in log lines.
     */
    private fun listenIncoming(
        listeners: MutableList<ListenerRegistration>,
        identityKeys: List<String>,
        source: String,
        query: Query
    ) {
        listeners += query.addSnapshotListener { snap, error ->
                if (error != null) {
                    Log.e("MessagesViewModel", "Firestore sync $source error: ${error.code}", error)
                    if (error.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                        Log.e("MessagesViewModel", "PERMISSION_DENIED on $source. Check security rules or identity keys: $identityKeys")
                    }
                    return@addSnapshotListener
                }
                if (snap == null) {
                    return@addSnapshotListener
                }
                // Nothing to ingest, so the lists are not republished.
                if (snap.documents.isEmpty() && snap.documentChanges.isEmpty()) {
                    return@addSnapshotListener
                }
                
                var hasNewData = false
                // When a snapshot lists documents but no changes, every document is ingested. The
                // messageExists check keeps the unread counts unchanged for ones already stored.
                if (snap.documentChanges.isEmpty()) {
                    snap.documents.forEach { doc ->
                        if (ingestFirestoreMessageDoc(doc, identityKeys)) hasNewData = true
                    }
                } else {
                    snap.documentChanges.forEach { change ->
                        val doc = change.document
                        when (change.type) {
                            // REMOVED is also reported when a document stops matching this query,
                            // and the local copy is dropped in that case too.
                            DocumentChange.Type.REMOVED -> {
                                val cid = (doc.getString("conversationId") ?: "").trim()
                                localDb.deleteMessageById(doc.id)
                                if (cid.isNotEmpty()) {
                                    localDb.recomputeConversationAfterMessagesChanged(cid, currentUserId.orEmpty())
                                }
                                hasNewData = true
                            }
                            DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                                if (ingestFirestoreMessageDoc(doc, identityKeys)) hasNewData = true
                            }
                            else -> {}
                        }
                    }
                }
                
                // The lists are republished once per snapshot, not once per document, and only if
                // something was ingested or removed.
                if (hasNewData) {
                    loadLocalData()
                    reloadCurrentMessages()
                }
            }
    }

    /**
     * Tears down a session and resets every published flow. The local store is kept; only start()
     * with a blank id clears it.
     */
    fun stop() {
        // The heartbeat is cancelled first so no later tick marks the user online again after the
        // offline write below.
        presenceHeartbeatJob?.cancel()
        presenceHeartbeatJob = null
        // Captured before currentUserId is cleared, because the offline presence write at the end
        // still needs it.
        val uid = currentUserId
        conversationsListeners.forEach { it.remove() }
        messagesListeners.forEach { it.remove() }
        peerPresenceListener?.remove()
        blockListListener?.remove()
        userProfileListener?.remove()
        conversationsListeners = emptyList()
        messagesListeners = emptyList()
        conversationDocsBySource.clear()
        currentObservedConversationIds = emptyList()
        peerPresenceListener = null
        blockListListener = null
        userProfileListener = null
        myPublicId = null
        currentUserId = null
        _conversations.value = emptyList()
        _blockedUserIds.value = emptySet()
        _messages.value = emptyList()
        _selectedConversation.value = null
        _replyingTo.value = null
        _draftMessage.value = ""
        _sendError.value = null
        _infoNotice.value = null
        _peerDirectory.value = emptyMap()
        _peerStatusText.value = ""
        _isThreadBlocked.value = false
        _threadBlockNotice.value = ""
        _canUnblockThread.value = false
        _isDeletingConversation.value = false
        // Nothing is written when no user was set.
        uid?.let { setPresenceOnlineForUser(it, false) }
    }

    /**
     * Opens or creates the thread with a peer given in any id form. It falls back to the
     * FirebaseAuth uid when start() has not run, and starts the sync itself in that case.
     */
    fun openConversation(peerId: String) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        if (me.isNullOrBlank()) {
            _sendError.value = "Session invalide. Reconnectez-vous puis reessayez."
            return
        }
        if (currentUserId != me) {
            currentUserId = me
            if (conversationsListeners.isEmpty()) {
                loadLocalData()
                startFirestoreSync(me)
            }
        }
        // The callback runs after one or two profile lookups. The conversation id is the sorted
        // pair joined by "_", so "u2" and "u1" give "u1_u2" whoever opens it.
        resolvePeerMessagingId(peerId) { resolvedPeerId ->
            val id = conversationId(me, resolvedPeerId)
            val existing = _conversations.value.firstOrNull { it.id == id }
            // This placeholder exists only in the selection flow; nothing is saved to SQLite until
            // a message is ingested or echoed.
            val conversation = existing ?: ConversationSummary(
                id = id,
                peerId = resolvedPeerId,
                lastMessage = "Nouvelle conversation",
                lastMessageAtMs = System.currentTimeMillis(),
                unreadCount = 0
            )
            selectConversation(conversation)
        }
    }

    /**
     * The selection is published at once, then replaced by the canonical form once the peer id
     * resolves. With no uid at all, only stored messages and presence are shown; read marking and
     * the block check are skipped.
     */
    fun selectConversation(conversation: ConversationSummary) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        _selectedConversation.value = conversation
        if (me.isNullOrBlank()) {
            observeMessages(conversation.id)
            observePeerPresence(conversation.peerId)
            setTyping(false)
            return
        }
        resolvePeerMessagingId(conversation.peerId) { resolvedPeerId ->
            val normalizedConversation = canonicalizeConversationIfNeeded(me, conversation, resolvedPeerId)
            hydratePeerDirectory(listOf(normalizedConversation.peerId))
            // Candidates cover threads stored under older ids. Example: me "u1", a row with peer
            // "@alice" resolved to "u9" gives "u1_u9", the row's own id, and "alice_u1" built from
            // the raw peer without "@".
            val conversationIds = conversationIdCandidates(
                me,
                normalizedConversation.id,
                conversation.id,
                conversation.peerId
            )
            observeMessages(conversationIds)
            observePeerPresence(normalizedConversation.peerId)
            // Read state is reset only in the local store, for every candidate id.
            markMessagesAsRead(conversationIds, me)
            refreshThreadBlockState(me, normalizedConversation.peerId)
            setTyping(false)

        }
    }

    /**
     * Checks run in a fixed order: session, selection, block state, empty draft, then the phrase
     * filter. Each failing check except the empty draft sets sendError.
     */
    fun sendMessage() {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        if (me.isNullOrBlank()) {
            _sendError.value = "Session invalide. Reconnectez-vous puis reessayez."
            return
        }
        val selected = _selectedConversation.value
        if (selected == null) {
            _sendError.value = "Conversation introuvable. Rouvrez la discussion puis reessayez."
            return
        }
        // Reflects the last refreshThreadBlockState result for the open thread, which only looks
        // at the user's own block list.
        if (_isThreadBlocked.value) {
            _sendError.value = _threadBlockNotice.value.ifBlank { "Vous ne pouvez pas envoyer de message dans cette conversation." }
            return
        }
        val text = _draftMessage.value.trim()
        // An empty draft is ignored without any error.
        if (text.isEmpty()) return
        if (containsForbiddenMoneyPhrase(text)) {
            _sendError.value = "Impossible de demander le paiement en avance"
            return
        }

        resolvePeerMessagingId(selected.peerId) { resolvedPeerId ->
            if (!validatePeerForSend(me, resolvedPeerId)) return@resolvePeerMessagingId

            val normalizedConversation = canonicalizeConversationIfNeeded(me, selected, resolvedPeerId)
            _selectedConversation.value = normalizedConversation

            // The id is generated on the client, so the document id, its "id" field and the local
            // echo all share it.
            val newMessageId = db.collection("messages").document().id
            // Sorted so both users write the same participants order for the same pair.
            val participants = listOf(me, resolvedPeerId).sorted()

            val messageData = hashMapOf<String, Any>(
                "id" to newMessageId,
                "conversationId" to normalizedConversation.id,
                "senderId" to me,
                "receiverId" to resolvedPeerId,
                "participants" to participants,
                "text" to text,
                "kind" to "text",
                "isRead" to false,
                "sentAt" to FieldValue.serverTimestamp()
            )

            // Ajout optionnel de la réponse
            val reply = _replyingTo.value
            if (reply != null) {
                messageData["replyToId"] = reply.id
                // Example: a 60-character reply stores its first 50 characters plus "...".
                // appendLocalMessageIfNeeded keeps the full reply text in the local copy.
                messageData["replyToText"] = if (reply.text.length > 50) "${reply.text.take(50)}..." else reply.text
            }

            db.collection("messages")
                .document(newMessageId)
                .set(messageData)
                // The local echo is written only after Firestore accepts the document, which also
                // ends the reply, the typing state and the error and notifies the peer. Until
                // then nothing shows in the thread, and on failure the draft is put back.
                .addOnSuccessListener(
                    SendMessageCompleteHandler(this, newMessageId, normalizedConversation, me, resolvedPeerId, participants, text)
                )
                .addOnFailureListener { e ->
                    logFirestoreSendFailure("sendMessage", e)
                    _sendError.value = userFriendlyMessagingError(e, fallback = "Echec d'envoi: ${e.localizedMessage ?: "inconnu"}")
                    _draftMessage.value = text
                }
        }
    }

    /**
     * Uploads JPEG bytes to Storage, then lets SendImageMessageHandler write the message with the
     * download URL. The same guards as sendMessage apply, plus a check for empty bytes.
     */
    fun sendImageMessage(imageBytes: ByteArray) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        if (me.isNullOrBlank()) {
            _sendError.value = "Session invalide. Reconnectez-vous puis reessayez."
            return
        }
        val selected = _selectedConversation.value
        if (selected == null) {
            _sendError.value = "Conversation introuvable. Rouvrez la discussion puis reessayez."
            return
        }
        if (_isThreadBlocked.value) {
            _sendError.value = _threadBlockNotice.value.ifBlank { "Vous ne pouvez pas envoyer de message dans cette conversation." }
            return
        }
        if (imageBytes.isEmpty()) {
            _sendError.value = "Image invalide. Réessayez avec une autre photo."
            return
        }

        resolvePeerMessagingId(selected.peerId) { resolvedPeerId ->
            if (!validatePeerForSend(me, resolvedPeerId)) return@resolvePeerMessagingId
            val normalizedConversation = canonicalizeConversationIfNeeded(me, selected, resolvedPeerId)
            _selectedConversation.value = normalizedConversation
            val participants = listOf(me, resolvedPeerId).sorted()
            val messageId = db.collection("messages").document().id
            // The path holds the conversation id, the sender uid and the message id that is later
            // passed to the handler.
            val fileRef = storage.reference.child("messages/${normalizedConversation.id}/$me/$messageId.jpg")
            val metadata = StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build()

            fileRef.putBytes(imageBytes, metadata)
                .addOnProgressListener { snap ->
                    val total = snap.totalByteCount
                    // The check on total avoids dividing by zero before the size is known.
                    // Example: 300 000 of 1 200 000 bytes publishes 0.25.
                    if (total > 0) {
                        _mediaUploadProgress.value = snap.bytesTransferred.toDouble() / total.toDouble()
                    }
                }
                .continueWithTask { task ->
                    if (!task.isSuccessful) {
                        // Rethrowing keeps the original StorageException, so
                        // userFriendlyAttachmentUploadError can map its error code; a failed URL
                        // fetch reaches the same failure listener.
                        throw task.exception ?: Exception("upload_failed")
                    }
                    fileRef.downloadUrl
                }
                // The uploaded file's message carries the reply, and its success ends the reply and
                // the error and notifies the peer.
                .addOnSuccessListener(
                    SendImageMessageHandler(this, messageId, normalizedConversation, me, resolvedPeerId, participants)
                )
                .addOnFailureListener { error ->
                    _mediaUploadProgress.value = null
                    _sendError.value = userFriendlyAttachmentUploadError(
                        error,
                        fallback = "Photo impossible à envoyer pour le moment. Réessayez."
                    )
                }
        }
    }

    /**
     * Same flow as sendImageMessage for an audio file read from a Uri, with a duration check
     * first.
     */
    fun sendVoiceMessage(fileUri: Uri, durationSec: Double) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        if (me.isNullOrBlank()) {
            _sendError.value = "Session invalide. Reconnectez-vous puis reessayez."
            return
        }
        val selected = _selectedConversation.value
        if (selected == null) {
            _sendError.value = "Conversation introuvable. Rouvrez la discussion puis reessayez."
            return
        }
        if (_isThreadBlocked.value) {
            _sendError.value = _threadBlockNotice.value.ifBlank { "Vous ne pouvez pas envoyer de message dans cette conversation." }
            return
        }
        // Accepted range is 0.25 to 300 seconds inclusive: 0.2 is rejected as too short, 300.0 is
        // accepted, and 300.5 is rejected.
        if (durationSec < 0.25) {
            _sendError.value = "Message vocal trop court."
            return
        }
        if (durationSec > 300.0) {
            _sendError.value = "Durée maximale : 5 minutes."
            return
        }

        resolvePeerMessagingId(selected.peerId) { resolvedPeerId ->
            if (!validatePeerForSend(me, resolvedPeerId)) return@resolvePeerMessagingId
            val normalizedConversation = canonicalizeConversationIfNeeded(me, selected, resolvedPeerId)
            _selectedConversation.value = normalizedConversation
            val participants = listOf(me, resolvedPeerId).sorted()
            val messageId = db.collection("messages").document().id
            val fileRef = storage.reference.child("messages/${normalizedConversation.id}/$me/$messageId.m4a")
            val metadata = StorageMetadata.Builder()
                .setContentType("audio/mp4")
                .build()

            fileRef.putFile(fileUri, metadata)
                .addOnProgressListener { snap ->
                    val total = snap.totalByteCount
                    if (total > 0) {
                        _mediaUploadProgress.value = snap.bytesTransferred.toDouble() / total.toDouble()
                    }
                }
                .continueWithTask { task ->
                    if (!task.isSuccessful) {
                        throw task.exception ?: Exception("upload_failed")
                    }
                    fileRef.downloadUrl
                }
                // The uploaded file's message carries the reply, and its success ends the reply and
                // the error and notifies the peer.
                .addOnSuccessListener(
                    SendVoiceMessageHandler(this, messageId, normalizedConversation, me, resolvedPeerId, participants, durationSec)
                )
                .addOnFailureListener { error ->
                    _mediaUploadProgress.value = null
                    _sendError.value = userFriendlyAttachmentUploadError(
                        error,
                        fallback = "Message vocal impossible à envoyer pour le moment. Réessayez."
                    )
                }
        }
    }

    /**
     * Runs in a transaction, so the read and write stay consistent while others react to the same
     * message. The same emoji twice removes the user's entry, and a different one replaces it, so
     * each user keeps at most one reaction. A missing document is left untouched, and the local
     * copy changes only when the MODIFIED snapshot arrives.
     */
    fun toggleReaction(messageId: String, emoji: String) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid ?: return
        val docRef = db.collection("messages").document(messageId)
        
        db.runTransaction { transaction ->
            val snapshot = transaction.get(docRef)
            if (snapshot.exists()) {
                val reactions = snapshot.get("reactions") as? Map<String, String> ?: emptyMap()
                val newReactions = reactions.toMutableMap()
                
                if (newReactions[me] == emoji) {
                    newReactions.remove(me)
                } else {
                    newReactions[me] = emoji
                }
                
                transaction.update(docRef, "reactions", newReactions, "updatedAt", FieldValue.serverTimestamp())
            }
        }.addOnFailureListener { error ->
            Log.e("MessagesViewModel", "Failed to toggle reaction", error)
        }
    }

    fun clearSendError() {
        _sendError.value = null
    }

    fun showSendError(message: String) {
        _sendError.value = message
    }

    fun clearInfoNotice() {
        _infoNotice.value = null
    }

    /**
     * The profile write is not awaited: the list, blocked set and open thread change at once, and
     * the block-list listener later replaces the set with the server's array.
     */
    fun blockUser(peerId: String) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        if (me.isNullOrBlank()) return

        resolvePeerMessagingId(peerId) { resolvedPeerId ->
            if (resolvedPeerId.isBlank()) return@resolvePeerMessagingId
            db.collection("profiles")
                .document(me)
                .set(
                    mapOf(
                        "blockedUsers" to FieldValue.arrayUnion(resolvedPeerId),
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )

            val current = _conversations.value
            val filtered = current.filterNot { it.peerId == resolvedPeerId }
            // The flow is reassigned only when a row was actually removed.
            if (filtered.size != current.size) {
                _conversations.value = filtered
            }
            _blockedUserIds.value = _blockedUserIds.value.toMutableSet().apply { add(resolvedPeerId) }
            if (_selectedConversation.value?.peerId == resolvedPeerId) {
                // The thread's flows and presence listener are cleared before the selection is
                // dropped.
                leaveThread()
                _selectedConversation.value = null
            }
            refreshThreadBlockState(me, resolvedPeerId)
        }
    }

    fun unblockUser(peerId: String) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        if (me.isNullOrBlank()) return

        resolvePeerMessagingId(peerId) { resolvedPeerId ->
            if (resolvedPeerId.isBlank()) return@resolvePeerMessagingId
            db.collection("profiles")
                .document(me)
                .set(
                    mapOf(
                        "blockedUsers" to FieldValue.arrayRemove(resolvedPeerId),
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )

            // The stored conversations are published again, so the one filtered out at the block
            // shows again at once.
            _blockedUserIds.value = _blockedUserIds.value.toMutableSet().apply { remove(resolvedPeerId) }
            loadLocalData()
            if (_selectedConversation.value?.peerId == resolvedPeerId) {
                refreshThreadBlockState(me, resolvedPeerId)
            }
        }
    }

    /**
     * A reason that is blank after trimming sends nothing.
     */
    fun reportUser(peerId: String, reason: String = "Signalement depuis la conversation") {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
        if (me.isNullOrBlank()) return
        val cleanReason = reason.trim()
        if (cleanReason.isEmpty()) return

        resolvePeerMessagingId(peerId) { resolvedPeerId ->
            if (resolvedPeerId.isBlank()) return@resolvePeerMessagingId
            // The times here are device epoch milliseconds, not server timestamps. The UUID "id"
            // field differs from the document id created by document().
            val reportData = mapOf(
                "id" to UUID.randomUUID().toString(),
                "reporterId" to me,
                "reporterEmail" to (FirebaseAuth.getInstance().currentUser?.email ?: ""),
                "targetUserId" to resolvedPeerId,
                "targetType" to "user",
                "targetId" to resolvedPeerId,
                "sourceScreen" to "messages",
                "reason" to cleanReason,
                "status" to "en_attente",
                "createdAt" to System.currentTimeMillis(),
                "updatedAt" to System.currentTimeMillis()
            )

            db.collection("reports").document().set(reportData)
            // The notice is shown without waiting for the write to finish.
            _infoNotice.value = "Signalement envoyé."

            db.collection("profiles").document(resolvedPeerId).update(
                "moderation.reportCount", FieldValue.increment(1),
                "updatedAt", FieldValue.serverTimestamp()
            )
        }
    }

    /**
     * Removes the thread locally at once, then deletes the matching server documents in a
     * coroutine. Those are the documents themselves, so they disappear for both participants. The
     * flag blocks a second call until the coroutine ends.
     */
    fun deleteConversation(conversation: ConversationSummary) {
        val me = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (_isDeletingConversation.value) return
        _isDeletingConversation.value = true
        resolvePeerMessagingId(conversation.peerId) { resolvedPeerId ->
            val normalizedId = conversationId(me, resolvedPeerId)
            // Candidates are trimmed, blanks dropped and duplicates removed, so each id is queried
            // once.
            val conversationCandidates = conversationIdCandidates(
                viewerId = me,
                normalizedConversationId = normalizedId,
                listRowConversationId = conversation.id,
                rawPeerIdFromUi = conversation.peerId
            ).map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            val identityKeys = messagingIdentityKeys(me)

            // Local rows go first and the thread is closed right away; server deletion follows in
            // the background.
            conversationCandidates.forEach { convId ->
                localDb.deleteConversation(convId)
            }
            loadLocalData()
            clearConversation()

            viewModelScope.launch {
                try {
                    for (convId in conversationCandidates) {
                        // Three field spellings are queried, and each query's documents are
                        // matched on the field that query used.
                        deleteConversationBatch(
                            db.collection("messages").whereEqualTo("conversationId", convId),
                            convId,
                            identityKeys,
                            "conversationId"
                        )
                        deleteConversationBatch(
                            db.collection("messages").whereEqualTo("conversationID", convId),
                            convId,
                            identityKeys,
                            "conversationID"
                        )
                        deleteConversationBatch(
                            db.collection("messages").whereEqualTo("conversationSlug", convId),
                            convId,
                            identityKeys,
                            "conversationSlug"
                        )
                    }
                } catch (e: Exception) {
                    // The first failing query or commit stops the remaining ids and fields and
                    // shows a mapped error.
                    _sendError.value = userFriendlyMessagingError(e, "Impossible de supprimer cette discussion du serveur.")
                } finally {
                    _isDeletingConversation.value = false
                }
            }
        }
    }

    /**
     * Deletes the documents whose [field] is [conversationId], in batches of up to 450, under
     * Firestore's limit of 500 writes per batch, for at most 200 rounds. It stops early on an
     * empty page, or on a page where nothing qualifies, because that same page would come back
     * again and the loop would never end.
     */
    internal suspend fun deleteConversationBatch(
        query: Query,
        conversationId: String,
        identityKeys: List<String>,
        field: String
    ) {
        repeat(200) {
            // The query runs again each round because deleted documents drop out of it. Example:
            // 1000 matching documents are removed in rounds of 450, 450 and 100, and the fourth
            // round's empty page returns.
            val snap = query.limit(450).get().await()
            if (snap.documents.isEmpty()) return

            val batch = db.batch()
            var deletes = 0
            snap.documents.forEach { doc ->
                val cid = (doc.getString(field) ?: "").trim()
                // The query matches exactly, but this comparison trims, so a stored value with
                // extra spaces is skipped.
                if (cid != conversationId) return@forEach
                val senderId = doc.getString("senderId") ?: ""
                val receiverId = doc.getString("receiverId") ?: ""
                val participants = participantsAsStrings(doc["participants"])
                // Only documents where one of the user's keys is a participant, sender or receiver
                // are deleted.
                if (!messageBelongsToCurrentUser(participants, senderId, receiverId, identityKeys)) return@forEach
                batch.delete(doc.reference)
                deletes += 1
            }
            if (deletes == 0) return
            batch.commit().await()
        }
    }

    /**
     * True when any of the user's keys appears in the message's deletedFor list.
     */
    internal fun meAlreadyDeleted(deletedFor: List<String>, identityKeys: List<String>): Boolean {
        return identityKeys.any { deletedFor.contains(it) }
    }


    /**
     * Clears the thread's flows and presence listener but keeps the selection; clearConversation
     * also clears it. The typing flag in the profile is left as it is.
     */
    fun leaveThread() {
        currentObservedConversationIds = emptyList()
        _messages.value = emptyList()
        peerPresenceListener?.remove()
        peerPresenceListener = null
        _peerStatusText.value = ""
        _isThreadBlocked.value = false
        _threadBlockNotice.value = ""
        _canUnblockThread.value = false
    }

    fun clearConversation() {
        leaveThread()
        _selectedConversation.value = null
    }

    fun displayName(peerId: String): String {
        val peer = _peerDirectory.value[peerId]
        if (peer == null) {
            if (peerId.isNotBlank()) {
                hydratePeerDirectory(listOf(peerId))
            }
            return "…"
        }
        if (peer.displayName.isNotBlank() && peer.displayName != peerId) {
            return peer.displayName
        }
        if (!peer.publicId.isNullOrBlank()) return "@${peer.publicId}"
        return "Utilisateur"
    }

    /**
     * Registers three listeners per identity key, each capped at 500 documents, and merges their
     * results. Example: a uid, an email and a public id in both forms give 4 keys and 12
     * listeners.
     */
    private fun observeConversations(userId: String) {
        conversationsListeners.forEach { it.remove() }
        conversationDocsBySource.clear()
        val keys = messagingIdentityKeys(userId)

        val listeners = mutableListOf<ListenerRegistration>()
        keys.forEach { key ->
            db.collection("messages")
                .whereArrayContains("participants", key)
                .observeConversationsListen(listeners, keys, "participants:$key")
            db.collection("messages")
                .whereEqualTo("senderId", key)
                .observeConversationsListen(listeners, keys, "sender:$key")
            db.collection("messages")
                .whereEqualTo("receiverId", key)
                .observeConversationsListen(listeners, keys, "receiver:$key")
        }
        conversationsListeners = listeners
    }

    private fun Query.observeConversationsListen(
        listeners: MutableList<ListenerRegistration>,
        keys: List<String>,
        source: String
    ) {
        listeners += limit(500).addSnapshotListener { snap, error ->
                if (error != null) {
                    Log.e("MessagesViewModel", "observeConversations $source", error)
                    // Unlike listenIncoming, an error here is also shown to the user.
                    _sendError.value = userFriendlyMessagingError(
                        error,
                        fallback = "Messagerie indisponible pour le moment."
                    )
                    return@addSnapshotListener
                }
                // Replaces this source's documents, then merges all sources by document id, where
                // the last copy wins, and keeps only messages within the 180-day retention. A
                // message without sentAt counts as sent now.
                conversationDocsBySource[source] = snap?.documents ?: emptyList()
                val allDocs = conversationDocsBySource.values.flatten()
                    .associateBy { it.id }
                    .values
                    .toList()
                    .filter { doc ->
                        val ts = doc.getTimestamp("sentAt")?.toDate()?.time ?: System.currentTimeMillis()
                        ts >= (System.currentTimeMillis() - messageRetentionMs)
                    }
                val blocked = _blockedUserIds.value
                val computed = computeConversations(allDocs, keys)
                    .filterNot { blocked.contains(it.peerId) }
                _conversations.value = computed
                hydratePeerDirectory(computed.map { it.peerId })
            }
    }

    /**
     * The profile's blockedUsers array is the source of truth. Each snapshot replaces the set,
     * filters the list (or, when a peer left the set, publishes the stored list again so that
     * peer's conversation shows), and closes the open thread if its peer is now blocked.
     */
    private fun observeBlockList(userId: String) {
        blockListListener?.remove()
        blockListListener = db.collection("profiles").document(userId)
            .addSnapshotListener { snap, _ ->
                // A failed read (no snapshot) keeps the blocked set as it is.
                if (snap == null) return@addSnapshotListener
                val blocked = (snap.get("blockedUsers") as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
                // Example: the previous set {a, b} and the new set {b} give {a}. The stored list
                // is then republished so a's conversation shows again, instead of only being
                // filtered.
                val unblocked = _blockedUserIds.value - blocked
                _blockedUserIds.value = blocked
                if (unblocked.isNotEmpty()) loadLocalData()
                else _conversations.value = _conversations.value.filterNot { blocked.contains(it.peerId) }
                val selected = _selectedConversation.value
                // A thread whose peer became blocked is closed here.
                if (selected != null && blocked.contains(selected.peerId)) {
                    _selectedConversation.value = null
                    _messages.value = emptyList()
                    _isThreadBlocked.value = false
                    _threadBlockNotice.value = ""
                }
            }
    }

    /**
     * A new publicId, the first one included, restarts the sync so the identity keys pick up the
     * new value. The currentUserId check keeps a stale listener from restarting the sync for a
     * user who has signed out.
     */
    private fun observeMyProfile(userId: String) {
        userProfileListener?.remove()
        userProfileListener = db.collection("profiles").document(userId)
            .addSnapshotListener { snap, _ ->
                val newPublicId = snap?.getString("publicId")?.trim()
                if (newPublicId != myPublicId) {
                    myPublicId = newPublicId
                    if (currentUserId == userId) {
                        // Le publicId a changé, on relance la synchro avec les nouvelles clés
                        loadLocalData()
                        startFirestoreSync(userId)
                    }
                }
            }
    }

    /**
     * Thread messages come only from the local store; there is no per-thread Firestore listener.
     * New messages arrive through the global listeners, which call reloadCurrentMessages.
     */
    private fun observeMessages(conversationId: String) {
        observeMessages(listOf(conversationId))
    }

    private fun observeMessages(conversationIds: List<String>) {
        currentObservedConversationIds = conversationIds
        reloadCurrentMessages()
    }

    /**
     * Merges the stored messages of every candidate id into one list ordered by sentAtMs.
     */
    private fun reloadCurrentMessages() {
        if (currentObservedConversationIds.isEmpty()) return
        val localMessages = mutableListOf<ChatMessage>()
        currentObservedConversationIds.forEach { convId ->
            localMessages.addAll(localDb.getMessages(convId))
        }
        val sorted = localMessages.sortedBy { it.sentAtMs }
        _messages.value = sorted

        // Senders missing from the directory are fetched, the user's own id included.
        val missingUids = sorted.map { it.senderId }
            .distinct()
            .filter { _peerDirectory.value[it] == null }
        if (missingUids.isNotEmpty()) {
            hydratePeerDirectory(missingUids)
        }
    }

    /**
     * Folds message documents into one summary per conversationId: the newest message sets the
     * peer, preview and time, and unread messages are counted. Documents that are not the user's,
     * or that are soft-deleted for the user, are skipped.
     */
    private fun computeConversations(
        docs: List<DocumentSnapshot>,
        keys: List<String>
    ): List<ConversationSummary> {
        val keySet = keys.toSet()
        val summariesById = linkedMapOf<String, ConversationSummary>()
        Log.d("MessagesViewModel", "computeConversations: processing ${docs.size} docs with ${keys.size} keys")
        
        docs.forEach { d ->
            val conversationId = d.getString("conversationId") ?: return@forEach
            if (conversationId.isBlank()) return@forEach
            val senderId = d.getString("senderId") ?: return@forEach
            val receiverId = d.getString("receiverId") ?: ""
            val text = d.getString("text") ?: ""
            val kind = d.getString("kind") ?: "text"
            val participants = participantsAsStrings(d["participants"])
            
            // Timestamp envoyé par le serveur
            val sentAtMs = d.getTimestamp("sentAt")?.toDate()?.time ?: System.currentTimeMillis()

            if (!messageBelongsToCurrentUser(participants, senderId, receiverId, keys)) return@forEach
            if (meAlreadyDeleted(participantsAsStrings(d["deletedFor"]), keys)) return@forEach

            // Détermination du pair
            var peerId: String
            // Example: keys {u1, a@x}, sender "a@x", receiver "u7" gives peer "u7". Sender and
            // receiver both "u1" with participants [u1, u9] falls through to "u9".
            if (keySet.contains(senderId) && receiverId.isNotBlank() && !keySet.contains(receiverId)) {
                peerId = receiverId
            } else if (keySet.contains(receiverId) && !keySet.contains(senderId)) {
                peerId = senderId
            } else {
                // Fallback sur participants si senderId/receiverId sont moi/moi ou autre
                peerId = participants.firstOrNull { !keySet.contains(it) } ?: ""
            }

            // Sécurité supplémentaire : si on a toujours un pair vide ou qui est nous-mêmes
            if (peerId.isBlank() || keySet.contains(peerId)) {
                 // When no peer was found, or the one found is one of the user's keys, the sender
                 // or receiver that is not the user is tried.
                 peerId = when {
                    !keySet.contains(senderId) -> senderId
                    !keySet.contains(receiverId) -> receiverId
                    else -> ""
                }
            }
            
            // Fallback final
            if (peerId.isBlank()) {
                // If no participant is outside the keys, senderId is used even when it is one of
                // the user's keys.
                peerId = participants.firstOrNull { !keySet.contains(it) } ?: senderId
            }

            if (peerId.isBlank()) return@forEach

            val isFromMe = keySet.contains(senderId)
            // Being in participants counts as addressed to the user even when receiverId is
            // someone else.
            val isToMe = keySet.contains(receiverId) || participants.any { keySet.contains(it) }
            
            // Non lu seulement si "isRead" vaut explicitement false
            val isUnread = if (isFromMe) false else {
                if (isToMe) {
                    d.getBoolean("isRead") == false
                } else false
            }

            val preview = when (kind) {
                "image" -> "Photo"
                "voice" -> "Message vocal"
                "system" -> "Information de conversation"
                else -> text.ifBlank { "..." }
            }

            val current = summariesById[conversationId]
            if (current == null) {
                summariesById[conversationId] = ConversationSummary(
                    id = conversationId,
                    peerId = peerId,
                    lastMessage = preview,
                    lastMessageAtMs = sentAtMs,
                    unreadCount = if (isUnread) 1 else 0
                )
            } else {
                // On equal times the document seen later in the list wins. Unread counts add up
                // whatever the order.
                val isLatest = sentAtMs >= current.lastMessageAtMs
                summariesById[conversationId] = current.copy(
                    peerId = if (isLatest) peerId else current.peerId,
                    lastMessage = if (isLatest) preview else current.lastMessage,
                    lastMessageAtMs = if (isLatest) sentAtMs else current.lastMessageAtMs,
                    unreadCount = current.unreadCount + if (isUnread) 1 else 0
                )
            }
        }
        // Newest conversation first.
        return summariesById.values.sortedByDescending { it.lastMessageAtMs }
    }

    /**
     * Anything that is not a list gives an empty list, and non-string elements are dropped.
     */
    internal fun participantsAsStrings(raw: Any?): List<String> {
        val values = raw as? List<*> ?: return emptyList()
        return values.mapNotNull { it as? String }
    }

    /**
     * Sorting makes the id symmetric: ("bob", "amy") and ("amy", "bob") both give "amy_bob".
     */
    private fun conversationId(a: String, b: String): String {
        val sorted = listOf(a, b).sorted()
        return "${sorted[0]}_${sorted[1]}"
    }

    private fun messagingIdentityKeys(userId: String): List<String> {
        val mail = FirebaseAuth.getInstance().currentUser?.email?.trim().orEmpty()
        val keys = mutableListOf(userId.trim())
        if (mail.isNotEmpty()) keys.add(mail)
        myPublicId?.let { pub ->
            val clean = pub.removePrefix("@").trim()
            if (clean.isNotEmpty()) {
                keys.add(clean)
                keys.add("@$clean")
            }
        }
        return keys.distinct()
    }

    /**
     * True when any key appears in participants, senderId or receiverId.
     */
    internal fun messageBelongsToCurrentUser(
        participants: List<String>,
        senderId: String,
        receiverId: String,
        keys: List<String>
    ): Boolean {
        return keys.any { key ->
            participants.contains(key) || senderId == key || receiverId == key
        }
    }

    /**
     * Ordered normalized id, list row id, then the id built from the raw peer without "@",
     * skipping that last one when it equals the viewer. At most three ids can be added.
     */
    private fun conversationIdCandidates(
        viewerId: String,
        normalizedConversationId: String,
        listRowConversationId: String,
        rawPeerIdFromUi: String
    ): List<String> {
        val out = LinkedHashSet<String>()
        fun add(v: String) {
            val t = v.trim()
            if (t.isNotEmpty()) out.add(t)
        }
        add(normalizedConversationId)
        add(listRowConversationId)
        val p = rawPeerIdFromUi.trim().removePrefix("@")
        if (p.isNotEmpty() && p != viewerId) {
            add(conversationId(viewerId, p))
        }
        return out.take(10)
    }

    private fun setPresenceOnline(online: Boolean) {
        val me = currentUserId ?: return
        setPresenceOnlineForUser(me, online)
    }

    /**
     * The first tick comes 45 seconds after start. A tick with no current user is skipped, but the
     * loop keeps running until cancelled.
     */
    private fun startPresenceHeartbeat() {
        presenceHeartbeatJob?.cancel()
        presenceHeartbeatJob = viewModelScope.launch {
            while (isActive) {
                delay(45_000)
                val uid = currentUserId ?: continue
                presenceHeartbeatTick(uid)
            }
        }
    }

    /**
     * update fails when the profile document does not exist, and the merge-set then creates the
     * presence fields.
     */
    private fun presenceHeartbeatTick(uid: String) {
        val ref = db.collection("profiles").document(uid)
        ref.update(
            mapOf(
                "presence.isOnline" to true,
                "presence.lastSeenAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).addOnFailureListener {
            ref.set(
                mapOf(
                    "presence" to mapOf(
                        "isOnline" to true,
                        "lastSeenAt" to FieldValue.serverTimestamp()
                    ),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
        }
    }

    /**
     * With no profile yet, the signed-in account's first profile is the store's default one, then
     * marked; an account that is gone (deleted) gets no profile back.
     */
    private fun setPresenceOnlineForUser(uid: String, online: Boolean) {
        val ref = db.collection("profiles").document(uid)
        ref.update(
            mapOf(
                "presence.isOnline" to online,
                "presence.lastSeenAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).addOnFailureListener {
            // The fallback runs only when the signed-in account is the one being marked, so stop()
            // after a sign-out does not create a profile for another account.
            val user = FirebaseAuth.getInstance().currentUser?.takeIf { it.uid == uid } ?: return@addOnFailureListener
            FirebaseProfileStore().bootstrapProfileIfNeeded(user, ref)
            ref.set(
                mapOf(
                    "presence" to mapOf(
                        "isOnline" to online,
                        "lastSeenAt" to FieldValue.serverTimestamp()
                    ),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).addOnFailureListener { e ->
                Log.w("MessagesViewModel", "setPresenceOnline", e)
            }
        }
    }

    private fun markMessagesAsRead(conversationId: String, uid: String) {
        markMessagesAsRead(listOf(conversationId), uid)
    }

    /**
     * Changes only the local store: messages received by uid become read and each summary's unread
     * count goes to 0; the server's isRead fields are left as they are.
     */
    private fun markMessagesAsRead(conversationIds: List<String>, uid: String) {
        if (conversationIds.isEmpty()) return
        val dbSql = localDb.writableDatabase
        conversationIds.forEach { convId ->
            dbSql.execSQL("UPDATE messages SET isRead = 1 WHERE conversationId = ? AND receiverId = ?", arrayOf(convId, uid))
            dbSql.execSQL("UPDATE conversations SET unreadCount = 0 WHERE id = ?", arrayOf(convId))
        }
        loadLocalData()
    }

    /**
     * Besides returning the canonical summary, it publishes it as the selection whenever the id or
     * peer changed.
     */
    private fun canonicalizeConversationIfNeeded(
        currentUserId: String,
        conversation: ConversationSummary,
        resolvedPeerId: String
    ): ConversationSummary {
        val normalizedId = conversationId(currentUserId, resolvedPeerId)
        if (conversation.id == normalizedId && conversation.peerId == resolvedPeerId) {
            return conversation
        }
        val normalized = conversation.copy(id = normalizedId, peerId = resolvedPeerId)
        _selectedConversation.value = normalized
        return normalized
    }

    /**
     * Calls onResult once with a profile document id when one is found, otherwise with the trimmed
     * input. A direct document lookup comes first; a missing document or a failed read falls back
     * to the email or public id search. Empty input comes back as given, untrimmed.
     */
    private fun resolvePeerMessagingId(rawPeerId: String, onResult: (String) -> Unit) {
        val candidate = rawPeerId.trim()
        if (candidate.isEmpty()) {
            onResult(rawPeerId)
            return
        }
        db.collection("profiles").document(candidate).get()
            .addOnSuccessListener { snap ->
                if (snap.exists()) onResult(candidate)
                else resolvePeerByEmailOrPublicId(candidate, onResult)
            }
            .addOnFailureListener {
                resolvePeerByEmailOrPublicId(candidate, onResult)
            }
    }

    internal fun resolvePeerByEmailOrPublicId(candidate: String, onResult: (String) -> Unit) {
        val query = if (candidate.contains("@")) {
            db.collection("profiles").whereEqualTo("email", candidate).limit(1)
        } else {
            db.collection("profiles").whereEqualTo("publicId", candidate).limit(1)
        }
        query.get()
            .addOnSuccessListener { snap ->
                onResult(snap.documents.firstOrNull()?.id ?: candidate)
            }
            .addOnFailureListener {
                onResult(candidate)
            }
    }

    /**
     * Only the user's own blockedUsers array is read; a failed read or a blank peer leaves the
     * thread unblocked.
     */
    internal fun refreshThreadBlockState(myUid: String, peerId: String) {
        resolvePeerMessagingId(peerId) { resolvedPeerId ->
            if (resolvedPeerId.isBlank()) {
                _isThreadBlocked.value = false
                _threadBlockNotice.value = ""
                _canUnblockThread.value = false
                return@resolvePeerMessagingId
            }
            db.collection("profiles")
                .document(myUid)
                .get()
                .addOnSuccessListener { meSnap ->
                    val iBlocked = (meSnap.get("blockedUsers") as? List<*>)
                        ?.filterIsInstance<String>()
                        ?.contains(resolvedPeerId) == true

                    if (iBlocked) {
                        _isThreadBlocked.value = true
                        _canUnblockThread.value = true
                        _threadBlockNotice.value = "Utilisateur bloqué"
                        return@addOnSuccessListener
                    }
                    _isThreadBlocked.value = false
                    _canUnblockThread.value = false
                    _threadBlockNotice.value = ""
                }
                .addOnFailureListener {
                    _isThreadBlocked.value = false
                    _threadBlockNotice.value = ""
                    _canUnblockThread.value = false
                }
        }
    }

    /**
     * Rejects a blank id or the user's own uid before any write.
     */
    private fun validatePeerForSend(me: String, peer: String): Boolean {
        if (me.isBlank() || peer.isBlank()) {
            _sendError.value = "Destinataire introuvable."
            return false
        }
        if (me == peer) {
            _sendError.value = "Impossible d’envoyer un message à vous-même."
            return false
        }
        return true
    }

    internal fun logFirestoreSendFailure(tag: String, error: Exception) {
        if (error is FirebaseFirestoreException) {
            Log.w("MessagesViewModel", "$tag Firestore ${error.code}: ${error.message}")
        } else {
            Log.w("MessagesViewModel", tag, error)
        }
    }

    /** Insere le message envoyé localement et met à jour la conversation. */
    internal fun appendLocalMessageIfNeeded(
        id: String,
        conversationId: String,
        senderId: String,
        receiverId: String,
        participants: List<String>,
        text: String,
        kind: String,
        mediaUrl: String?,
        audioDurationSec: Double?
    ) {
        // The reply is read at echo time, so this must run before the reply is cleared.
        val reply = _replyingTo.value
        // Device time, not the server's; the preview and the summary's time use it too.
        val sentAtMs = System.currentTimeMillis()
        val chatMsg = ChatMessage(
            id = id,
            conversationId = conversationId,
            senderId = senderId,
            receiverId = receiverId,
            participants = participants,
            text = text,
            kind = kind,
            mediaUrl = mediaUrl,
            audioDurationSec = audioDurationSec,
            replyToId = reply?.id,
            replyToText = reply?.text,
            reactions = null,
            sentAtMs = sentAtMs,
            isRead = true
        )
        localDb.saveMessage(chatMsg)
        val existingConv = localDb.getConversations().find { it.id == conversationId }
        // The peer is the receiver and the unread count is kept as stored.
        val snapshot = ConversationSummary(
            id = conversationId,
            peerId = receiverId,
            lastMessage = when (kind) {
                "image" -> "Photo"
                "voice" -> "Message vocal"
                else -> text
            },
            lastMessageAtMs = sentAtMs,
            unreadCount = existingConv?.unreadCount ?: 0
        )
        localDb.saveConversation(snapshot)
        loadLocalData()
    }

    /**
     * Maps Firestore error codes to French messages; anything else gets fallback.
     * PERMISSION_DENIED on an unblocked thread yields an empty message rather than the fallback.
     */
    internal fun userFriendlyMessagingError(error: Exception, fallback: String): String {
        if (error is FirebaseFirestoreException) {
            val details = (error.localizedMessage ?: "").lowercase()
            return when (error.code) {
                FirebaseFirestoreException.Code.PERMISSION_DENIED -> {
                    if (_isThreadBlocked.value) {
                        _threadBlockNotice.value.ifBlank {
                            "Vous ne pouvez pas envoyer de message dans cette conversation."
                        }
                    } else {
                        ""
                    }
                }

                FirebaseFirestoreException.Code.FAILED_PRECONDITION -> {
                    // A FAILED_PRECONDITION whose text mentions "index" gets the technical-update
                    // message.
                    if (details.contains("index")) {
                        "Une mise à jour technique est nécessaire. Réessayez plus tard ou contactez le support."
                    } else {
                        "Cette opération n’est pas disponible pour le moment. Réessayez dans quelques instants."
                    }
                }

                FirebaseFirestoreException.Code.UNAVAILABLE ->
                    "Service temporairement indisponible. Réessayez dans un instant."

                FirebaseFirestoreException.Code.DEADLINE_EXCEEDED ->
                    "L’opération a expiré. Vérifiez votre connexion puis réessayez."

                FirebaseFirestoreException.Code.NOT_FOUND ->
                    "Cette conversation n’existe plus. Retournez à la liste des messages."

                else -> fallback
            }
        }
        return fallback
    }

    /**
     * Only StorageException codes are mapped; any other error, including one from the URL fetch,
     * gets fallback.
     */
    private fun userFriendlyAttachmentUploadError(error: Exception, fallback: String): String {
        val storageError = error as? StorageException ?: return fallback
        return when (storageError.errorCode) {
            StorageException.ERROR_RETRY_LIMIT_EXCEEDED,
            StorageException.ERROR_UNKNOWN -> "Le transfert a échoué. Vérifiez votre connexion puis réessayez."

            StorageException.ERROR_NOT_AUTHORIZED -> "Vous n’avez pas l’autorisation d’envoyer cette pièce jointe."
            StorageException.ERROR_NOT_AUTHENTICATED -> "Session expirée. Reconnectez-vous puis réessayez."
            StorageException.ERROR_QUOTA_EXCEEDED -> "Le stockage est temporairement saturé. Réessayez un peu plus tard."
            else -> fallback
        }
    }

    private fun purgeExpiredMessagesIfPossible(userId: String) {
        if (userId.isBlank()) return
    }

    /**
     * Hard-deletes messages that were soft-deleted for any of the user's keys, 400 per page for at
     * most 50 pages. It stops on an empty page or a page with nothing to delete, and swallows
     * every error. The query uses only the uid.
     */
    private fun purgePreviouslySoftDeletedMessages(userId: String) {
        if (userId.isBlank()) return
        val keys = messagingIdentityKeys(userId)
        viewModelScope.launch {
            try {
                repeat(50) {
                    val snap = db.collection("messages")
                        .whereArrayContains("participants", userId)
                        .limit(400)
                        .get()
                        .await()
                    if (snap.documents.isEmpty()) return@launch

                    val batch = db.batch()
                    var deletes = 0
                    snap.documents.forEach { doc ->
                        val deletedFor = participantsAsStrings(doc["deletedFor"])
                        if (keys.any { key -> deletedFor.contains(key) }) {
                            batch.delete(doc.reference)
                            deletes += 1
                        }
                    }
                    if (deletes == 0) return@launch
                    batch.commit().await()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * typingTo holds the open thread's peer id while typing and "" otherwise; the merge-set
     * fallback creates the presence fields when the profile lacks them.
     */
    internal fun setTyping(isTyping: Boolean) {
        val me = currentUserId ?: return
        val typingTo = if (isTyping) _selectedConversation.value?.peerId.orEmpty() else ""
        val ref = db.collection("profiles").document(me)
        ref.update(
            mapOf(
                "presence.isTyping" to isTyping,
                "presence.typingTo" to typingTo,
                "presence.lastSeenAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).addOnFailureListener {
            ref.set(
                mapOf(
                    "presence" to mapOf(
                        "isTyping" to isTyping,
                        "typingTo" to typingTo,
                        "lastSeenAt" to FieldValue.serverTimestamp()
                    ),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).addOnFailureListener { e ->
                Log.w("MessagesViewModel", "setTyping", e)
            }
        }
    }

    /**
     * "En train d'ecrire..." shows only when the peer is typing to this user's uid; a missing
     * profile clears the text.
     */
    private fun observePeerPresence(peerId: String) {
        peerPresenceListener?.remove()
        peerPresenceListener = db.collection("profiles")
            .document(peerId)
            .addSnapshotListener { snap, _ ->
                val data = snap?.data ?: run {
                    _peerStatusText.value = ""
                    return@addSnapshotListener
                }
                val presence = (data["presence"] as? Map<*, *>)?.mapKeys { it.key.toString() } ?: emptyMap()
                val isTyping = (presence["isTyping"] as? Boolean) == true
                val typingTo = presence["typingTo"] as? String
                val isTypingHere = isTyping && typingTo == currentUserId
                _peerStatusText.value = if (isTypingHere) {
                    "En train d'ecrire..."
                } else {
                    SellerPresenceFormatting.labelFromPresenceMap(presence)
                }
            }
    }

    private fun hydratePeerDirectory(peerIds: List<String>) {
        val assistantId = "lanvato_assistance"
        if (peerIds.contains(assistantId) && !_peerDirectory.value.containsKey(assistantId)) {
            val map = _peerDirectory.value.toMutableMap()
            map[assistantId] = PeerIdentity(
                id = assistantId,
                displayName = "LanvaTo Assistance",
                publicId = null,
                photoUrl = "lanvato_assistance",
                isCertified = true
            )
            _peerDirectory.value = map
        }

        val unique = peerIds.filter { it.isNotBlank() }.distinct()
            .filterNot { it == assistantId }
        if (unique.isEmpty()) return
        val chunks = unique.chunked(10)
        chunks.forEach { ids ->
            db.collection("profiles")
                .whereIn(FieldPath.documentId(), ids)
                .get()
                .addOnSuccessListener { snap ->
                    val map = _peerDirectory.value.toMutableMap()
                    val found = mutableSetOf<String>()
                    snap.documents.forEach { d ->
                        val nickname = d.getString("nickname")?.trim()
                        val fullName = d.getString("fullName")?.trim()
                        val publicId = d.getString("publicId")?.trim()
                        val resolved = when {
                            !nickname.isNullOrBlank() -> nickname
                            !fullName.isNullOrBlank() -> fullName
                            !publicId.isNullOrBlank() -> "@$publicId"
                            else -> "Utilisateur"
                        }
                        map[d.id] = PeerIdentity(
                            id = d.id,
                            displayName = resolved,
                            publicId = publicId,
                            photoUrl = d.getString("profilePhotoURL"),
                            isCertified = d.getBoolean("isCertified") ?: false
                        )
                        found.add(d.id)
                    }
                    _peerDirectory.value = map
                    
                    val missingInChunk = ids.filter { !found.contains(it) }
                    // An id that is not a document id is searched by email if it contains "@",
                    // otherwise by publicId with "@" removed. The result is stored under both that
                    // id and the profile's document id.
                    missingInChunk.forEach { mid ->
                        if (mid.contains("@")) {
                             db.collection("profiles").whereEqualTo("email", mid).limit(1).get()
                                .addOnSuccessListener { emailSnap ->
                                    val d = emailSnap.documents.firstOrNull()
                                    if (d == null) return@addOnSuccessListener
                                    val nickname = d.getString("nickname")?.trim()
                                    val fullName = d.getString("fullName")?.trim()
                                    val publicId = d.getString("publicId")?.trim()
                                    val resolved = when {
                                        !nickname.isNullOrBlank() -> nickname
                                        !fullName.isNullOrBlank() -> fullName
                                        !publicId.isNullOrBlank() -> "@$publicId"
                                        else -> "Utilisateur"
                                    }
                                    val m = _peerDirectory.value.toMutableMap()
                                    m[mid] = PeerIdentity(mid, resolved, publicId, d.getString("profilePhotoURL"), d.getBoolean("isCertified") ?: false)
                                    // On fait un alias par ID
                                    m[d.id] = PeerIdentity(d.id, resolved, publicId, d.getString("profilePhotoURL"), d.getBoolean("isCertified") ?: false)
                                    _peerDirectory.value = m
                                }
                        } else {
                            val cleanMid = mid.replace("@", "")
                            db.collection("profiles").whereEqualTo("publicId", cleanMid).limit(1).get()
                                .addOnSuccessListener { pidSnap ->
                                    val d = pidSnap.documents.firstOrNull()
                                    if (d == null) return@addOnSuccessListener
                                    val nickname = d.getString("nickname")?.trim()
                                    val fullName = d.getString("fullName")?.trim()
                                    val publicId = d.getString("publicId")?.trim()
                                    val resolved = when {
                                        !nickname.isNullOrBlank() -> nickname
                                        !fullName.isNullOrBlank() -> fullName
                                        !publicId.isNullOrBlank() -> "@$publicId"
                                        else -> "Utilisateur"
                                    }
                                    val m = _peerDirectory.value.toMutableMap()
                                    m[mid] = PeerIdentity(mid, resolved, publicId, d.getString("profilePhotoURL"), d.getBoolean("isCertified") ?: false)
                                    m[d.id] = PeerIdentity(d.id, resolved, publicId, d.getString("profilePhotoURL"), d.getBoolean("isCertified") ?: false)
                                    _peerDirectory.value = m
                                }
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("MessagesViewModel", "hydratePeerDirectory failure for chunk $ids: ${e.message}")
                }
        }
    }

    /**
     * stop() also writes the offline presence flag.
     */
    override fun onCleared() {
        stop()
        super.onCleared()
    }

    /**
     * Case-insensitive substring match against a fixed phrase list. Example: "Envoie une avance
     * stp" matches "envoie une avance".
     */
    private fun containsForbiddenMoneyPhrase(text: String): Boolean {
        val lower = text.lowercase()
        val forbidden = listOf(
            "envoie l'argent",
            "tinda mbongo",
            "envoi l'argent",
            "tinda nanu",
            "tinda bongo",
            "tinda na mpesa",
            "tinda na orange money",
            "tinda na afri money",
            "tinda na airtel money",
            "envoie par airtel money",
            "envoie par mpesa",
            "envoie par orange money",
            "envoie par equity",
            "tinda avance",
            "tinda ndambu",
            "envoie une partie",
            "envoie une avance"
        )
        return forbidden.any { lower.contains(it) }
    }
}
