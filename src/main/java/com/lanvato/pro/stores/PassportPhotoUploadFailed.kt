/*
 * Reports a failed identity photo upload as a null URL plus the exception.
 */
package com.lanvato.pro.stores

internal fun passportPhotoUploadFailed(
    onDone: (String?, Exception?) -> Unit,
    e: Exception
) {
    onDone(null, e)
}
