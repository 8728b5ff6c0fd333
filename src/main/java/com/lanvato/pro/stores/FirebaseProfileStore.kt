/*
 * Keeps the signed-in user's profile, product lists and relationship lists in sync with Firestore.
 * It exposes them as StateFlows and Compose state, and it performs that user's writes to profiles,
 * products, Storage images and request collections. observeProfile has to run first: it stores the
 * user that the profile-scoped writes read, resets every published value, and attaches the
 * profile, pending-certification and product listeners; clear detaches them. Each profile snapshot
 * is mapped by toRemoteProfile and passed to refreshRelationshipDisplays, which fetches wishlist
 * and hidden products in the background. Network work runs through Task listeners or GlobalScope
 * coroutines on Dispatchers.IO, which switch to Dispatchers.Main to deliver results, and
 * deleteAccount purges the user's data in a fixed order before removing the account.
 */
package com.lanvato.pro.stores

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.models.toProductOrNull
import java.io.ByteArrayOutputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

class FirebaseProfileStore {
    /**
     * Internal so that the top-level updateProductStatus in this package can write through
     * store.db.
     */
    internal val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    /**
     * Set only by observeProfile; while it is null, every method that starts with user?.uid
     * returns early.
     */
    private var user: FirebaseUser? = null
    /**
     * Each registration is removed before it is replaced, by clear or by attachProductsListener,
     * so at most one listener of each kind stays attached.
     */
    private var profileListener: ListenerRegistration? = null
    private var catalogListener: ListenerRegistration? = null

    private val _profile = MutableStateFlow(RemoteProfileData())
    val profile: StateFlow<RemoteProfileData> = _profile

    private val _catalogProducts = MutableStateFlow<List<Product>>(emptyList())
    val catalogProducts: StateFlow<List<Product>> = _catalogProducts

    private val _marketplaceListings = MutableStateFlow<List<Product>>(emptyList())
    val marketplaceListings: StateFlow<List<Product>> = _marketplaceListings

    /**
     * Maps a product id to its status, rebuilt from each catalog snapshot and patched locally
     * after a successful updateProductStatus.
     */
    internal val _catalogStatusById = MutableStateFlow<Map<String, String>>(emptyMap())
    val catalogStatusById: StateFlow<Map<String, String>> = _catalogStatusById

    internal val _followersDisplay = MutableStateFlow<List<FollowerDisplayRow>>(emptyList())
    val followersDisplay: StateFlow<List<FollowerDisplayRow>> = _followersDisplay

    internal val _followingDisplay = MutableStateFlow<List<FollowerDisplayRow>>(emptyList())
    val followingDisplay: StateFlow<List<FollowerDisplayRow>> = _followingDisplay

    internal val _wishlistDisplay = MutableStateFlow<List<String>>(emptyList())
    val wishlistDisplay: StateFlow<List<String>> = _wishlistDisplay

    internal val _hiddenItemsDisplay = MutableStateFlow<List<String>>(emptyList())
    val hiddenItemsDisplay: StateFlow<List<String>> = _hiddenItemsDisplay

    internal val _wishlistProducts = MutableStateFlow<List<Product>>(emptyList())
    val wishlistProducts: StateFlow<List<Product>> = _wishlistProducts

    internal val _hiddenProducts = MutableStateFlow<List<Product>>(emptyList())
    val hiddenProducts: StateFlow<List<Product>> = _hiddenProducts

    internal val _blockedDisplay = MutableStateFlow<List<String>>(emptyList())
    val blockedDisplay: StateFlow<List<String>> = _blockedDisplay

    internal val _blockedDisplayRows = MutableStateFlow<List<BlockedDisplayRow>>(emptyList())
    val blockedDisplayRows: StateFlow<List<BlockedDisplayRow>> = _blockedDisplayRows

    /**
     * Compose-observable photo URLs, set from each profile snapshot and also by the upload
     * helpers, so a new image shows without waiting for the next snapshot.
     */
    var avatarUrl by mutableStateOf<String?>(null)
        internal set
    var coverUrl by mutableStateOf<String?>(null)
        internal set
    /**
     * Holds "avatar" or "cover" while that upload runs and null otherwise; the passport upload
     * never touches it.
     */
    var uploadingPhotoKind by mutableStateOf<String?>(null)
        internal set

    /**
     * True while certPendingListener sees at least one certificationRequests document for this
     * user with status pending.
     */
    private val _isCertificationPending = MutableStateFlow(false)
    val isCertificationPending: StateFlow<Boolean> = _isCertificationPending
    private var certPendingListener: ListenerRegistration? = null

