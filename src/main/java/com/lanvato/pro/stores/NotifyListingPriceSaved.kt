/*
 * Signals success by calling onDone with null, meaning no exception occurred.
 */
package com.lanvato.pro.stores

internal fun notifyListingPriceSaved(onDone: (Exception?) -> Unit) {
    onDone(null)
}
