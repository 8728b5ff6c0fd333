package com.lanvato.pro.ui.home

/**
 * Maps an index to its item's content type; indexes must lie within items.
 */
private fun itemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
