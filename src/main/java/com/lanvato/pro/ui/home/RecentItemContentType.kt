/*
 * Turns a per-item content-type function into a per-index one through items[index].
 */
package com.lanvato.pro.ui.home

class RecentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
