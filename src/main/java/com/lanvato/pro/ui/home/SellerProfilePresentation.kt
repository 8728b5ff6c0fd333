/*
 * Gathers the values a seller profile view shows into one immutable data class that computes
 * nothing itself, so the caller must fill every field.
 */
package com.lanvato.pro.ui.home

import androidx.compose.ui.graphics.Color
import java.util.Date

/**
 * Photo, cover and public id are nullable and may be absent; nickname and public id each pair an
 * edit flag with a hint string, and the badge colour is a Compose Color.
 */
data class SellerProfilePresentation(
    val fullName: String,
    val nickname: String,
    val email: String,
    val sellerId: String,
    val joinedAt: Date,
    val isCertified: Boolean,
    val credibilityScore: Double,
    val totalSales: Int,
    val followerCount: Int,
    val followingCount: Int,
    val wishlistCount: Int,
    val photoUrl: String?,
    val coverUrl: String?,
    val canEditNickname: Boolean,
    val nicknameEditHint: String,
    val publicId: String?,
    val canEditPublicId: Boolean,
    val publicIdEditHint: String,
    val publicIdComesFromEmail: Boolean,
    val publicIdDaysRemaining: Long,
    val badgeTitle: String,
    val badgeColor: Color
)
