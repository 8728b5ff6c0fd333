package com.lanvato.pro.ui.home

// Default key selector: items get no explicit key.
object RecentItemNoKey : (Any?) -> Nothing? {
    /**
     * Null lets the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
