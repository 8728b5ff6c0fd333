/*
 * Immutable record of one user's profile; only id, name, phone, country and address are required.
 */
package com.lanvato.pro.models

import java.util.Date

/**
 * Unset fields default to PARTICULIER, zero counts, response rate 1.0, and the creation time.
 */
data class UserProfile(
    val id: String,
    val fullName: String,
    val phone: String,
    val country: String,
    val address: String,
    val type: UserType = UserType.PARTICULIER,
    val trustScore: Double = 0.0,
    val totalSales: Int = 0,
    val reportCount: Int = 0,
    val responseRate: Double = 1.0,
    val isCertified: Boolean = false,
    val createdAt: Date = Date()
)
