/*
 * Selects a fetched deep-linked product when one arrives and marks the link target as consumed.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.Product

internal class DeepLinkProductSelector(
    private val targetId: String,
    private val selectedProduct: MutableState<Product?>,
    private val onDeepLinkConsumed: (String?) -> Unit,
) : (Product?) -> Unit {
    override fun invoke(fetched: Product?) {
        if (fetched != null) {
            selectedProduct.value = fetched
        }
        // Also runs on null, so a failed fetch still consumes targetId.
        onDeepLinkConsumed(targetId)
    }
}
