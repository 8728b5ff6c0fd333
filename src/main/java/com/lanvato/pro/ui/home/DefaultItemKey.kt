/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.lanvato.pro.ui.home

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
