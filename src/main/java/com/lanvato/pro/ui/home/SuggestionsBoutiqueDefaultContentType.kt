/*
 * Content-type function that returns null for every item it is given.
 */
package com.lanvato.pro.ui.home

private object SuggestionsBoutiqueDefaultContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
