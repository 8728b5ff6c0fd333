/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.lanvato.pro.ui.home

private class ALaUneItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
