/*
 * Click callback that asks the list opener for the History destination.
 */
package com.lanvato.pro.ui.home

internal class HistoryClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.History)
}
