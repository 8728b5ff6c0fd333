/*
 * Puts the given seller profile, or null, into sellerProfile; passing null clears whatever profile
 * was held before.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile

internal class SettingsScreenSellerProfileSetter(
    private val sellerProfile: MutableState<SellerPublicProfile?>,
) : (SellerPublicProfile?) -> Unit {
    override fun invoke(profile: SellerPublicProfile?) {
        sellerProfile.value = profile
    }
}
