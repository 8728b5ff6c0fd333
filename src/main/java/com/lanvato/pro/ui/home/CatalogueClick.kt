/*
 * Click callback that asks the list opener for the Catalogue destination.
 */
package com.lanvato.pro.ui.home

internal class CatalogueClick(
    private val onOpenList: (ProfileListDestination) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenList(ProfileListDestination.Catalogue)
}
