/*
 * A seller-id callback that asks the view model to load that seller's public profile. It passes a
 * setter that writes the result into the shared selected-profile state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.viewmodels.HomeViewModel

internal class SellerProfileLoader(
    private val viewModel: HomeViewModel,
    private val selectedSellerProfile: MutableState<SellerPublicProfile?>
) : (String) -> Unit {
    override fun invoke(sellerId: String) {
        viewModel.loadSellerProfile(sellerId, SellerProfileSelectedSetter(selectedSellerProfile))
    }
}
