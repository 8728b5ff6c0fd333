package com.lanvato.pro.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductCategories
import com.lanvato.pro.models.ProductComment
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.models.toProductOrNull
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Every feed starts empty and fills when the first products snapshot arrives; each listener is
 * replaced when restarted and removed in onCleared.
 */
class HomeViewModel : ViewModel() {
    internal val db = FirebaseFirestore.getInstance()
    private var productsListener: ListenerRegistration? = null
    /**
     * Maps a raw seller id, stored both trimmed and lowercased, to the resolved profile uid; the
     * email fallback stores only the lowercased form. It is a plain map, not a flow, so filters
     * reading it see new entries only when one of their input flows emits again.
     */
    private val sellerUidCache = mutableMapOf<String, String>()
    /**
     * Per-product comment view state kept only in memory, so it is lost when this ViewModel is
     * cleared.
     */
    private val commentDisplayPreferences = mutableMapOf<String, CommentDisplayPreference>()

    /**
     * Keyed by the trimmed raw seller id as it appears on products; internal, so other code in the
     * module can publish names into it.
     */
    internal val _sellerDisplayNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val sellerDisplayNames: StateFlow<Map<String, String>> = _sellerDisplayNames.asStateFlow()
    /**
     * Trimmed raw ids whose name lookup has been started; preloadSellerName checks it so one id is
     * not resolved twice at once.
     */
    internal val sellerNameInFlight = mutableSetOf<String>()

    private var commentsListener: ListenerRegistration? = null
    private val _comments = MutableStateFlow<List<ProductComment>>(emptyList())
    val comments: StateFlow<List<ProductComment>> = _comments.asStateFlow()
    private val _followingIds = MutableStateFlow<Set<String>>(emptySet())
    val followingIds: StateFlow<Set<String>> = _followingIds.asStateFlow()
    private val _wishlistIds = MutableStateFlow<Set<String>>(emptySet())
    val wishlistIds: StateFlow<Set<String>> = _wishlistIds.asStateFlow()
    internal val _blockedUserIds = MutableStateFlow<Set<String>>(emptySet())
    val blockedUserIds: StateFlow<Set<String>> = _blockedUserIds.asStateFlow()

    /**
     * Active products from the latest snapshot, already narrowed to the audience location and to
     * marketplace or broadcast items; every feed below derives from it.
     */
    private val _rawProducts = MutableStateFlow<List<Product>>(emptyList())
    val allProducts: StateFlow<List<Product>> = _rawProducts.asStateFlow()

    private val _certifiedSellers = MutableStateFlow<List<SellerPublicProfile>>(emptyList())
    val certifiedSellers: StateFlow<List<SellerPublicProfile>> = _certifiedSellers.asStateFlow()
    internal val _suggestedSellers = MutableStateFlow<List<SellerPublicProfile>>(emptyList())
    val suggestedSellers: StateFlow<List<SellerPublicProfile>> = _suggestedSellers.asStateFlow()

