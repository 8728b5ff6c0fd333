/*
 * Turns an item content-type lambda into an index lambda by looking up items[index]; an
 * out-of-range index throws.
 */
package com.lanvato.pro.ui.home

private class ConversationItemContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
