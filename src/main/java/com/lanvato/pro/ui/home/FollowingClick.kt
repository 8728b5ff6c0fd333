/*
 * Click callback that asks the list opener for the Following destination.
 */
package com.lanvato.pro.ui.home

internal class FollowingClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.Following)
}
