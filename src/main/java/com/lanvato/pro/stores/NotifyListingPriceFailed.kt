/*
 * Forwards the given exception to onDone, which tells the caller the operation failed.
 */
package com.lanvato.pro.stores

internal fun notifyListingPriceFailed(onDone: (Exception?) -> Unit, e: Exception) {
    onDone(e)
}
