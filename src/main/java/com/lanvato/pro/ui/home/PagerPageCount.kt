/*
 * Constant page count of 2, matching the indexes 0 and 1 that CommunicationPagerPage draws.
 */
package com.lanvato.pro.ui.home

internal object PagerPageCount : () -> Int {
	override fun invoke(): Int = 2
}
