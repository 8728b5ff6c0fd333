/*
 * Turns a per-item key function into one looked up by list index through items[index].
 */
package com.lanvato.pro.ui.home

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

private fun itemKeyAt(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any {
    return { index -> key(items[index]) }
}
