/*
 * Reports a finished identity photo upload as its URL with no exception.
 */
package com.lanvato.pro.stores

internal fun passportPhotoUploaded(
    onDone: (String?, Exception?) -> Unit,
    displayUrl: String
) {
    onDone(displayUrl, null)
}
