/*
 * Maps an index to contentType(items[index]); an index outside items throws.
 */
package com.lanvato.pro.ui.home

class CategoriesCarouselContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