    /**
     * The display-name map is an input whose value is ignored: when names arrive the filter runs
     * again, so isBlockedSeller can match sellers through sellerUidCache entries added by the
     * lookups since. Broadcasts and items hidden from the marketplace never appear here.
     * WhileSubscribed(5_000) keeps the upstream running five seconds after the last collector
     * leaves, so a quick screen change does not recompute.
     */
    val discoverProducts: StateFlow<List<Product>> = combine(
        _rawProducts,
        _blockedUserIds,
        _sellerDisplayNames
    ) { products, blocked, _ ->
        products
            .filterNot { isBlockedSeller(it.sellerId, blocked) }
            .filterNot { it.isBroadcast }
            .filter { it.showInMarketplace }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // 'A La Une' selection: active broadcasts first, then shuffled candidates
    private val _aLaUneVersion = MutableStateFlow(0)
    /**
     * Active broadcasts come first, then shuffled candidates, capped at 15 in total; with 15 or
     * more live broadcasts no candidate is shown. Bumping _aLaUneVersion runs the block again and
     * so reshuffles the candidates without any new data.
     */
    val aLaUneProducts: StateFlow<List<Product>> = combine(_rawProducts, _blockedUserIds, _aLaUneVersion) { products, blocked, _ ->
        val now = System.currentTimeMillis()
        val valid = products.filterNot { isBlockedSeller(it.sellerId, blocked) }
        
        // A broadcast with both schedule dates is live only inside that inclusive window;
        // otherwise expiresAt, if set, is the last live moment, and a broadcast with neither is
        // always live. Example: start 1,000 ms and end 2,000 ms keep it for now = 1,000 through
        // 2,000.
        val broadcasts = valid.filter { 
            if (!it.isBroadcast) return@filter false
            val start = it.scheduledStartDate
            val end = it.scheduledEndDate
            if (start != null && end != null) {
                now in start.time..end.time
            } else {
                val exp = it.expiresAt
                if (exp != null) now <= exp.time else true
            }
        }

        // Five days in milliseconds: 5 × 24 × 60 × 60 × 1000 = 432,000,000.
        val fiveDaysAgo = now - (5 * 24 * 60 * 60 * 1000L)
        // A non-broadcast qualifies on any one signal: more than 10 views, out of stock by status
        // or vitrine flag, an originalPrice above the current price, or an age over five days.
        // Example: price 40 with originalPrice 50 qualifies even with 0 views, while a null
        // originalPrice never counts as a discount.
        val candidates = valid.filter {
            if (it.isBroadcast) return@filter false
            it.views > 10 ||
                    it.status == "out_of_stock" ||
                    it.vitrineAvailability == "out_of_stock" ||
                    (it.originalPrice?.let { old -> old > it.price } == true) ||
                    it.createdAt.time < fiveDaysAgo
        }.shuffled()

        (broadcasts + candidates).take(15)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Available categories / counts, derived from the raw products.
     */
    val categoryCounts: StateFlow<Map<String, Int>> = _rawProducts
        .map { products -> discoverCategoryCounts(products) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Unlike discoverProducts, this keeps broadcasts as long as they are sponsored, and it drops
     * the signed-in user's own listings.
     */
    val sponsoredProducts: StateFlow<List<Product>> = combine(_rawProducts, _blockedUserIds) { products, blocked ->
        products
            .filterNot { isBlockedSeller(it.sellerId, blocked) || isOwnListing(it) }
            .filter { it.isSponsored }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Built on discoverProducts, so blocked sellers, broadcasts and hidden items are already gone.
     * A product passes if it is sponsored or its seller is followed, matched by raw id or by the
     * cached uid, since follows store uids. A uid cached later counts only on the next emission of
     * either input.
     */
    val subscriptionProducts: StateFlow<List<Product>> = combine(discoverProducts, _followingIds) { products, followingIds ->
        products.filter { product ->
            val sellerId = product.sellerId.trim()
            product.isSponsored ||
                    sellerId in followingIds ||
                    sellerUidCache[sellerId]?.let { it in followingIds } == true
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Set true each time the products listener is started and false on its first callback, whether
     * that brings data or an error.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * Latest user-facing failure message, in French; it stays until clearActionError or the next
     * failure replaces it.
     */
    internal val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    private var profileListener: ListenerRegistration? = null
    private val activeStatus = "active"

    /** Audience (ville / pays du profil connecté) utilisée pour filtrer les articles. */
    private var audienceCity: String? = null
    /**
     * Both are trimmed and lowercased with Locale.ROOT before being stored, and null when the
     * profile field is absent or blank.
     */
    private var audienceCountry: String? = null

    /**
     * Starts the products listener before the profile is known, so the first snapshot is unscoped;
     * when the profile's city or country arrives, setAudience restarts it with the scope. The auth
     * listener runs the profile hookup again on sign-in and sign-out, and observeMyProfileLists
     * removes the old listener first, so listeners do not stack.
     */
    init {
        observeProducts()
        observeMyProfileLists(FirebaseAuth.getInstance().currentUser?.uid)
        FirebaseAuth.getInstance().addAuthStateListener { auth ->
            observeMyProfileLists(auth.currentUser?.uid)
        }
        loadCertifiedSellers()
    }

    /**
     * Restarts both listeners, reloads certified sellers and reshuffles A La Une. onComplete runs
     * straight away, before any of the reads return, so it marks only that the restart was issued.
     */
    fun refresh(onComplete: () -> Unit) {
        observeProducts()
        observeMyProfileLists(FirebaseAuth.getInstance().currentUser?.uid)
        loadCertifiedSellers()
        refreshALaUne()
        onComplete()
    }

    fun refreshALaUne() {
        _aLaUneVersion.value += 1
    }

    /**
     * Reads at most 10 certified profiles and shuffles them; on failure nothing is set, so the
     * previous list stays.
     */
    private fun loadCertifiedSellers() {
        db.collection("profiles").whereEqualTo("isCertified", true).limit(10).get()
            .addOnSuccessListener { snapshot ->
                _certifiedSellers.value = snapshot.documents.mapNotNull { it.toSellerPublicProfile() }.shuffled()
            }
    }

    /**
     * Each call replaces the profile listener. With no user, every per-user set is emptied and the
     * audience reset, which restarts the products listener only if a scope had been set.
     */
    private fun observeMyProfileLists(uid: String?) {
        profileListener?.remove()
        profileListener = null
        if (uid == null) {
            _followingIds.value = emptySet()
            _wishlistIds.value = emptySet()
            _blockedUserIds.value = emptySet()
            setAudience(null, null)
            return
        }
        profileListener = db.collection("profiles").document(uid).addSnapshotListener { snap, _ ->
            // A failed read (no snapshot) keeps the lists and the scope as they are.
            if (snap == null) return@addSnapshotListener
            // Each list field keeps only its string entries; a missing or non-list field yields an
            // empty set.
            _followingIds.value = (snap.get("following") as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
            _wishlistIds.value = (snap.get("wishlist") as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
            _blockedUserIds.value = (snap.get("blockedUsers") as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
            // City and country are trimmed, blank becomes null, and the rest is lowercased, so "
            // Lyon " becomes "lyon" and "  " becomes null.
            setAudience(
                snap.getString("city")?.trim()?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT),
                snap.getString("country")?.trim()?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT)
            )
        }
    }

    /** A new city or country scope restarts the products listener, so the feeds keep to it. */
    private fun setAudience(city: String?, country: String?) {
        // Without this check every profile snapshot, even one that only changes the wishlist,
        // would tear down and restart the products listener.
        if (city == audienceCity && country == audienceCountry) return
        audienceCity = city
        audienceCountry = country
        observeProducts()
    }

    fun resolveSellerUid(rawSellerId: String, onResult: (String?) -> Unit) {
        val trimmed = rawSellerId.trim()
        if (trimmed.isEmpty()) { onResult(null); return }
        val key = trimmed.lowercase(Locale.ROOT)
        val cached = sellerUidCache[trimmed] ?: sellerUidCache[key]
        if (cached != null) { onResult(cached); return }

        db.collection("profiles").document(trimmed).get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // Both the exact and the lowercased keys are cached, so a later lookup that
                    // differs only by case hits the cache.
                    sellerUidCache[trimmed] = doc.id
                    sellerUidCache[key] = doc.id
                    onResult(doc.id)
                } else {
                    val cleanPublicId = key.removePrefix("@")
                    db.collection("profiles")
                        .whereEqualTo("publicId", cleanPublicId)
                        .limit(1)
                        .get()
                        .addOnSuccessListener { snap ->
                            val uid = snap.documents.firstOrNull()?.id
                            if (uid != null) {
                                sellerUidCache[trimmed] = uid
                                sellerUidCache[key] = uid
                                onResult(uid)
                            } else {
                                // An empty result and a failed publicId query both fall through to
                                // the email lookup.
                                checkEmail(key, onResult)
                            }
                        }
                        .addOnFailureListener { checkEmail(key, onResult) }
                }
            }
            .addOnFailureListener { onResult(null) }
    }

    /**
     * Looks the lowercased id up as an email; on a hit only that lowercased form is cached, and
     * both a miss and a failure report null.
     */
    private fun checkEmail(trimmed: String, onResult: (String?) -> Unit) {
        db.collection("profiles").whereEqualTo("email", trimmed).limit(1).get()
            .addOnSuccessListener { snap ->
                val uid = snap.documents.firstOrNull()?.id
                if (uid != null) sellerUidCache[trimmed] = uid
                onResult(uid)
            }
            .addOnFailureListener { onResult(null) }
    }

    /** The category's name in the app's language; products store the French label. */
    fun localizeCategoryName(category: String): String =
        LocalizationManager.instance.localized("category." + ProductCategories.descriptorFor(category).id)

    /**
     * Reads only names already loaded into _sellerDisplayNames, keyed by the trimmed raw id. It
     * never starts a lookup, so an unloaded or blank id gets the generic label.
     */
    fun sellerDisplayName(rawSellerId: String): String {
        val trimmed = rawSellerId.trim()
        if (trimmed.isEmpty()) return "Vendeur LanvaTo"
        return _sellerDisplayNames.value[trimmed] ?: "Vendeur LanvaTo"
    }

    /**
     * Matches the raw id, or its cached uid, against the blocked set. The flows pass the set they
     * received so the filter uses that emission, while other callers get the current value. A raw
     * public id or email that has not been resolved yet is not matched.
     */
    internal fun isBlockedSeller(rawSellerId: String, blocked: Set<String> = _blockedUserIds.value): Boolean {
        val trimmed = rawSellerId.trim()
        if (trimmed.isEmpty()) return false
        if (trimmed in blocked) return true
        return sellerUidCache[trimmed]?.let { it in blocked } == true
    }

    /**
     * distinct works on raw ids; ids that differ only by surrounding spaces are merged afterwards
     * by the in-flight check in preloadSellerName.
     */
    fun preloadSellerNames(products: List<Product>) {
        products.map { it.sellerId }.distinct().forEach { preloadSellerName(it) }
    }

    /**
     * A product with no saved preference gets a default CommentDisplayPreference.
     */
    fun commentDisplayPreference(productId: String): CommentDisplayPreference =
        commentDisplayPreferences[productId] ?: CommentDisplayPreference()

    /**
     * Replaces any earlier preference for the same product.
     */
    fun saveCommentDisplayPreference(productId: String, showAllComments: Boolean, collapsedAuthorIds: Set<String>) {
        commentDisplayPreferences[productId] = CommentDisplayPreference(showAllComments, collapsedAuthorIds)
    }

    /**
     * Skips blank ids, ids whose name is already known and ids already in flight; Set.add returns
     * false on a duplicate, so the check and the mark are one step. The lookup itself goes through
     * resolveSellerUid with a SellerNameResolver as its callback.
     */
    private fun preloadSellerName(rawSellerId: String) {
        val trimmed = rawSellerId.trim()
        if (trimmed.isEmpty()) return
        if (_sellerDisplayNames.value.containsKey(trimmed)) return
        if (!sellerNameInFlight.add(trimmed)) return
        resolveSellerUid(trimmed, SellerNameResolver(trimmed, this))
    }

    /**
     * Always replaces the previous listener. The location filter runs only when a snapshot
     * arrives, so a restart is what applies a new audience to documents already loaded. Only the
     * 200 newest documents by createdAt are read and filtering happens on the client, so fewer
     * than 200 products may survive.
     */
    private fun observeProducts() {
        _isLoading.value = true
        productsListener?.remove()
        productsListener = db.collection("products").orderBy("createdAt", Query.Direction.DESCENDING).limit(200)
            .addSnapshotListener { snapshot, error ->
                _isLoading.value = false
                // On error the message is published and _rawProducts keeps its last value.
                if (error != null) {
                    _actionError.value = "Chargement articles impossible: ${error.localizedMessage ?: "inconnu"}"
                    return@addSnapshotListener
                }
                val docs = snapshot?.documents.orEmpty()
                val products = docs.mapNotNull { doc ->
                    val status = (doc.getString("status") ?: activeStatus).lowercase(Locale.ROOT)
                    if (status != activeStatus) return@mapNotNull null
                    doc.toProductOrNull()
                        ?.takeIf { isVisibleInMyLocationScope(it, doc) }
                        ?.takeIf { it.showInMarketplace || it.isBroadcast }
                }.sortedByDescending { it.createdAt }
                preloadSellerNames(products)
                _rawProducts.value = products

                // Up to 20 random, distinct, non-blank raw seller ids feed one profile read by
                // document id. Each returned profile goes to SellerNameResult and the whole result
                // to SuggestedSellersResult, and a failed read is ignored. Only sellers stored on
                // products by uid can match a document id here.
                val activeSellerIds = products.map { it.sellerId }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .shuffled()
                    .take(20)
                
                if (activeSellerIds.isNotEmpty()) {
                    db.collection("profiles").whereIn(FieldPath.documentId(), activeSellerIds).get()
                        .addOnSuccessListener { res ->
                            res.documents.forEach { doc -> SellerNameResult(this, doc.id, doc.id)(doc) }
                            SuggestedSellersResult(this)(res)
                        }
                }
            }
    }

    /**
     * Filtre « ville / pays » du profil utilisateur connecté.
     */
    private fun isVisibleInMyLocationScope(product: Product, raw: DocumentSnapshot): Boolean {
        // Each rule applies only when both sides are known: with no audience city, or a product
        // with a blank city, the city check passes, and the same holds for country, which is read
        // from the raw document. Example: with audience "lyon", product city "Lyon" passes,
        // "Paris" is hidden, and a product with no country passes any country scope.
        audienceCity?.let { city ->
            if (product.city.isNotBlank()) {
                val productCity = product.city.lowercase(Locale.ROOT)
                if (productCity != city) return false
            }
        }
        audienceCountry?.let { country ->
            val productCountry = raw.getString("country")?.trim()?.lowercase(Locale.ROOT).orEmpty()
            if (productCountry.isNotBlank() && productCountry != country) {
                return false
            }
        }
        return true
    }

    /**
     * A listing is the user's own when its trimmed sellerId equals their uid, or equals their
     * email ignoring case; signed out or a blank seller id means not own.
     */
    private fun isOwnListing(product: Product): Boolean {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return false
        val sellerId = product.sellerId.trim()
        if (sellerId.isEmpty()) return false
        if (sellerId == currentUser.uid) return true
        val email = currentUser.email?.lowercase(Locale.ROOT)
        return email != null && sellerId.lowercase(Locale.ROOT) == email
    }

    /**
     * Only one product's comments are watched at a time, and the previous listener is dropped. The
     * first 100 by createdAt are read, authors blocked at snapshot time are removed, and the rest
     * are reordered with CommentsNewestFirst. A listener error gives a null snapshot, which
     * empties the list.
     */
    fun observeComments(productId: String) {
        commentsListener?.remove()
        commentsListener = db.collection("products").document(productId)
            .collection("comments")
            .orderBy("createdAt")
            .limit(100)
            .addSnapshotListener { snapshot, _ ->
                val blocked = _blockedUserIds.value
                _comments.value = snapshot?.documents.orEmpty().map { it.toProductComment() }
                    .filterNot { it.authorId in blocked }
                    .sortedWith(CommentsNewestFirst())
            }
    }

    /**
     * Clears the list so the next product opened does not briefly show this product's comments.
     */
    fun stopObservingComments() {
        commentsListener?.remove()
        commentsListener = null
        _comments.value = emptyList()
    }

    /**
     * Signed-out users and blank text are ignored without a message. The author's profile is read
     * first, and on success PostCommentProfileResult takes over. If that read fails, the comment
     * is still written with the email's local part, or "Utilisateur", as nickname and no photo,
     * and a reply first reads its parent comment.
     */
    fun postComment(productId: String, text: String, parentId: String? = null) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val clean = text.trim()
        if (clean.isEmpty()) return
        val commentsCol = db.collection("products").document(productId).collection("comments")

        db.collection("profiles").document(me).get()
            .addOnSuccessListener(PostCommentProfileResult(parentId, commentsCol, me, clean, this))
            .addOnFailureListener {
                val fallback = FirebaseAuth.getInstance().currentUser?.email?.substringBefore("@") ?: "Utilisateur"
                if (parentId == null) {
                    writeComment(commentsCol, me, clean, null, this, fallback, null)
                } else {
                    commentsCol.document(parentId).get()
                        .addOnSuccessListener(PostCommentFallbackParentCheck(this, fallback, commentsCol, me, clean, parentId))
                        .addOnFailureListener { e -> _actionError.value = "Commentaire impossible: ${e.localizedMessage}" }
                }
            }
    }

    /**
     * Runs in a transaction, so concurrent reactions from other users are read again rather than
     * overwritten. Like and dislike exclude each other, and repeating the same reaction withdraws
     * it. Example: a user in dislikedBy who likes moves to likedBy, so likeCount goes up by one
     * and dislikeCount down by one.
     */
    fun toggleCommentReaction(productId: String, commentId: String, positive: Boolean) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val commentRef = db.collection("products").document(productId).collection("comments").document(commentId)
        db.runTransaction { tx ->
            val comment = tx.get(commentRef)
            val likedBy = (comment.get("likedBy") as? List<*>)?.filterIsInstance<String>().orEmpty().toMutableSet()
            val dislikedBy = (comment.get("dislikedBy") as? List<*>)?.filterIsInstance<String>().orEmpty().toMutableSet()
            val alreadyPositive = me in likedBy
            val alreadyNegative = me in dislikedBy
            if (positive) {
                if (alreadyPositive) likedBy.remove(me) else {
                    likedBy.add(me)
                    dislikedBy.remove(me)
                }
            } else {
                if (alreadyNegative) dislikedBy.remove(me) else {
                    dislikedBy.add(me)
                    likedBy.remove(me)
                }
            }
            // Counts are rewritten from the set sizes, so duplicates in the stored arrays
            // collapse; update fails on a deleted comment, which reaches the failure listener.
            tx.update(
                commentRef,
                mapOf(
                    "likedBy" to likedBy.toList(),
                    "dislikedBy" to dislikedBy.toList(),
                    "likeCount" to likedBy.size,
                    "dislikeCount" to dislikedBy.size,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            // The transaction result is unused, so it returns null.
            null
        }.addOnFailureListener { _actionError.value = "Réaction impossible: ${it.localizedMessage}" }
    }

    /** Likes the product for the signed-in user, or takes the like back. */
    fun toggleLike(product: Product) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val productRef = db.collection("products").document(product.id)
        db.runTransaction { tx ->
            val likedBy = (tx.get(productRef).get("likedBy") as? List<*>)?.filterIsInstance<String>().orEmpty().toMutableSet()
            // remove returns false when the user had not liked, which then adds the like, so one
            // call toggles; likeCount is the set size, not an increment.
            if (!likedBy.remove(me)) likedBy.add(me)
            tx.update(productRef, mapOf("likedBy" to likedBy.toList(), "likeCount" to likedBy.size))
            null
        }.addOnFailureListener { _actionError.value = "Réaction impossible: ${it.localizedMessage}" }
    }

    /**
     * The report document id is the reporter's uid, so a user keeps at most one report per comment
     * and reporting again replaces it. The reason is cut to 300 characters.
     */
    fun reportComment(productId: String, commentId: String, reason: String) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        db.collection("products").document(productId).collection("comments").document(commentId)
            .collection("reports").document(me)
            .set(
                mapOf(
                    "createdAt" to Timestamp.now(),
                    "reason" to reason.take(300)
                )
            )
            .addOnFailureListener { _actionError.value = "Signalement impossible: ${it.localizedMessage}" }
    }

    /**
     * Checks run on the client before deleting: the comment must exist, be authored by the user
     * and have a createdAt under five minutes old by the device clock. Example: created 4 minutes
     * ago, it is deleted; 6 minutes ago or with no createdAt, it is refused.
     */
    fun deleteComment(productId: String, commentId: String) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val commentRef = db.collection("products").document(productId).collection("comments").document(commentId)
        commentRef.get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) {
                    _actionError.value = "Commentaire introuvable."
                    return@addOnSuccessListener
                }
                val authorId = doc.getString("authorId").orEmpty()
                if (authorId != me) {
                    _actionError.value = "Seul l'auteur peut supprimer ce commentaire."
                    return@addOnSuccessListener
                }
                val createdAtMs = doc.getTimestamp("createdAt")?.toDate()?.time
                if (createdAtMs == null) {
                    _actionError.value = "Impossible de verifier l'heure du commentaire."
                    return@addOnSuccessListener
                }
                // 5 × 60 × 1000 = 300,000 ms.
                val fiveMinutesMs = 5 * 60 * 1000L
                if (System.currentTimeMillis() - createdAtMs > fiveMinutesMs) {
                    _actionError.value = "Suppression autorisee uniquement dans les 5 minutes apres l'envoi."
                    return@addOnSuccessListener
                }
                commentRef.delete()
                    .addOnFailureListener { _actionError.value = "Suppression commentaire impossible: ${it.localizedMessage}" }
            }
            .addOnFailureListener { _actionError.value = "Suppression commentaire impossible: ${it.localizedMessage}" }
    }

