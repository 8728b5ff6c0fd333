package com.lanvato.pro.stores

import com.google.firebase.firestore.DocumentSnapshot

/**
 * Maps a [DocumentSnapshot] to [RemoteProfileData].
 */
internal fun DocumentSnapshot.toRemoteProfile(): RemoteProfileData = RemoteProfileData(
    nickname = getString("nickname"),
    fullName = getString("fullName"),
    lastNicknameChangeAt = getTimestamp("lastNicknameChangeAt")?.toDate(),
    credibilityScore = getDouble("credibilityScore"),
    responseRate = getDouble("responseRate") ?: 96.0,
    totalSales = getLong("totalSales")?.toInt() ?: 0,
    followerIds = (get("followers") as? List<String>) ?: emptyList(),
    followingIds = (get("following") as? List<String>) ?: emptyList(),
    wishlistIds = (get("wishlist") as? List<String>) ?: emptyList(),
    hiddenItemIds = (get("hiddenItems") as? List<String>) ?: emptyList(),
    soldItemIds = (get("soldItems") as? List<String>) ?: emptyList(),
    salesHistory = (get("salesHistory") as? List<Map<String, Any>>) ?: emptyList(),
    blockedUserIds = (get("blockedUsers") as? List<String>) ?: emptyList(),
    isCertified = getBoolean("isCertified") ?: false,
    avatarUrl = getString("profilePhotoURL"),
    coverUrl = getString("coverPhotoURL"),
    accountId = getString("publicId"),
    accountIdSource = getString("publicIdSource"),
    accountIdChangedAt = getTimestamp("lastPublicIdChangeAt")?.toDate(),
    phone = getString("phone"),
    country = getString("country"),
    address = getString("address")
)
