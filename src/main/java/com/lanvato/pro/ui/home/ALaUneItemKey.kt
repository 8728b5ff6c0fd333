/*
 * Turns a per-item key function into an index-based lookup over the given items.
 */
package com.lanvato.pro.ui.home

class ALaUneItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