    /**
     * The direction comes from the local wishlist set fed by the profile listener. arrayUnion and
     * arrayRemove make repeats harmless, and the merge set adds the field to the profile if
     * absent. The callback follows the direction chosen before the write, and the local set
     * changes only when the profile listener sees the write.
     */
    fun toggleWishlist(product: Product, onAdded: () -> Unit = {}, onRemoved: () -> Unit = {}) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val productId = product.id
        val currentlyInWishlist = productId in _wishlistIds.value
        val op = if (currentlyInWishlist) FieldValue.arrayRemove(productId) else FieldValue.arrayUnion(productId)
        db.collection("profiles").document(me)
            .set(mapOf("wishlist" to op, "updatedAt" to Timestamp.now()), SetOptions.merge())
            .addOnSuccessListener {
                if (currentlyInWishlist) {
                    onRemoved()
                } else {
                    onAdded()
                }
            }
            .addOnFailureListener { _actionError.value = "Souhait impossible: ${it.localizedMessage}" }
    }

    /**
     * The caller's currentlyFollowing flag decides both array operations. An unresolved seller
     * reports an error, following oneself is ignored, and both profiles are updated in one batch,
     * so following and followers change together or not at all. FollowNotifier runs on success.
     */
    fun followOrUnfollowSeller(rawSellerId: String, currentlyFollowing: Boolean, onDone: () -> Unit = FollowNoOp) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        resolveSellerUid(rawSellerId) { sellerUid ->
            if (sellerUid == null) { _actionError.value = "Vendeur introuvable."; return@resolveSellerUid }
            if (sellerUid == me) return@resolveSellerUid

            val myRef = db.collection("profiles").document(me)
            val sellerRef = db.collection("profiles").document(sellerUid)

            // Opération pour moi : suis-je abonné au vendeur ?
            val myFollowingOp = if (currentlyFollowing) FieldValue.arrayRemove(sellerUid) else FieldValue.arrayUnion(sellerUid)
            // Opération pour le vendeur : ajout ou retrait de moi dans ses abonnés
            val sellerFollowersOp = if (currentlyFollowing) FieldValue.arrayRemove(me) else FieldValue.arrayUnion(me)

            db.runBatch { batch ->
                batch.set(myRef, mapOf("following" to myFollowingOp, "updatedAt" to Timestamp.now()), SetOptions.merge())
                batch.set(
                    sellerRef,
                    mapOf("followers" to sellerFollowersOp, "updatedAt" to Timestamp.now()),
                    SetOptions.merge()
                )
            }.addOnSuccessListener(FollowNotifier(currentlyFollowing, this, sellerUid, onDone)).addOnFailureListener {
                _actionError.value = "Impossible de mettre à jour le suivi: ${it.localizedMessage}"
            }
        }
    }

    /**
     * Nothing is sent when signed out or to oneself; productId and commentId are added only when
     * non-blank.
     */
    internal fun pushSellerNotification(
        sellerUid: String,
        title: String,
        body: String,
        type: String,
        productId: String? = null,
        commentId: String? = null
    ) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (sellerUid == me) return
        val id = db.collection("profiles").document(sellerUid).collection("notifications").document().id
        val payload = mutableMapOf<String, Any>(
            "actorId" to me,
            "title" to title,
            "body" to body,
            "type" to type,
            "createdAt" to FieldValue.serverTimestamp(),
            "isRead" to false
        )
        if (!productId.isNullOrBlank()) payload["productId"] = productId
        if (!commentId.isNullOrBlank()) payload["commentId"] = commentId
        db.collection("profiles").document(sellerUid).collection("notifications").document(id)
            .set(payload)
    }

    fun markProductAsSold(productId: String) {
        updateProductStatus(productId, "sold")
    }

    fun markProductOutOfStock(productId: String) {
        updateProductStatus(productId, "out_of_stock")
    }

    /** Réactive l'offre et repousse l'expiration automatique de 30 jours. */
    fun renewProductOffer(productId: String) {
        // Thirty days are counted from the device clock now, not from the old expiry. Deleting
        // statusMarkedAt and autoDeleteAt undoes what updateProductStatus sets.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 30)
        val newExpires = calendar.time
        db.collection("products").document(productId)
            .set(
                mapOf(
                    "status" to activeStatus,
                    "offerExpiresAt" to Timestamp(newExpires),
                    "statusMarkedAt" to FieldValue.delete(),
                    "autoDeleteAt" to FieldValue.delete(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).addOnFailureListener {
                _actionError.value = "Renouvellement impossible: ${it.localizedMessage}"
            }
    }

    /**
     * The raw seller id is resolved to a uid, and unknown, self and blocked sellers are refused
     * with a message. onSuccess and the seller notification run only after the opening message is
     * written.
     */
    fun startDiscussion(product: Product, onSuccess: (String) -> Unit = {}) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        resolveSellerUid(product.sellerId) { sellerUid ->
            if (sellerUid == null) {
                _actionError.value = "Impossible de contacter ce vendeur (profil introuvable)."
                return@resolveSellerUid
            }
            if (sellerUid == me) {
                _actionError.value = "Vous ne pouvez pas vous envoyer un message à vous-même."
                return@resolveSellerUid
            }
            if (sellerUid in _blockedUserIds.value) {
                _actionError.value = "Vous avez bloqué ce vendeur."
                return@resolveSellerUid
            }
            // Sorting the two uids gives the same id whoever writes first: uids "b" and "a" both
            // give "a_b".
            val conversationId = listOf(me, sellerUid).sorted().joinToString("_")
            // The auto-id is taken first so it can also be stored in the message's own id field.
            val messageId = db.collection("messages").document().id
            val firstText = "Bonjour, je suis interesse par ${product.title}."
            db.collection("messages").document(messageId)
                .set(
                    mapOf(
                        "id" to messageId,
                        "conversationId" to conversationId,
                        "senderId" to me,
                        "receiverId" to sellerUid,
                        "participants" to listOf(me, sellerUid).sorted(),
                        "text" to firstText,
                        "kind" to "text",
                        "isRead" to false,
                        "sentAt" to FieldValue.serverTimestamp()
                    )
                )
                .addOnSuccessListener {
                    onSuccess(conversationId)
                    pushSellerNotification(
                        sellerUid = sellerUid,
                        title = "Nouveau message sur ${product.title}",
                        body = "Message automatique: je suis intéressé par ${product.title}",
                        type = "message",
                        productId = product.id
                    )
                }
                .addOnFailureListener {
                    Log.e("HomeViewModel", "startDiscussion failed: ${it.message}")
                    _actionError.value = "Discussion impossible: ${it.localizedMessage}"
                }
        }
    }

    /**
     * Takes a uid as given, with no resolution, and sends no notification; the checks and the
     * message shape otherwise match the product overload.
     */
    fun startDiscussion(sellerUid: String, onSuccess: (String) -> Unit = {}) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (sellerUid == me) {
            _actionError.value = "Vous ne pouvez pas vous envoyer un message à vous-même."
            return
        }
        if (sellerUid in _blockedUserIds.value) {
            _actionError.value = "Vous avez bloqué ce vendeur."
            return
        }
        val conversationId = listOf(me, sellerUid).sorted().joinToString("_")
        val messageId = db.collection("messages").document().id
        val firstText = "Bonjour, je voudrais échanger avec vous."
        db.collection("messages").document(messageId)
            .set(
                mapOf(
                    "id" to messageId,
                    "conversationId" to conversationId,
                    "senderId" to me,
                    "receiverId" to sellerUid,
                    "participants" to listOf(me, sellerUid).sorted(),
                    "text" to firstText,
                    "kind" to "text",
                    "isRead" to false,
                    "sentAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnSuccessListener {
                onSuccess(conversationId)
            }
            .addOnFailureListener {
                Log.e("HomeViewModel", "startDiscussion failed: ${it.message}")
                _actionError.value = "Discussion impossible: ${it.localizedMessage}"
            }
    }

    fun clearActionError() {
        _actionError.value = null
    }

    /**
     * Records when the status changed and sets autoDeleteAt 14 days later by the device clock.
     * vitrineAvailability follows status: sold gives not_available, out_of_stock gives
     * out_of_stock, anything else gives in_stock. Once the status is not active, observeProducts
     * drops the product from every feed on the next snapshot.
     */
    private fun updateProductStatus(productId: String, status: String) {
        val nowCal = Calendar.getInstance()
        val now = nowCal.time
        
        nowCal.add(Calendar.DAY_OF_YEAR, 14)
        val autoDeleteAt = nowCal.time
        
        val vitrineAvailability = when (status) {
            "sold" -> "not_available"
            "out_of_stock" -> "out_of_stock"
            else -> "in_stock"
        }
        db.collection("products").document(productId)
            .set(
                mapOf(
                    "status" to status,
                    "vitrineAvailability" to vitrineAvailability,
                    "statusMarkedAt" to Timestamp(now),
                    "autoDeleteAt" to Timestamp(autoDeleteAt),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).addOnFailureListener {
                _actionError.value = "Mise a jour article impossible: ${it.localizedMessage}"
            }
    }

    /**
     * A null originalPrice deletes the field, which ends the discount signal A La Une reads;
     * otherwise the value is stored as given.
     */
    fun updateProductPrice(productId: String, newPrice: Double, originalPrice: Double?, currency: String) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val update = mutableMapOf<String, Any>(
            "price" to newPrice,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        if (originalPrice != null) {
            update["originalPrice"] = originalPrice
        } else {
            update["originalPrice"] = FieldValue.delete()
        }
        db.collection("products").document(productId)
            .set(update, SetOptions.merge())
            .addOnSuccessListener { }
            .addOnFailureListener { _actionError.value = "Mise à jour du prix impossible: ${it.localizedMessage}" }
    }

    /**
     * Reads the product first and deletes only when its stored sellerId equals the user's uid
     * exactly, so a listing whose sellerId is an email is refused here even though isOwnListing
     * accepts it. A missing product reports an error.
     */
    fun deleteProduct(productId: String, onSuccess: () -> Unit = DeleteProductNoOp) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        db.collection("products").document(productId).get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) {
                    _actionError.value = "Article introuvable."
                    return@addOnSuccessListener
                }
                val sellerId = doc.getString("sellerId").orEmpty()
                if (sellerId != me) {
                    _actionError.value = "Seul le vendeur peut supprimer cet article."
                    return@addOnSuccessListener
                }
                db.collection("products").document(productId).delete()
                    .addOnSuccessListener(DeleteProductSuccess(onSuccess))
                    .addOnFailureListener { _actionError.value = "Suppression impossible: ${it.localizedMessage}" }
            }
            .addOnFailureListener { _actionError.value = "Suppression impossible: ${it.localizedMessage}" }
    }

    /**
     * FieldValue.increment adds on the server, so concurrent viewers do not overwrite each other;
     * update fails if the product no longer exists.
     */
    fun incrementProductViews(productId: String) {
        db.collection("products").document(productId)
            .update("views", FieldValue.increment(1L))
    }

    /**
     * Blocking is checked twice: on the raw id before resolving and on the uid after, since a raw
     * public id or email matches the blocked set only once resolved. An existing profile goes to
     * SellerProfileResult, and read failures give null.
     */
    fun loadSellerProfile(sellerId: String, onResult: (SellerPublicProfile?) -> Unit) {
        val trimmed = sellerId.trim()
        if (trimmed.isEmpty() || isBlockedSeller(trimmed)) { onResult(null); return }
        resolveSellerUid(trimmed) { resolvedUid ->
            val uid = resolvedUid?.trim()
            if (uid.isNullOrBlank() || uid in _blockedUserIds.value) { onResult(null); return@resolveSellerUid }
            db.collection("profiles").document(uid).get()
                .addOnSuccessListener { snap ->
                    if (!snap.exists()) {
                        checkEmailForProfile(uid, onResult)
                    } else {
                        SellerProfileResult(onResult, this)(snap)
                    }
                }
                .addOnFailureListener { onResult(null) }
        }
    }

    private fun checkEmailForProfile(email: String, onResult: (SellerPublicProfile?) -> Unit) {
        db.collection("profiles").whereEqualTo("email", email).limit(1).get()
            .addOnSuccessListener(EmailProfileLookup(onResult, this))
            .addOnFailureListener { onResult(null) }
    }

    /**
     * Gives null for a missing or unparsable document or a status other than exactly "active";
     * here the status is not lowercased. The seller is then resolved, and ProductByIdResult
     * receives its uid, or an empty string when none is found.
     */
    fun loadProductById(productId: String, onResult: (Product?) -> Unit) {
        db.collection("products").document(productId).get()
            .addOnSuccessListener { doc ->
                val product = doc.toProductOrNull()
                if (product == null || (doc.getString("status") ?: activeStatus) != activeStatus) {
                    onResult(null)
                    return@addOnSuccessListener
                }
                resolveSellerUid(product.sellerId) { ProductByIdResult(onResult, this, product)(it.orEmpty()) }
            }
            .addOnFailureListener { onResult(null) }
    }

    /**
     * The id productId_uid keeps one report per user per product, and a repeat merges into it.
     */
    fun reportProduct(product: Product) {
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        db.collection("productReports").document("${product.id}_$me")
            .set(mapOf("productId" to product.id, "reporterId" to me, "reason" to "Contenu inapproprié", "createdAt" to FieldValue.serverTimestamp()), SetOptions.merge())
            .addOnFailureListener { _actionError.value = "Signalement impossible: ${it.localizedMessage}" }
    }

    /**
     * Removes the three Firestore listeners so they stop delivering after the ViewModel is gone.
     */
    override fun onCleared() {
        productsListener?.remove()
        commentsListener?.remove()
        profileListener?.remove()
        super.onCleared()
    }
}

