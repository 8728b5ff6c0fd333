/*
 * Click callback that asks the list opener for the MyListings destination.
 */
package com.lanvato.pro.ui.home

internal class MyListingsClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.MyListings)
}
