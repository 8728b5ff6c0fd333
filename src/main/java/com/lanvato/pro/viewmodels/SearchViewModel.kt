package com.lanvato.pro.viewmodels

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductCategories
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.models.toProductOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val db = FirebaseFirestore.getInstance()
    // Statut actif requis ; le filtre city/country est appliqué côté client.
    private val activeStatus = "active"
    private val maxDistanceKm = 50.0

    private var audienceCity: String? = null
    private var audienceCountry: String? = null
    private var scopeLoadedForUid: String? = null

    // Paramètres UI
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    private val _selectedCategory = MutableStateFlow("Toutes")
    val selectedCategory = _selectedCategory.asStateFlow()

    private val _sortOption = MutableStateFlow(SearchSortOption.NEWEST)
    val sortOption = _sortOption.asStateFlow()

    // IDs des utilisateurs bloqués — exclus de la Recherche
    private val _blockedUserIds = MutableStateFlow<Set<String>>(emptySet())
    val blockedUserIds = _blockedUserIds.asStateFlow()

    private val _followingIds = MutableStateFlow<Set<String>>(emptySet())
    val followingIds = _followingIds.asStateFlow()

    private val _wishlistIds = MutableStateFlow<Set<String>>(emptySet())
    val wishlistIds = _wishlistIds.asStateFlow()

    // Résultats bruts puis filtrés par utilisateurs bloqués
    private val _products = MutableStateFlow<List<Product>>(emptyList())
    private val _profileHits = MutableStateFlow<List<SellerPublicProfile>>(emptyList())
    // Cache : sellerId → vendeur doc FS. Indispensable car sellerIds en DB ont plusieurs formats (UID, publicId, email).
    private val sellerUidCache = mutableMapOf<String, String>() // rawSellerId → actual Firebase UID
    private val sellerDisplayNames = mutableMapOf<String, String>() // actual UID → nickname
    // Version tick : re-déclenche products après résolution async de sellerUid
    private val _sellerResolutionVersion = MutableStateFlow(0)

    /**
     * The version tick is an input so this list is filtered again each time a seller id resolves
     * to a UID; otherwise a blocked seller stored under an email or publicId would stay visible
     * until the product list itself changed.
     */
    val products = combine(_products, _blockedUserIds, _sellerResolutionVersion) { list, blocked, _ ->
        list.filterNot { isBlockedSeller(it.sellerId, blocked) }
    }
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    // Dernière position connue (fusedLocation dans runSearch, modifiable de l'extérieur)
    var lastUserLatLng: Pair<Double, Double>? = null

    private val prefs = application.getSharedPreferences("lanvato_search_prefs", Context.MODE_PRIVATE)
    private val _recentSearches = MutableStateFlow<List<String>>(emptyList())
    val recentSearches = _recentSearches.asStateFlow()

    val categories = ProductCategories.SEARCH_BAR

    private var searchJob: Job? = null
    private var blockedListener: ListenerRegistration? = null

    private val auth = FirebaseAuth.getInstance()
    /**
     * On sign-in or sign-out the blocked list listener is rebuilt and the city/country scope is
     * marked stale before a fresh search, so results never mix two accounts' filters.
     */
    private val authListener = FirebaseAuth.AuthStateListener {
        observeBlockedUsers()
        scopeLoadedForUid = null
        scheduleSearch(0L)
    }

    init {
        loadRecentSearches()
        auth.addAuthStateListener(authListener)
        observeBlockedUsers()
        // The first search starts at once; searchJob tracks it, so a later scheduleSearch cancels it.
        searchJob = viewModelScope.launch { runSearch() }
    }

    /** Snapshot de ma liste noire — mis à jour en temps réel depuis Firestore. */
    private fun observeBlockedUsers() {
        blockedListener?.remove()
        blockedListener = null
        val uid = auth.currentUser?.uid
        if (uid.isNullOrBlank()) {
            _blockedUserIds.value = emptySet()
            return
        }
        blockedListener = db.collection("profiles").document(uid).addSnapshotListener { snap, _ ->
            // A failed read (no snapshot) keeps the sets as they are.
            if (snap == null) return@addSnapshotListener
            fun stringsOf(field: String) =
                (snap.get(field) as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
            val blocked = stringsOf("blockedUsers")
            val following = stringsOf("following")
            val wishlist = stringsOf("wishlist")
            _blockedUserIds.value = blocked
            _followingIds.value = following
            _wishlistIds.value = wishlist
            // Filtre réactif + combine blockedUserIds déjà en place
        }
    }

    private fun loadRecentSearches() {
        val raw = prefs.getString("history", "") ?: ""
        // History entries are joined with "|||", so a query that contains that sequence splits
        // into several entries when reloaded.
        if (raw.isNotBlank()) _recentSearches.value = raw.split("|||")
    }

    private fun saveRecentSearch(query: String) {
        val q = query.trim()
        if (q.isBlank()) return
        val list = _recentSearches.value.toMutableList()
        list.remove(q)
        list.add(0, q)
        // History keeps at most 8 entries, newest first; a repeated query moves to the front
        // instead of being stored twice.
        if (list.size > 8) list.removeAt(list.size - 1)
        _recentSearches.value = list
        prefs.edit().putString("history", list.joinToString("|||")).apply()
    }

    fun removeRecentSearch(query: String) {
        val list = _recentSearches.value.toMutableList()
        list.remove(query)
        _recentSearches.value = list
        prefs.edit().putString("history", list.joinToString("|||")).apply()
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        scheduleSearch(500L)
    }

    fun onCategorySelected(category: String) {
        _selectedCategory.value = category
        scheduleSearch(0L)
    }

    /** @param debounceMs délai avant exécution (0 = immédiat, ex. changement tri / clic catégorie) */
    private fun scheduleSearch(debounceMs: Long) {
        // Cancelling the previous job gives the debounce: only the last query typed within 500 ms
        // reaches Firestore.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(debounceMs)
            runSearch()
        }
    }

    internal suspend fun runSearch() {
        _isLoading.value = true
        try {
            ensureAudienceScope()
            val category = _selectedCategory.value
            val qText = _searchQuery.value.trim()

            // Plafond de distance seulement sans texte ; avec requête = pas de plafond 50 km.
            val applyDistance = qText.isEmpty()
            val blocked = _blockedUserIds.value

            // ── Mode @ : recherche vendeurs/profils par pseudo ──
            if (qText.startsWith("@")) {
                val sellerQuery = qText.substring(1).trim()
                if (sellerQuery.isNotEmpty()) {
                    // The nickname search reads only the first 300 profiles and filters them on
                    // the device, so a match outside that page is not returned.
                    val snap = db.collection("profiles").limit(300).get().await()
                    _profileHits.value = snap.documents
                        .mapNotNull { doc ->
                            val p = doc.toSellerPublicProfile() ?: return@mapNotNull null
                            if (p.status == "deleted" || p.status == "banned") return@mapNotNull null
                            if (p.nickname.contains(sellerQuery, true) ||
                                p.fullName.contains(sellerQuery, true) ||
                                p.publicId.contains(sellerQuery, true)) p
                            else null
                        }
                        .filter { it.id !in blocked } // exclut les profils bloqués
                } else {
                    _profileHits.value = emptyList()
                }
                // In @ mode the product list is emptied and the method returns early, so no
                // product query, history entry or location read happens.
                _products.value = emptyList()
                return
            }
            _profileHits.value = emptyList()

            val queryRef = db.collection("products").let {
                if (category != "Toutes") it.whereEqualTo("category", category) else it
            }

            val snap = queryRef.limit(500).get().await()
            // Only queries that reach the product path go into history, after the fetch succeeds;
            // @ searches and failed fetches are never saved.
            if (qText.isNotBlank()) saveRecentSearch(qText)

            val userLatLng = try {
                val fused = LocationServices.getFusedLocationProviderClient(getApplication<Application>())
                fused.lastLocation.await()?.let { loc -> loc.latitude to loc.longitude }
            } catch (_: SecurityException) {
                null
            }
            lastUserLatLng = userLatLng

            val list = snap.documents.mapNotNull { d ->
                val status = (d.getString("status") ?: activeStatus).lowercase()
                if (status != activeStatus) return@mapNotNull null
                val product = d.toProductOrNull() ?: return@mapNotNull null
                if (!product.showInMarketplace) return@mapNotNull null
                if (!isVisibleInMyLocationScope(product, d)) return@mapNotNull null
                product
            }

            // Pré-charge les uid Firebase réels (sellerId en DB peut être email, publicId ou uid)
            preloadSellerUids(list)

            val filtered = list
                .filter { p ->
                    val matchText = qText.isEmpty() || listOf(
                        p.title, p.description, p.commune, p.city, p.quartier, p.category
                    ).any { it.contains(qText, true) }
                    if (!matchText) return@filter false
                    val lat = p.latitude
                    val lng = p.longitude
                    if (!applyDistance || userLatLng == null || lat == null || lng == null) return@filter true
                    val res = FloatArray(1)
                    Location.distanceBetween(userLatLng.first, userLatLng.second, lat, lng, res)
                    (res[0] / 1000f) <= maxDistanceKm.toFloat()
                }

            val sorted = when (_sortOption.value) {
                SearchSortOption.DISTANCE -> {
                    val u = userLatLng
                    // Products without coordinates sort last under DISTANCE.
                    if (u != null) filtered.sortedWith(distanceComparator(u))
                    else filtered.sortedWith(newestFirstComparator())
                }
                SearchSortOption.NEWEST -> filtered.sortedWith(newestFirstComparator())
                SearchSortOption.PRICE_ASC -> filtered.sortedWith(priceAscComparator())
                SearchSortOption.PRICE_DESC -> filtered.sortedWith(priceDescComparator())
            }
            // Filtre blocage avec la liste lue au début de la recherche
            _products.value = sorted.filterNot { isBlockedSeller(it.sellerId, blocked) }
        } catch (e: CancellationException) {
            // A search replaced by a newer one leaves the list and the loading flag to it.
            throw e
        } catch (_: Exception) {
            _products.value = emptyList()
        } finally {
            if (currentCoroutineContext().isActive) _isLoading.value = false
        }
    }

    /**
     * Profile hits are filtered again against the live blocked set so a block made after the
     * search hides that profile right away.
     */
    val profileHits = combine(_profileHits, _blockedUserIds) { hits, blocked ->
        profileHits(hits, blocked)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _ratingDue = MutableStateFlow(false)
    /** Raised when a sale asks the seller to rate the buyer. */
    val ratingDue: StateFlow<Boolean> = _ratingDue.asStateFlow()

    fun notifyRatingDue() {
        _ratingDue.value = true
    }

    fun onSortOptionChanged(option: SearchSortOption) {
        _sortOption.value = option
        scheduleSearch(0L)
    }

    private suspend fun ensureAudienceScope() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid.isNullOrBlank()) {
            scopeLoadedForUid = null
            audienceCity = null
            audienceCountry = null
            return
        }
        // The profile scope is read once per signed-in UID; the auth listener clears
        // scopeLoadedForUid to force a fresh read.
        if (scopeLoadedForUid == uid) return
        val selfProfile = db.collection("profiles").document(uid).get().await()
        audienceCity = selfProfile.getString("city")?.trim()?.takeIf { it.isNotBlank() }?.lowercase()
        audienceCountry = selfProfile.getString("country")?.trim()?.takeIf { it.isNotBlank() }?.lowercase()
        // Marked loaded only once read, so a failed read is tried again by the next search.
        scopeLoadedForUid = uid
    }

    private fun isVisibleInMyLocationScope(product: Product, raw: DocumentSnapshot): Boolean {
        val myCity = audienceCity
        // A product with a blank city or country is shown to everyone; the filter applies only
        // when both sides have a value. Both are compared trimmed and in lower case.
        if (!myCity.isNullOrBlank()) {
            val productCity = product.city.lowercase()
            if (productCity.isNotBlank() && productCity != myCity) return false
        }
        val myCountry = audienceCountry
        if (!myCountry.isNullOrBlank()) {
            // Country is read from the raw document rather than from Product.
            val rawCountry = raw.getString("country")?.trim()?.lowercase().orEmpty()
            if (rawCountry.isNotBlank() && rawCountry != myCountry) return false
        }
        return true
    }

    private fun registerSeller(originalSellerId: String, sellerDoc: DocumentSnapshot): String {
        sellerUidCache[originalSellerId] = sellerDoc.id
        sellerDisplayNames[sellerDoc.id] = sellerDoc.getString("nickname")?.takeIf { it.isNotBlank() }
            ?: sellerDoc.getString("fullName").orEmpty()
        // Bumping the tick re-runs the combine in products, so blocked checks pick up the new
        // rawSellerId to UID mapping.
        _sellerResolutionVersion.value++
        return sellerDoc.id
    }

    /**
     * Résout le vrai Firebase UID d'un vendeur à partir du `sellerId` stocké sur ses produits.
     * Un même sellerId en DB peut être :
     *  1. un vrai UID Firebase (document id de /profiles)
     *  2. un `publicId` (éventuellement préfixé par `@`)
     *  3. un email
     * Sans cette résolution, un vendeur bloqué sous un autre format d'identifiant
     * ne serait pas exclu de la recherche.
     */
    private suspend fun resolveSellerUid(rawSellerId: String): String? {
        // Results are cached per trimmed raw id, so each distinct seller costs at most one round
        // of profile lookups per view model. Unresolved ids are not cached and are looked up again
        // on the next search.
        val key = rawSellerId.trim()
        if (key.isEmpty()) return null
        sellerUidCache[key]?.let { return it }
        // 1. Match direct sur le doc id
        runCatching {
            val doc = db.collection("profiles").document(key).get().await()
            if (doc.exists()) return registerSeller(key, doc)
        }
        // 2. Match sur publicId — on tente la version lower et la version brute
        val publicKey = key.lowercase().removePrefix("@")
        runCatching {
            val res = db.collection("profiles").whereEqualTo("publicId", publicKey).limit(1).get().await()
            res.documents.firstOrNull()?.let { return registerSeller(key, it) }
        }
        runCatching {
            val rawKey = key.removePrefix("@")
            if (rawKey != publicKey) {
                val res = db.collection("profiles").whereEqualTo("publicId", rawKey).limit(1).get().await()
                res.documents.firstOrNull()?.let { return registerSeller(key, it) }
            }
        }
        // 3. Match sur email
        runCatching {
            // The email is matched in lower case only, so a profile whose email field holds
            // capitals is not found here.
            val res = db.collection("profiles").whereEqualTo("email", key.lowercase()).limit(1).get().await()
            res.documents.firstOrNull()?.let { return registerSeller(key, it) }
        }
        return null
    }

    /** Pré-charge la résolution async des uid pour chaque produit retourné. À appeler après réception des résultats. */
    private suspend fun preloadSellerUids(list: List<Product>) {
        // Ids are resolved one after another, so a result set with many unknown sellers waits for
        // several sequential reads before products are published.
        list.map { it.sellerId }.distinct().forEach { resolveSellerUid(it) }
    }

    /** Nom affiché du vendeur (pseudo) à partir du sellerId brut. Retourne une chaîne vide si non résolu. */
    fun sellerDisplayName(rawSellerId: String): String {
        val key = rawSellerId.trim()
        if (key.isEmpty()) return ""
        // If the id was never resolved, it is used as a UID directly, which works when sellerId
        // already holds one.
        val uid = sellerUidCache[key] ?: key
        return sellerDisplayNames[uid].orEmpty()
    }

    /** True si l'article provient d'un vendeur bloqué par l'utilisateur connecté. */
    private fun isBlockedSeller(rawSellerId: String, blocked: Set<String> = _blockedUserIds.value): Boolean {
        val key = rawSellerId.trim()
        if (key.isEmpty()) return false
        // A match on either the raw id or its resolved UID counts as blocked; a blank id never
        // does.
        if (blocked.contains(key)) return true
        val uid = sellerUidCache[key]
        return uid != null && blocked.contains(uid)
    }

    fun distanceLabel(product: Product): String {
        val userPos = lastUserLatLng ?: return "-- km"
        val lat = product.latitude ?: return "-- km"
        val lng = product.longitude ?: return "-- km"
        val res = FloatArray(1)
        Location.distanceBetween(userPos.first, userPos.second, lat, lng, res)
        val km = res[0] / 1000f
        // Example: 0.42 km shows "420 m" and 3.456 km shows "3.5 km"; "%.1f" uses the default
        // locale, so the decimal mark may be a comma.
        return if (km < 1f) "${(km * 1000).toInt()} m" else "%.1f km".format(km)
    }

    override fun onCleared() {
        auth.removeAuthStateListener(authListener)
        // The snapshot listener is held by Firestore rather than by viewModelScope, so it has to
        // be removed here along with the auth listener.
        blockedListener?.remove()
        super.onCleared()
    }
}
