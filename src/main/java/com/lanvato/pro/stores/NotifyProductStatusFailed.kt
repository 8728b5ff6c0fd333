/*
 * Forwards the exception to onDone, the same failure path as notifyListingPriceFailed.
 */
package com.lanvato.pro.stores

internal fun notifyProductStatusFailed(onDone: (Exception?) -> Unit, e: Exception) {
    onDone(e)
}
