package com.lanvato.pro.stores

/**
 * Swallows a remove-from-wishlist failure, so the caller never sees it.
 */
private object IgnoreRemoveFromWishlistError : (Exception) -> Unit {
    // The failure is ignored.
    override fun invoke(error: Exception) {}
}