    /**
     * Rebinds the store to a user: clear detaches the old listeners and every published value is
     * reset, so the previous account's data never shows under the new one. Visitor mode or a null
     * user stops right after the reset and attaches nothing.
     */
    fun observeProfile(user: FirebaseUser?, isVisitorMode: Boolean) {
        clear()
        this.user = user
        _profile.value = RemoteProfileData()
        _catalogProducts.value = emptyList()
        _marketplaceListings.value = emptyList()
        _catalogStatusById.value = emptyMap()
        _followersDisplay.value = emptyList()
        _followingDisplay.value = emptyList()
        _wishlistDisplay.value = emptyList()
        _hiddenItemsDisplay.value = emptyList()
        _wishlistProducts.value = emptyList()
        _hiddenProducts.value = emptyList()
        _blockedDisplay.value = emptyList()
        _blockedDisplayRows.value = emptyList()
        avatarUrl = null
        coverUrl = null

        if (isVisitorMode || user == null) return

        val ref = db.collection("profiles").document(user.uid)
        profileListener = ref.addSnapshotListener { snapshot, _ ->
            if (snapshot == null || !snapshot.exists()) {
                bootstrapProfileIfNeeded(user, ref)
                return@addSnapshotListener
            }
            val remote = snapshot.toRemoteProfile()
            _profile.value = remote
            avatarUrl = remote.profilePhotoURL
            coverUrl = remote.coverPhotoURL
            refreshRelationshipDisplays(remote)
            // A null or blank publicId gets the email-derived default written back, and the next
            // snapshot carries it.
            if (remote.publicId.isNullOrBlank()) ensureDefaultPublicIdIfMissing(user)
        }

        // Listener temps réel sur les demandes certification en cours
        certPendingListener?.remove()
        // snap?.isEmpty == false is true only for a non-null snapshot with at least one match, so
        // a listener error reads as not pending.
        certPendingListener = db.collection("certificationRequests")
            .whereEqualTo("userId", user.uid)
            .whereEqualTo("status", "pending")
            .addSnapshotListener { snap, _ ->
                _isCertificationPending.value = snap?.isEmpty == false
            }

        // Products may carry either the uid or the email as sellerId, so both keys are watched; a
        // blank email is skipped and toSet drops a duplicate.
        val sellerIds = buildList {
            add(user.uid)
            user.email?.takeIf { it.isNotBlank() }?.let(::add)
        }.toSet()
        attachProductsListener(sellerIds, useClientFilterFallback = false)
    }

