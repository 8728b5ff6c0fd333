package com.lanvato.pro.ui.home

// Default per-item lambda for lazy list items: always yields null.
internal object NullItemKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
