/*
 * Click callback that asks the list opener for the Hidden destination.
 */
package com.lanvato.pro.ui.home

internal class HiddenClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.Hidden)
}
