/*
 * Turns a per-item key function into a key lookup by index.
 */
package com.lanvato.pro.ui.home

private class SellItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
