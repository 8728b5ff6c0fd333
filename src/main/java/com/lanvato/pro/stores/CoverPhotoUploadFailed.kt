/*
 * Ends a failed cover upload by clearing the uploading marker and passing the error text on.
 */
package com.lanvato.pro.stores

internal fun coverPhotoUploadFailed(
    store: FirebaseProfileStore,
    onDone: (String?) -> Unit,
    e: Exception
) {
    store.uploadingPhotoKind = null
    onDone(e.localizedMessage)
}
