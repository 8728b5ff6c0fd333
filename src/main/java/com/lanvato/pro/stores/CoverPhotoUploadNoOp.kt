/*
 * A function object that takes a URL string and does nothing.
 */
package com.lanvato.pro.stores

internal object CoverPhotoUploadNoOp : (String) -> Unit {
    override fun invoke(url: String) = Unit
}
