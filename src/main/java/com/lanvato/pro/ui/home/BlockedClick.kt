/*
 * Click callback that asks the list opener for the Blocked destination.
 */
package com.lanvato.pro.ui.home

internal class BlockedClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.Blocked)
}
