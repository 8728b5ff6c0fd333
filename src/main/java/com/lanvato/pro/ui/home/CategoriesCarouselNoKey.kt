package com.lanvato.pro.ui.home

/**
 * Returns null for every item.
 */
object CategoriesCarouselNoKey : (Any?) -> Nothing? {
    // Default content type: none for every item
    override fun invoke(item: Any?): Nothing? = null
}
