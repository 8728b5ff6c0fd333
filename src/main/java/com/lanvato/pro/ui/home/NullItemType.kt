/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.lanvato.pro.ui.home

internal object NullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
