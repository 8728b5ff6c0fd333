package com.lanvato.pro.ui.home

/**
 * Adapts a per-item key function to an index lookup; an index outside items throws.
 */
private fun itemKeyAt(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any {
    return { index -> key(items[index]) }
}
