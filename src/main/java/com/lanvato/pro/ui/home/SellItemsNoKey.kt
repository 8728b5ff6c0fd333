package com.lanvato.pro.ui.home

// Default per-item function for lazy items: always yields null.
private object SellItemsNoKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
