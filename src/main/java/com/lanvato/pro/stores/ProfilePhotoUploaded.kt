/*
 * Ends an avatar upload: it sets avatarUrl, clears the uploading marker and reports null.
 */
package com.lanvato.pro.stores

internal fun profilePhotoUploaded(
    store: FirebaseProfileStore,
    displayUrl: String,
    onDone: (String?) -> Unit
) {
    store.avatarUrl = displayUrl
    store.uploadingPhotoKind = null
    onDone(null)
}
