/*
 * Describes a chat peer; photo and certification default to absent and false.
 */
package com.lanvato.pro.viewmodels

data class PeerIdentity(
    val id: String,
    val displayName: String,
    val publicId: String?,
    val photoUrl: String? = null,
    val isCertified: Boolean = false
)
