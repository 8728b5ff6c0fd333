package com.lanvato.pro.ui.home

/**
 * Returns null for every item; Void? admits no other value.
 */
object CategoriesCarouselNoKey : Function1<Any?, Void?> {
    // Default content type: none for every item
    override fun invoke(p1: Any?): Void? = null
}
