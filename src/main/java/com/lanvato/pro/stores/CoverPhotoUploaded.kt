/*
 * Ends a cover upload: it sets coverUrl, clears the uploading marker and reports null.
 */
package com.lanvato.pro.stores

internal fun coverPhotoUploaded(
    store: FirebaseProfileStore,
    displayUrl: String,
    onDone: (String?) -> Unit
) {
    store.coverUrl = displayUrl
    store.uploadingPhotoKind = null
    onDone(null)
}
