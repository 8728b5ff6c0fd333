package com.lanvato.pro.ui.home

// Default content type: every item shares the same (null) type.
object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(item: Any?): Any? = null

}
