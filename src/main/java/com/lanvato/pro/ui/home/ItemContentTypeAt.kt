/*
 * Turns a per-item content type function into one indexed by list position, so items[index] throws
 * on an out-of-range index.
 */
package com.lanvato.pro.ui.home

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

private fun itemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
