package com.lanvato.pro.ui.home

// Default content type for list items: always null.
object ALaUneNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
