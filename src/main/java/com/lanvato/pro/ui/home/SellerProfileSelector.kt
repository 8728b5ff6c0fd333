/*
 * Stores the given seller profile as the selected one, and passing null clears the selection.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile

class SellerProfileSelector(
    private val selectedSellerProfileState: MutableState<SellerPublicProfile?>
) : (SellerPublicProfile?) -> Unit {
    override fun invoke(seller: SellerPublicProfile?) {
        selectedSellerProfileState.value = seller
    }
}
