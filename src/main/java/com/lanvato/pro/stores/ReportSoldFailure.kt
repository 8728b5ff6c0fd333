/*
 * Ends a sold update with an error by forwarding the exception to onDone.
 */
package com.lanvato.pro.stores

internal fun reportSoldFailure(
    onDone: (Exception?) -> Unit,
    e: Exception,
) {
    onDone(e)
}
