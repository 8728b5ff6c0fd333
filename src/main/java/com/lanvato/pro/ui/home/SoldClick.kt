/*
 * Click callback that asks the list opener for the Sold destination.
 */
package com.lanvato.pro.ui.home

internal class SoldClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.Sold)
}
