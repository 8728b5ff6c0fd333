/*
 * Holds one user's profile as an immutable value made of optional text and dates, counts, flags
 * and lists of strings, with every field defaulted so that any subset of them can be supplied.
 */
package com.lanvato.pro.stores

import java.util.Date

/**
 * Called with no arguments, responseRate is 96.0, totalSales is 0, isCertified is false, every
 * list is empty and the rest are null; copy() replaces single fields.
 */
data class RemoteProfileData(
    val nickname: String? = null,
    val fullName: String? = null,
    val lastNicknameChangeAt: Date? = null,
    val credibilityScore: Double? = null,
    val responseRate: Double = 96.0,
    val totalSales: Int = 0,
    val followers: List<String> = emptyList(),
    val following: List<String> = emptyList(),
    val wishlist: List<String> = emptyList(),
    val hiddenItems: List<String> = emptyList(),
    val soldItems: List<String> = emptyList(),
    val salesHistory: List<String> = emptyList(),
    val blockedUsers: List<String> = emptyList(),
    val isCertified: Boolean = false,
    val profilePhotoURL: String? = null,
    val coverPhotoURL: String? = null,
    val publicId: String? = null,
    val publicIdSource: String? = null,
    val lastPublicIdChangeAt: Date? = null,
    val phone: String? = null,
    val country: String? = null,
    val address: String? = null,
)
