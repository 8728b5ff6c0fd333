/*
 * Turns a per-item content-type function into an index-based lookup over the given items.
 */
package com.lanvato.pro.ui.home

class ALaUneItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
