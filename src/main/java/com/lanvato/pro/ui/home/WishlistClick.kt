/*
 * Click callback that asks the list opener for the Wishlist destination.
 */
package com.lanvato.pro.ui.home

internal class WishlistClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.Wishlist)
}
