/*
 * Click callback that asks the list opener for the Followers destination.
 */
package com.lanvato.pro.ui.home

internal class FollowersClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.Followers)
}