    /**
     * Tries a server-side sellerId filter first. If that listener reports an error, it reattaches
     * once in fallback mode, which reads up to 500 products without a filter and keeps only those
     * whose trimmed sellerId is in the set. An error in fallback mode only returns, so there is a
     * single retry.
     */
    private fun attachProductsListener(
        sellerIds: Set<String>,
        useClientFilterFallback: Boolean
    ) {
        catalogListener?.remove()
        val cleanedSellerIds = sellerIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        // With every id blank there is nothing to query; the previous listener has already been
        // removed above.
        if (cleanedSellerIds.isEmpty()) return

        val query = when {
            useClientFilterFallback -> db.collection("products").limit(500)
            // whereIn is used when more than one key remains, as with the uid and the email
            // together; a single key uses whereEqualTo.
            cleanedSellerIds.size > 1 -> db.collection("products").whereIn("sellerId", cleanedSellerIds.toList())
            else -> db.collection("products").whereEqualTo("sellerId", cleanedSellerIds.first())
        }

        catalogListener = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                if (!useClientFilterFallback) {
                    attachProductsListener(cleanedSellerIds, useClientFilterFallback = true)
                }
                return@addSnapshotListener
            }
            // A null snapshot counts as empty, which clears both product flows and the status map.
            val rawDocuments = snapshot?.documents ?: emptyList()
            val documents = if (useClientFilterFallback) {
                rawDocuments.filter { doc ->
                    val sellerId = doc.getString("sellerId")?.trim().orEmpty()
                    sellerId in cleanedSellerIds
                }
            } else {
                rawDocuments
            }
            val all = documents.mapNotNull { it.toProductOrNull() }
            // Statuses come from every matched document, including ones toProductOrNull rejects. A
            // missing status counts as "active", and all values are lowercased, so "Sold" becomes
            // "sold".
            _catalogStatusById.value = documents.associate { doc ->
                doc.id to (doc.getString("status") ?: "active").lowercase()
            }
            // One snapshot feeds both lists: products with showInMarketplace false form the
            // catalog and the rest form the marketplace listings, each with its own newest-first
            // comparator.
            _catalogProducts.value = all
                .filter { !it.showInMarketplace }
                .sortedWith(CatalogProductsNewestFirst())
            _marketplaceListings.value = all
                .filter { it.showInMarketplace }
                .sortedWith(MarketplaceListingsNewestFirst())
        }
    }

    /**
     * Does nothing without a signed-in user. Each await throws on failure, so an error in any step
     * stops the remaining steps and leaves the profile document and the Auth account in place. The
     * Auth account is deleted only if no earlier step threw.
     */
    suspend fun deleteAccount(reason: String) {
        val currentUser = user ?: return
        val uid = currentUser.uid

        val trimmedReason = reason.trim()
        // Feedback is stored, trimmed, only for a non-blank reason, and before any data is
        // removed.
        if (trimmedReason.isNotEmpty()) {
            db.collection("deletionFeedback").add(
                mapOf(
                    "uid" to uid,
                    "email" to (currentUser.email ?: ""),
                    "reason" to trimmedReason,
                    "timestamp" to FieldValue.serverTimestamp(),
                    "platform" to "android"
                )
            ).await()
        }

        // Listings go first, then messages, pending certification requests, notifications and
        // Storage files; the profile document is deleted after all of them.
        purgeSellerListings(uid, currentUser.email)
        purgeUserMessages(uid)
        purgePendingCertificationRequests(uid)
        purgeProfileNotifications(uid)
        purgeProfileStorage(uid)

        // Listeners are detached before the profile delete; otherwise the profile listener would
        // see the document disappear and bootstrap it again.
        profileListener?.remove()
        catalogListener?.remove()
        profileListener = null
        catalogListener = null

        db.collection("profiles").document(uid).delete().await()
        currentUser.delete().await()
    }

    /**
     * Deletes products under both seller keys in pages of 200. Each pass queries, deletes the page
     * in one batch, and queries again until a query returns nothing. Each product's comments are
     * emptied first, because deleting a Firestore document does not delete its subcollections.
     */
    private suspend fun purgeSellerListings(uid: String, email: String?) {
        val sellerKeys = buildList {
            add(uid)
            email?.takeIf { it.isNotBlank() }?.let(::add)
        }
        sellerKeys.forEach { key ->
            while (true) {
                val snapshot = db.collection("products")
                    .whereEqualTo("sellerId", key)
                    .limit(200)
                    .get()
                    .await()
                if (snapshot.isEmpty) break
                snapshot.documents.forEach { doc -> purgeProductComments(doc.id) }
                val batch = db.batch()
                snapshot.documents.forEach { doc -> batch.delete(doc.reference) }
                batch.commit().await()
            }
        }
    }

    /**
     * Uses the same page-and-batch loop for one product's comments subcollection and stops only
     * when it is empty.
     */
    private suspend fun purgeProductComments(productId: String) {
        while (true) {
            val snapshot = db.collection("products").document(productId)
                .collection("comments")
                .limit(200)
                .get()
                .await()
            if (snapshot.isEmpty) break
            val batch = db.batch()
            snapshot.documents.forEach { batch.delete(it.reference) }
            batch.commit().await()
        }
    }

    /**
     * Runs the loop once for messages the user sent and once for messages the user received; a
     * message with the user on both sides is removed in the first pass.
     */
    private suspend fun purgeUserMessages(uid: String) {
        for (field in listOf("senderId", "receiverId")) {
            while (true) {
                val snapshot = db.collection("messages")
                    .whereEqualTo(field, uid)
                    .limit(200)
                    .get()
                    .await()
                if (snapshot.isEmpty) break
                val batch = db.batch()
                snapshot.documents.forEach { batch.delete(it.reference) }
                batch.commit().await()
            }
        }
    }

    /**
     * Only pending requests are deleted; requests with any other status remain.
     */
    private suspend fun purgePendingCertificationRequests(uid: String) {
        while (true) {
            val snapshot = db.collection("certificationRequests")
                .whereEqualTo("userId", uid)
                .whereEqualTo("status", "pending")
                .limit(200)
                .get()
                .await()
            if (snapshot.isEmpty) break
            val batch = db.batch()
            snapshot.documents.forEach { batch.delete(it.reference) }
            batch.commit().await()
        }
    }

    /**
     * Empties the notifications subcollection, which deleting the profile document would not
     * remove.
     */
    private suspend fun purgeProfileNotifications(uid: String) {
        while (true) {
            val snapshot = db.collection("profiles").document(uid)
                .collection("notifications")
                .limit(200)
                .get()
                .await()
            if (snapshot.isEmpty) break
            val batch = db.batch()
            snapshot.documents.forEach { batch.delete(it.reference) }
            batch.commit().await()
        }
    }

    /**
     * An exception from the profiles/ folder reaches deleteAccount and stops it before the profile
     * and account deletes.
     */
    private suspend fun purgeProfileStorage(uid: String) {
        deleteStorageFolder(storage.reference.child("profiles/$uid"))
        // Failures while removing product images are ignored.
        try {
            deleteStorageFolder(storage.reference.child("products/$uid"))
        } catch (ignored: Exception) {
        }
    }

    /**
     * Storage has no folder delete, so this lists one level, deletes each file there and recurses
     * into each sub-prefix; listAll loads the whole level at once.
     */
    private suspend fun deleteStorageFolder(ref: StorageReference) {
        val listing = ref.listAll().await()
        listing.items.forEach { it.delete().await() }
        listing.prefixes.forEach { deleteStorageFolder(it) }
    }

    /**
     * Deletes the product document by id and passes the Task's exception, which is null on
     * success, to onDone.
     */
    fun deleteCatalogProduct(productId: String, onDone: (Exception?) -> Unit) {
        db.collection("products").document(productId).delete().addOnCompleteListener { onDone(it.exception) }
    }

    /**
     * Without a signed-in user it calls onDone(null) and writes nothing. The status read comes
     * first so that a repeat call on a sold product writes nothing, and statusMarkedAt and
     * autoDeleteAt keep their first values.
     */
    fun markListingSold(product: Product, onDone: (Exception?) -> Unit) {
        val uid = user?.uid ?: run { onDone(null); return }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val productRef = db.collection("products").document(product.id)
                val snapshot = productRef.get().await()
                val currentStatus = (snapshot.getString("status") ?: "active").lowercase()
                if (currentStatus == "sold") {
                    withContext(Dispatchers.Main) {
                        reportSoldDone(onDone)
                    }
                    return@launch
                }
                val now = Timestamp.now()
                // Auto-delete is set 14 days ahead on the device clock: 14 × 24 × 60 × 60 × 1000 =
                // 1,209,600,000 ms.
                val autoDelete = Timestamp(Date(System.currentTimeMillis() + (14L * 24L * 60L * 60L * 1000L)))
                // The price is truncated, not rounded: title "Lampe", price 49.9 and currency
                // "EUR" give "Lampe - 49 EUR". arrayUnion adds the line only if an identical
                // string is not already present.
                val historyLine = "${product.title} - ${product.price.toInt()} ${product.currency}"
                // Both writes share one batch, so the product's status and the profile's soldItems
                // and salesHistory change together or not at all.
                db.runBatch { batch ->
                    batch.set(
                        productRef,
                        mapOf(
                            "status" to "sold",
                            "statusMarkedAt" to now,
                            "autoDeleteAt" to autoDelete,
                            "updatedAt" to FieldValue.serverTimestamp()
                        ),
                        SetOptions.merge()
                    )
                    batch.set(
                        db.collection("profiles").document(uid),
                        mapOf(
                            "soldItems" to FieldValue.arrayUnion(product.id),
                            "salesHistory" to FieldValue.arrayUnion(historyLine),
                            "updatedAt" to FieldValue.serverTimestamp()
                        ),
                        SetOptions.merge()
                    )
                }.await()
                withContext(Dispatchers.Main) {
                    applyProductSold(product, onDone)
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    reportSoldFailure(onDone, error)
                }
            }
        }
    }

    /**
     * Merges the given status string into the product. Only after that write succeeds is the local
     * status map changed, so the UI reflects it without waiting for the listener. Adding the pair
     * replaces an existing entry for the id or adds a new one.
     */
    fun updateProductStatus(productId: String, status: String, onDone: (Exception?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                db.collection("products").document(productId).set(
                    mapOf(
                        "status" to status,
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                ).await()
                withContext(Dispatchers.Main) {
                    _catalogStatusById.value = _catalogStatusById.value + (productId to status)
                    onDone(null)
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    onDone(error)
                }
            }
        }
    }

    fun markListingOutOfStock(productId: String, onDone: (Exception?) -> Unit) {
        updateProductStatus(productId, "out_of_stock", onDone)
    }

    fun updateListingPrice(productId: String, newPrice: Double, onDone: (Exception?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // update, unlike set with merge, fails when the product document does not exist,
                // and that failure reaches onDone through notifyListingPriceFailed.
                db.collection("products").document(productId).update(
                    "price", newPrice,
                    "updatedAt", FieldValue.serverTimestamp()
                ).await()
                withContext(Dispatchers.Main) {
                    notifyListingPriceSaved(onDone)
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    notifyListingPriceFailed(onDone, error)
                }
            }
        }
    }

    /**
     * Has no callback. lastNicknameChangeAt comes from the device clock via Timestamp.now, while
     * updatedAt uses server time.
     */
    fun updateNickname(nickname: String) {
        val uid = user?.uid ?: return
        db.collection("profiles").document(uid).set(
            mapOf(
                "nickname" to nickname,
                "lastNicknameChangeAt" to Timestamp.now(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        )
    }

    fun updatePublicId(publicId: String) {
        val uid = user?.uid ?: return
        // Normalizes before it validates: " @Jean.D " becomes "jean.d" (lowercased, '@' removed,
        // trimmed), which matches 3 to 24 characters from a-z, 0-9, dot or underscore. Invalid
        // input returns without writing anything or telling the caller.
        val cleaned = publicId.lowercase().replace("@", "").trim()
        val valid = Regex("^[a-z0-9._]{3,24}$").matches(cleaned)
        if (!valid) return

        // Looks up one profile that already holds the id. If it belongs to another user the change
        // is dropped without notice; the user's own id passes and is rewritten. A failed lookup
        // writes nothing either.
        db.collection("profiles").whereEqualTo("publicId", cleaned).limit(1).get().addOnSuccessListener { snapshot ->
            val owner = snapshot.documents.firstOrNull()?.id
            if (owner != null && owner != uid) return@addOnSuccessListener
            db.collection("profiles").document(uid).set(
                mapOf(
                    "publicId" to cleaned,
                    "publicIdSource" to "custom",
                    "lastPublicIdChangeAt" to Timestamp.now(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
        }
    }

    /**
     * Each field is trimmed before the merge, so a value of only spaces is stored as an empty
     * string.
     */
    fun updateIdentity(fullName: String, phone: String, country: String, address: String) {
        val uid = user?.uid ?: return
        db.collection("profiles").document(uid).set(
            mapOf(
                "fullName" to fullName.trim(),
                "phone" to phone.trim(),
                "country" to country.trim(),
                "address" to address.trim(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        )
    }

    fun updatePreferences(language: String, theme: String) {
        val uid = user?.uid ?: return
        db.collection("profiles").document(uid).set(
            mapOf(
                "preferences" to mapOf("language" to language, "theme" to theme),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        )
    }

    /**
     * Without a user, onDone gets a sign-in message and nothing starts. Otherwise
     * uploadingPhotoKind is set on the calling thread, and the coroutine compresses the image,
     * uploads it to profiles/<uid>/avatar.jpg and merges the versioned download URL into
     * profilePhotoURL. On Main the helpers then set avatarUrl or pass the error text, and both
     * clear uploadingPhotoKind.
     */
    fun uploadProfilePhoto(
        uri: Uri,
        context: Context,
        onDone: (String?) -> Unit = {}
    ) {
        val currentUser = user ?: run {
            onDone("Connectez-vous.")
            return
        }
        uploadingPhotoKind = "avatar"
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val ref = storage.reference.child("profiles/${currentUser.uid}/avatar.jpg")
                val bytes = compressedProfileImageBytes(uri, context)
                    ?: throw IllegalArgumentException("Image illisible.")
                val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
                ref.putBytes(bytes, metadata).await()
                val downloadUrl = ref.downloadUrl.await().toString()
                // The storage path is the same on every upload, so the timestamp parameter is what
                // makes each new URL differ from the previous one.
                val displayUrl = downloadUrl.mergeVersionQuery()

                db.collection("profiles").document(currentUser.uid).set(
                    mapOf(
                        "profilePhotoURL" to displayUrl,
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                ).await()

                withContext(Dispatchers.Main) {
                    profilePhotoUploaded(this@FirebaseProfileStore, displayUrl, onDone)
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    profilePhotoUploadFailed(this@FirebaseProfileStore, onDone, error)
                }
            }
        }
    }

    /**
     * Same flow as uploadProfilePhoto, but it writes profiles/<uid>/cover.jpg and coverPhotoURL,
     * and the cover helpers set coverUrl.
     */
    fun uploadCoverPhoto(
        uri: Uri,
        context: Context,
        onDone: (String?) -> Unit = {}
    ) {
        val currentUser = user ?: run {
            onDone("Connectez-vous.")
            return
        }
        uploadingPhotoKind = "cover"
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val ref = storage.reference.child("profiles/${currentUser.uid}/cover.jpg")
                val bytes = compressedProfileImageBytes(uri, context)
                    ?: throw IllegalArgumentException("Image illisible.")
                val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
                ref.putBytes(bytes, metadata).await()
                val downloadUrl = ref.downloadUrl.await().toString()
                val displayUrl = downloadUrl.mergeVersionQuery()

                db.collection("profiles").document(currentUser.uid).set(
                    mapOf(
                        "coverPhotoURL" to displayUrl,
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                ).await()

                withContext(Dispatchers.Main) {
                    coverPhotoUploaded(this@FirebaseProfileStore, displayUrl, onDone)
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    coverPhotoUploadFailed(this@FirebaseProfileStore, onDone, error)
                }
            }
        }
    }

    /**
     * Drops any earlier v= parameter and appends the current millis.
     * "…/a.jpg?alt=media&token=t&v=100" loses "&v=100", and because the string contains "?" the
     * result is "…/a.jpg?alt=media&token=t&v=<now>".
     */
    private fun String.mergeVersionQuery(): String {
        val base = substringBefore("&v=").substringBefore("?v=")
        val join = if (contains("?")) "&" else "?"
        return "$base${join}v=${System.currentTimeMillis()}"
    }

    /**
     * Detaches all three listeners but leaves user and the published values as they are;
     * observeProfile resets those.
     */
    fun clear() {
        profileListener?.remove()
        catalogListener?.remove()
        certPendingListener?.remove()
        profileListener = null
        catalogListener = null
        certPendingListener = null
    }

    /**
     * The nickname falls back from the display name to the email's local part and then to a fixed
     * label. The public id is the email-derived value, or the lowercased uid when there is no
     * email. Merge keeps any existing fields not listed here and overwrites those that are.
     */
    internal fun bootstrapProfileIfNeeded(user: FirebaseUser, doc: DocumentReference) {
        val fallbackNickname = user.displayName
            ?: user.email?.substringBefore("@")
            ?: "Kolo User"
        val defaultPublicId = defaultPublicIdFromEmail(user.email) ?: user.uid.lowercase()
        doc.set(
            mapOf(
                "nickname" to fallbackNickname,
                "fullName" to (user.displayName ?: ""),
                "phone" to "",
                "country" to "",
                "address" to "",
                "preferences" to mapOf("language" to "fr", "theme" to "system"),
                "credibilityScore" to 4.2,
                "totalSales" to 0,
                "followers" to emptyList<String>(),
                "following" to emptyList<String>(),
                "wishlist" to emptyList<String>(),
                "hiddenItems" to emptyList<String>(),
                "soldItems" to emptyList<String>(),
                "salesHistory" to emptyList<String>(),
                "blockedUsers" to emptyList<String>(),
                "isCertified" to false,
                "profilePhotoURL" to user.photoUrl?.toString(),
                "publicId" to defaultPublicId,
                "publicIdSource" to "email",
                "lastPublicIdChangeAt" to Timestamp.now(),
                "coverPhotoURL" to null,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        )
    }

    /**
     * Writes only the public-id fields, marked as coming from the email, and is called when a
     * snapshot shows publicId null or blank.
     */
    private fun ensureDefaultPublicIdIfMissing(user: FirebaseUser) {
        val defaultPublicId = defaultPublicIdFromEmail(user.email) ?: user.uid.lowercase()
        db.collection("profiles").document(user.uid).set(
            mapOf(
                "publicId" to defaultPublicId,
                "publicIdSource" to "email",
                "lastPublicIdChangeAt" to Timestamp.now(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        )
    }

    private fun defaultPublicIdFromEmail(email: String?): String? {
        return email
            ?.substringBefore("@")
            ?.lowercase()
            ?.filter { it.isLowerCase() || it.isDigit() || it == '.' || it == '_' }
            ?.take(24)
    }

    /**
     * Returns null when decoding throws, and the upload methods turn that null into an "Image
     * illisible." error. ImageDecoder exists only from API 28, so older devices use the deprecated
     * MediaStore call. Output is JPEG at quality 74 after the longer side is capped at 1400 px.
     */
    private fun compressedProfileImageBytes(uri: Uri, context: Context): ByteArray? {
        val bitmap = try {
            if (Build.VERSION.SDK_INT < 28) {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            } else {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri))
            }
        } catch (ignored: Exception) {
            null
        } ?: return null
        val resized = resizeIfNeeded(bitmap, 1400)
        return ByteArrayOutputStream().use { stream ->
            resized.compress(Bitmap.CompressFormat.JPEG, 74, stream)
            stream.toByteArray()
        }
    }

    /**
     * Scales both sides by maxDimension divided by the longer side, keeping the aspect ratio: 2800
     * × 2100 with 1400 gives scale 0.5 and 1400 × 1050. coerceAtLeast(1) keeps very thin images
     * valid; for 5000 × 2 the height becomes 0.56, which truncates to 0 and is raised to 1.
     */
    private fun resizeIfNeeded(source: Bitmap, maxDimension: Int): Bitmap {
        val largest = maxOf(source.width, source.height)
        if (largest <= maxDimension) return source
        val scale = maxDimension.toFloat() / largest
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * A blank id returns null without a query, and a failed read also returns null. A successful
     * read goes to PublicDocHandler along with the trimmed id.
     */
    fun fetchSellerPublicProfile(userId: String, onResult: (SellerPublicProfile?) -> Unit) {
        val trimmed = userId.trim()
        if (trimmed.isEmpty()) {
            onResult(null)
            return
        }
        val handler = PublicDocHandler(onResult, trimmed, this)
        db.collection("profiles").document(trimmed).get()
            .addOnSuccessListener { handler(it) }
            .addOnFailureListener { onResult(null) }
    }

    /**
     * currentlyFollowing picks the operation: true removes targetUid from following, false adds
     * it. Only the signed-in user's document is written, and the callback object is attached as a
     * success listener only. Without a user nothing runs and onDone is not called.
     */
    fun setFollowingTarget(targetUid: String, currentlyFollowing: Boolean, onDone: () -> Unit = NoOpFollowingTargetDone) {
        val uid = user?.uid ?: return
        val op = if (currentlyFollowing) {
            FieldValue.arrayRemove(targetUid)
        } else {
            FieldValue.arrayUnion(targetUid)
        }
        db.collection("profiles").document(uid).set(
            mapOf(
                "following" to op,
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).addOnSuccessListener(FollowingTargetSetCallback(onDone))
    }

    /**
     * Label loading for followers, following and blocked users is always launched. Wishlist and
     * hidden products are fetched only when their lists are non-empty, and an empty list clears
     * its flows at once. A failed fetch is swallowed and the previous values stay.
     */
    private fun refreshRelationshipDisplays(remote: RemoteProfileData) {
        val followers = remote.followers
        val following = remote.following
        val wishlist = remote.wishlist
        val hiddenItems = remote.hiddenItems
        val blocked = remote.blockedUsers

        GlobalScope.launch(Dispatchers.IO) { loadProfileLabels(followers, following, blocked) }

        if (wishlist.isNotEmpty()) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val products = fetchProducts(wishlist)
                    withContext(Dispatchers.Main) { setWishlistDisplay(products) }
                } catch (ignored: Exception) {
                }
            }
        } else {
            _wishlistProducts.value = emptyList()
            _wishlistDisplay.value = emptyList()
        }

        if (hiddenItems.isNotEmpty()) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val products = fetchProducts(hiddenItems)
                    withContext(Dispatchers.Main) { setHiddenItemsDisplay(products) }
                } catch (ignored: Exception) {
                }
            }
        } else {
            _hiddenProducts.value = emptyList()
            _hiddenItemsDisplay.value = emptyList()
        }
    }

    /**
     * Trims and drops blank ids, queries by document id and returns the products in the order of
     * the input ids. For example, 23 ids take three queries of 10, 10 and 3. An id without a
     * matching or parsable document is left out, and an id listed twice appears twice.
     */
    private suspend fun fetchProducts(ids: List<String>): List<Product> {
        val cleaned = ids.map { it.trim() }.filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return emptyList()
        val byId = LinkedHashMap<String, Product>()
        // Firestore "in" queries are issued in chunks of 10 ids.
        for (chunk in cleaned.chunked(10)) {
            val snapshot = db.collection("products").whereIn(FieldPath.documentId(), chunk).get().await()
            snapshot.documents.mapNotNull { it.toProductOrNull() }.forEach { byId[it.id] = it }
        }
        return cleaned.mapNotNull { byId[it] }
    }

    /**
     * arrayRemove removes every occurrence of the id. The profile listener's next snapshot then
     * rebuilds the wishlist flows through refreshRelationshipDisplays.
     */
    fun removeFromWishlist(productId: String, onDone: (Exception?) -> Unit = {}) {
        val uid = user?.uid ?: return
        db.collection("profiles").document(uid).set(
            mapOf(
                "wishlist" to FieldValue.arrayRemove(productId),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).addOnCompleteListener { onDone(it.exception) }
    }

    /**
     * Same pattern as removeFromWishlist, applied to hiddenItems; without a user onDone is never
     * called.
     */
    fun unhideProduct(productId: String, onDone: (Exception?) -> Unit = {}) {
        val uid = user?.uid ?: return
        db.collection("profiles").document(uid).set(
            mapOf(
                "hiddenItems" to FieldValue.arrayRemove(productId),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).addOnCompleteListener { onDone(it.exception) }
    }

    fun removeFollower(followerUid: String, onDone: (Exception?) -> Unit) {
        val me = user?.uid ?: return
        db.runBatch { batch ->
            batch.set(
                db.collection("profiles").document(me),
                mapOf(
                    "followers" to FieldValue.arrayRemove(followerUid),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            batch.set(
                db.collection("profiles").document(followerUid),
                mapOf(
                    "following" to FieldValue.arrayRemove(me),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
        }.addOnCompleteListener { onDone(it.exception) }
    }

    /**
     * In one batch, adds the user to my blockedUsers, removes them from both of my relationship
     * arrays, and removes me from their following.
     */
    fun blockFollower(followerUid: String, onDone: (Exception?) -> Unit) {
        val me = user?.uid ?: return
        db.runBatch { batch ->
            batch.set(
                db.collection("profiles").document(me),
                mapOf(
                    "blockedUsers" to FieldValue.arrayUnion(followerUid),
                    "followers" to FieldValue.arrayRemove(followerUid),
                    "following" to FieldValue.arrayRemove(followerUid),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            batch.set(
                db.collection("profiles").document(followerUid),
                mapOf(
                    "following" to FieldValue.arrayRemove(me),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
        }.addOnCompleteListener { onDone(it.exception) }
    }

    /**
     * Changes only my blockedUsers; follow links that blockFollower removed are not restored.
     */
    fun unblockUser(targetUid: String, onDone: (Exception?) -> Unit) {
        val me = user?.uid ?: return
        db.collection("profiles").document(me).set(
            mapOf(
                "blockedUsers" to FieldValue.arrayRemove(targetUid),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).addOnCompleteListener { onDone(it.exception) }
    }

    fun unfollowUser(targetUid: String, onDone: (Exception?) -> Unit) {
        val me = user?.uid ?: return
        db.runBatch { batch ->
            batch.set(
                db.collection("profiles").document(me),
                mapOf(
                    "following" to FieldValue.arrayRemove(targetUid),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            batch.set(
                db.collection("profiles").document(targetUid),
                mapOf(
                    "followers" to FieldValue.arrayRemove(me),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
        }.addOnCompleteListener { onDone(it.exception) }
    }

    /**
     * The user comes from the parameter, not the observed user, and a null user returns without
     * calling onDone. Category, subject and message are trimmed and cut to 40, 120 and 3000
     * characters.
     */
    fun submitDeveloperContact(
        user: FirebaseUser?,
        category: String,
        subject: String,
        message: String,
        onDone: (Exception?) -> Unit
    ) {
        val uid = user?.uid ?: return
        db.collection("developerContactMessages").add(
            mapOf(
                "authorUid" to uid,
                "authorEmail" to (user.email ?: ""),
                "authorName" to (user.displayName ?: ""),
                "category" to category.trim().take(40),
                "subject" to subject.trim().take(120),
                "message" to message.trim().take(3000),
                "platform" to "android",
                "appVersion" to "1.3.0",
                "status" to "open",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).addOnCompleteListener { onDone(it.exception) }
    }

    /**
     * Uploads to profiles/<uid>/passport.jpg and only reports the versioned URL. Unlike the avatar
     * and cover uploads, it writes no profile field and leaves uploadingPhotoKind alone. Every
     * failure, including an unreadable image, arrives as (null, exception).
     */
    fun uploadPassportPhoto(
        uri: Uri,
        context: Context,
        onDone: (String?, Exception?) -> Unit
    ) {
        val currentUser = user ?: run {
            onDone(null, IllegalStateException("Connectez-vous."))
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val ref = storage.reference.child("profiles/${currentUser.uid}/passport.jpg")
                val bytes = compressedProfileImageBytes(uri, context)
                    ?: throw IllegalArgumentException("Image illisible.")
                val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
                ref.putBytes(bytes, metadata).await()
                val downloadUrl = ref.downloadUrl.await().toString()
                val displayUrl = downloadUrl.mergeVersionQuery()
                withContext(Dispatchers.Main) {
                    passportPhotoUploaded(onDone, displayUrl)
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    passportPhotoUploadFailed(onDone, error)
                }
            }
        }
    }

    /**
     * Refuses when there is no user or when a pending request is already known. That flag comes
     * from certPendingListener, so it reflects the server only after observeProfile has run for a
     * signed-in user. Shop name and justification are trimmed and capped at 120 and 2000
     * characters.
     */
    fun submitCertificationRequest(
        user: FirebaseUser?,
        shopName: String,
        fullName: String = "",
        phone: String = "",
        address: String = "",
        country: String = "",
        businessType: String = "",
        siret: String = "",
        website: String = "",
        instagram: String = "",
        monthlyRevenue: String = "",
        yearsInBusiness: String = "",
        justification: String,
        passportPhotoUrl: String = "",
        onDone: (Exception?) -> Unit
    ) {
        val uid = user?.uid ?: run {
            onDone(IllegalStateException("Non connect\u00e9"))
            return
        }
        if (_isCertificationPending.value) {
            onDone(IllegalStateException("Une demande est d\u00e9j\u00e0 en cours. Merci de patienter."))
            return
        }
        val data = mutableMapOf<String, Any>(
            "userId" to uid,
            "email" to (user.email ?: ""),
            "authorName" to (user.displayName ?: ""),
            "shopName" to shopName.trim().take(120),
            "justification" to justification.trim().take(2000),
            "status" to "pending",
            "platform" to "android",
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // Optional fields are only stored when filled in.
        val optionals = mapOf(
            "fullName" to fullName,
            "phone" to phone,
            "address" to address,
            "country" to country,
            "businessType" to businessType,
            "siret" to siret,
            "website" to website,
            "instagram" to instagram,
            "monthlyRevenue" to monthlyRevenue,
            "yearsInBusiness" to yearsInBusiness,
            "passportPhotoUrl" to passportPhotoUrl
        )
        // Blank values are skipped and the rest are trimmed: an instagram of "  " is omitted,
        // while " @shop " is stored as "@shop".
        optionals.forEach { (k, v) ->
            if (v.isNotBlank()) data[k] = v.trim()
        }
        // Once the listener sees the new pending document, _isCertificationPending turns true and
        // a second submit is refused.
        db.collection("certificationRequests").add(data).addOnCompleteListener { onDone(it.exception) }
    }

    /**
     * Uploads the identity photo, then files the request with its URL. [onDone] gets whether it
     * was filed and the message to show.
     */
    fun submitCertificationRequest(
        context: Context,
        user: FirebaseUser?,
        shopName: String,
        fullName: String,
        phone: String,
        address: String,
        country: String,
        businessType: String,
        hasRccm: Boolean,
        siret: String,
        website: String,
        instagram: String,
        monthlyRevenue: String,
        yearsInBusiness: String,
        justification: String,
        passportPhotoUri: Uri?,
        onDone: (success: Boolean, message: String?) -> Unit
    ) {
        // A missing photo fails here, before any upload starts.
        val uri = passportPhotoUri ?: run {
            onDone(false, "Ajoutez une photo de votre pièce d'identité.")
            return
        }
        uploadPassportPhoto(uri, context) { url, error ->
            if (url == null) {
                onDone(false, "Envoi impossible: ${error?.localizedMessage}")
                return@uploadPassportPhoto
            }
            // hasRccm appends " (RCCM)" to businessType, so "Commerce" becomes "Commerce (RCCM)"
            // and a blank type becomes "(RCCM)" after trim. On success onDone gets true and the
            // fixed confirmation text; on failure it gets false and the exception's message.
            submitCertificationRequest(
                user, shopName, fullName, phone, address, country,
                if (hasRccm) "$businessType (RCCM)".trim() else businessType,
                siret, website, instagram, monthlyRevenue, yearsInBusiness, justification, url
            ) { failure ->
                onDone(failure == null, failure?.localizedMessage ?: "Demande envoyée. Elle est en cours d'examen.")
            }
        }
    }

    companion object {
        /**
         * Days left in a 10-day window that starts at date, rounded down but never below 1 while
         * any time remains. A date 3.5 days ago leaves 6.5 days and returns 6; one 9.9 days ago
         * leaves 0.1 days and returns 1; a null date or an ended window returns 0.
         */
        fun daysRemainingToEditNickname(date: Date?): Long {
            if (date == null) return 0
            val diff = date.time + 10L * 24L * 60L * 60L * 1000L - System.currentTimeMillis()
            return if (diff > 0) maxOf(1, diff / (24L * 60L * 60L * 1000L)) else 0
        }

        /**
         * Same rule with a 60-day window: a date 20.5 days ago leaves 39.5 days and returns 39.
         */
        fun daysRemainingToEditPublicId(date: Date?): Long {
            if (date == null) return 0
            val diff = date.time + 60L * 24L * 60L * 60L * 1000L - System.currentTimeMillis()
            return if (diff > 0) maxOf(1, diff / (24L * 60L * 60L * 1000L)) else 0
        }
    }

}

/**
 * Maps a [DocumentSnapshot] to [RemoteProfileData].
 */
internal fun DocumentSnapshot.toRemoteProfile(): RemoteProfileData = RemoteProfileData(
    nickname = getString("nickname"),
    fullName = getString("fullName"),
    lastNicknameChangeAt = getTimestamp("lastNicknameChangeAt")?.toDate(),
    credibilityScore = getDouble("credibilityScore"),
    responseRate = getDouble("responseRate") ?: 96.0,
    totalSales = getLong("totalSales")?.toInt() ?: 0,
    followers = (get("followers") as? List<String>) ?: emptyList(),
    following = (get("following") as? List<String>) ?: emptyList(),
    wishlist = (get("wishlist") as? List<String>) ?: emptyList(),
    hiddenItems = (get("hiddenItems") as? List<String>) ?: emptyList(),
    soldItems = (get("soldItems") as? List<String>) ?: emptyList(),
    salesHistory = (get("salesHistory") as? List<String>) ?: emptyList(),
    blockedUsers = (get("blockedUsers") as? List<String>) ?: emptyList(),
    isCertified = getBoolean("isCertified") ?: false,
    profilePhotoURL = getString("profilePhotoURL"),
    coverPhotoURL = getString("coverPhotoURL"),
    publicId = getString("publicId"),
    publicIdSource = getString("publicIdSource"),
    lastPublicIdChangeAt = getTimestamp("lastPublicIdChangeAt")?.toDate(),
    phone = getString("phone"),
    country = getString("country"),
    address = getString("address")
)
