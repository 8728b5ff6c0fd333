/*
 * Turns an item key lambda into an index lambda by passing items[index]; an out-of-range index
 * throws.
 */
package com.lanvato.pro.ui.home

private class ConversationItemKey(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
