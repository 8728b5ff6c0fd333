/*
 * Wraps the seller-click callback as a function object that simply forwards each call.
 */
package com.lanvato.pro.ui.home

internal class InstagramCardSellerNameClick(
    private val onSellerClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSellerClick()
    }
}
