package com.lanvato.pro.stores

/**
 * Success is reported as a null exception.
 */
private fun reportSoldDone(onDone: (Exception?) -> Unit) {
    onDone(null)
}
