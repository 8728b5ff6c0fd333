/*
 * Turns a per-item key function into a per-index one via items[index].
 */
package com.lanvato.pro.ui.home

class RecentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
