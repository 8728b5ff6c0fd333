/*
 * Price-update callback that ignores both the new and original price.
 */
package com.lanvato.pro.ui.home

internal object PriceChangedNoOp : (Double, Double?) -> Unit {
    override fun invoke(newPrice: Double, originalPrice: Double?) {}
}
