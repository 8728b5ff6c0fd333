/*
 * Holds the public seller data shown on a profile, with defaults for fields a source may omit,
 * such as presence label and status.
 */
package com.lanvato.pro.models

data class SellerPublicProfile(
    val id: String,
    val fullName: String,
    val nickname: String,
    val publicId: String = "",
    val isCertified: Boolean,
    val credibilityScore: Double,
    val totalSales: Int,
    val followersCount: Int,
    val photoUrl: String?,
    val coverPhotoUrl: String? = null,
    val presenceLabel: String = "Statut indisponible",
    val status: String = "active",
)
