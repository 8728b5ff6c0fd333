package com.lanvato.pro.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What a link or a notification asked to open (a conversation, a product and its comment, a
 * seller), held for the process until the screen that opens it consumes it.
 */
object NotificationDeepLinkStore {
    /**
     * Each request is a StateFlow. Setting the same value again while it is unconsumed emits
     * nothing new.
     */
    private val _messagePeerToOpen = MutableStateFlow<String?>(null)
    val messagePeerToOpen: StateFlow<String?> = _messagePeerToOpen.asStateFlow()
    private val _productToOpen = MutableStateFlow<String?>(null)
    val productToOpen: StateFlow<String?> = _productToOpen.asStateFlow()
    private val _commentToOpen = MutableStateFlow<String?>(null)
    val commentToOpen: StateFlow<String?> = _commentToOpen.asStateFlow()
    private val _sellerToOpen = MutableStateFlow<String?>(null)
    val sellerToOpen: StateFlow<String?> = _sellerToOpen.asStateFlow()

    fun openMessage(peerId: String) {
        _messagePeerToOpen.value = peerId
    }

    fun openProduct(productId: String, commentId: String? = null) {
        _productToOpen.value = productId
        // A blank comment id counts as none.
        _commentToOpen.value = commentId?.takeIf { it.isNotBlank() }
    }

    fun openSeller(sellerId: String) {
        _sellerToOpen.value = sellerId
    }

    /** Each consume clears the request only if it is still the one that was handled. */
    fun consumeMessage(peerId: String) {
        // If a newer request arrived while the old one was being handled, compareAndSet leaves the
        // newer one for the next collector.
        _messagePeerToOpen.compareAndSet(peerId, null)
    }

    fun consumeProduct(id: String?) {
        // The comment is cleared only with its product. consumeProduct(null) with no product
        // pending also matches and clears it.
        if (_productToOpen.compareAndSet(id, null)) _commentToOpen.value = null
    }

    fun consumeSeller(id: String?) {
        _sellerToOpen.compareAndSet(id, null)
    }
}
