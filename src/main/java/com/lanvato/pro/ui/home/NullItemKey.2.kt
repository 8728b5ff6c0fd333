package com.lanvato.pro.ui.home

/**
 * Every item gets a null key, whatever its value.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
