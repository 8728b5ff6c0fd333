/*
 * Ends a failed avatar upload by clearing the uploading marker and passing the error text on.
 */
package com.lanvato.pro.stores

internal fun profilePhotoUploadFailed(
    store: FirebaseProfileStore,
    onDone: (String?) -> Unit,
    e: Exception
) {
    store.uploadingPhotoKind = null
    onDone(e.localizedMessage)
}
