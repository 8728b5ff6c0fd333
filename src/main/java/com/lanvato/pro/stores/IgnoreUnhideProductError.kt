package com.lanvato.pro.stores

/**
 * Swallows an unhide failure, leaving the caller without an error signal.
 */
private object IgnoreUnhideProductError : (Exception) -> Unit {
    // The failure is ignored.
    override fun invoke(error: Exception) {}
}