/** Writes one comment (or reply) under the product with the author's name and photo. */
internal fun writeComment(
    commentsCol: CollectionReference,
    me: String,
    clean: String,
    parentId: String?,
    model: HomeViewModel,
    nickname: String,
    photoUrl: String?
) {
    // createdAt comes from the device clock via Timestamp.now(), and deleteComment compares its
    // five-minute rule against it. The photo field is set only when non-blank, and parentId only
    // for replies.
    val docRef = commentsCol.document()
    val payload = mutableMapOf<String, Any>("authorId" to me, "authorNickname" to nickname, "text" to clean, "createdAt" to Timestamp.now())
    if (!photoUrl.isNullOrBlank()) payload["authorPhotoURL"] = photoUrl
    parentId?.let { payload["parentId"] = it }
    docRef.set(payload)
        .addOnFailureListener { model._actionError.value = "Commentaire impossible: ${it.localizedMessage}" }
}

/** Ordre plat : racine puis ses réponses (indentation par [Int]). */
fun buildCommentDisplayOrder(comments: List<ProductComment>): List<Pair<ProductComment, Int>> {
    // Only two levels appear: each root at depth 0 followed by its direct replies at depth 1, both
    // oldest first; replies to replies and replies whose parent is absent are left out. Example:
    // root A (t=1), root B (t=2), C replying to A (t=3), D replying to C gives A 0, C 1, B 0, and
    // D is dropped.
    val byParent = comments.groupBy { it.parentId }
    val roots = byParent[null]?.sortedBy { it.createdAtMs }.orEmpty()
    val out = mutableListOf<Pair<ProductComment, Int>>()
    roots.forEach { r ->
        out.add(r to 0)
        byParent[r.id]?.sortedBy { it.createdAtMs }?.forEach { rep ->
            out.add(rep to 1)
        }
    }
    return out
}

