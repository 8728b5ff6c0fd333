/*
 * Reports a successful sold update by passing no exception to onDone.
 */
package com.lanvato.pro.stores

internal fun reportSoldDone(onDone: (Exception?) -> Unit) {
    onDone(null)
}
