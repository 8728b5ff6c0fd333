/*
 * Stores a fetched deep-linked seller profile into shared state and reports the target seller id
 * as consumed.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile

internal class DeepLinkSellerSelector(
    private val targetSellerId: String,
    private val selectedSellerProfile: MutableState<SellerPublicProfile?>,
    private val onDeepLinkSellerConsumed: (String?) -> Unit,
) : (SellerPublicProfile?) -> Unit {
    override fun invoke(fetched: SellerPublicProfile?) {
        // A null result leaves the current selection as it was.
        if (fetched != null) {
            selectedSellerProfile.value = fetched
        }
        onDeepLinkSellerConsumed(targetSellerId)
    }
}