internal fun DocumentSnapshot.toProductComment(): ProductComment {
    // Falls back to the author id, shortened to its first 6 characters plus … when longer than 8,
    // then to "Utilisateur". Example: a 28-character id shows 6 characters and …, while an
    // 8-character id shows whole.
    val nickname = getString("authorNickname")?.takeIf { it.isNotBlank() }
        ?: getString("authorId")?.takeIf { it.isNotBlank() }?.let { uid ->
            if (uid.length > 8) "${uid.take(6)}…" else uid
        }
        ?: "Utilisateur"
    val photoUrl = getString("authorPhotoURL")?.takeIf { it.isNotBlank() }
    // Non-string entries in the reaction arrays are dropped; a missing createdAt becomes 0 ms.
    val likedBy = (get("likedBy") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
    val dislikedBy = (get("dislikedBy") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
    return ProductComment(
        id = id,
        authorId = getString("authorId").orEmpty(),
        authorNickname = nickname,
        authorPhotoUrl = photoUrl,
        text = getString("text").orEmpty(),
        createdAtMs = getTimestamp("createdAt")?.toDate()?.time ?: 0L,
        parentId = getString("parentId"),
        likedBy = likedBy,
        dislikedBy = dislikedBy
    )
}

fun DocumentSnapshot.toSellerPublicProfile(): SellerPublicProfile {
    // followersCount is the length of the followers array, not a stored count. A missing document
    // (null data) yields the defaults: generic names, empty publicId, not certified, zero score
    // and sales, and status "active".
    val followers = (data?.get("followers") as? List<*>)?.filterIsInstance<String>().orEmpty()
    val rawData: Map<String, Any?> = data ?: emptyMap()
    return SellerPublicProfile(
        id = id,
        fullName = getString("fullName") ?: "Vendeur LanvaTo",
        nickname = getString("nickname") ?: getString("fullName") ?: "Vendeur",
        publicId = getString("publicId") ?: "",
        isCertified = getBoolean("isCertified") ?: false,
        credibilityScore = getDouble("credibilityScore") ?: 0.0,
        totalSales = (getLong("totalSales") ?: 0L).toInt(),
        followersCount = followers.size,
        photoUrl = getString("profilePhotoURL"),
        coverPhotoUrl = getString("coverPhotoURL"),
        presenceLabel = SellerPresenceFormatting.labelFromProfileData(rawData),
        status = getString("accountStatus") ?: getString("status") ?: "active"
    )
}
