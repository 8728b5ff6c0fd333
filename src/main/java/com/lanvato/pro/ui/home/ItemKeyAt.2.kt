package com.lanvato.pro.ui.home

/** `items(count, key = …)` lambda — closure over the items list and the key fn. */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be within items. The key function should give each item a distinct key.
     */
    override fun invoke(index: Int) = key(items[index])
}
