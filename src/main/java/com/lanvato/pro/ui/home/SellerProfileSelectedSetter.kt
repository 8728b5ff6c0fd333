/*
 * A callback that writes a loaded seller profile into the shared selected-profile state, and a
 * null profile clears the selection.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

import com.lanvato.pro.models.SellerPublicProfile

internal class SellerProfileSelectedSetter(
    private val selectedSellerProfile: MutableState<SellerPublicProfile?>
) : (SellerPublicProfile?) -> Unit {
    override fun invoke(profile: SellerPublicProfile?) { selectedSellerProfile.value = profile }
}
