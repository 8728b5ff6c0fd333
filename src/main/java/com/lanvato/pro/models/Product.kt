/*
 * Holds one product listing as an immutable record of its text, price, images, location, delivery
 * mode, seller, visibility flags, schedule dates, stock and the user IDs who liked or reported it.
 */
package com.lanvato.pro.models

import java.util.Date

/**
 * Price is the only mutable property, yet it feeds the generated equals and hashCode, so changing
 * it on an instance stored in a hash-based set or map key breaks lookup. createdAt defaults to the
 * moment of construction, while copy() keeps the existing value.
 */
data class Product(
    val id: String,
    val title: String,
    val description: String,
    var price: Double,
    val currency: String,
    val imageUrls: List<String>,
    val category: String,
    val city: String,
    val commune: String,
    val quartier: String,
    val deliveryMode: DeliveryMode,
    val sellerId: String,
    val isSponsored: Boolean = false,
    val showInMarketplace: Boolean = true,
    val isBroadcast: Boolean = false,
    val expiresAt: Date? = null,
    val scheduledStartDate: Date? = null,
    val scheduledEndDate: Date? = null,
    val stockRemaining: Int? = null,
    val catalogDeliveryAvailable: Boolean = true,
    val availableOnOrder: Boolean = false,
    val vitrineAvailability: String = "in_stock",
    val catalogArrivalNote: String? = null,
    val originalPrice: Double? = null,
    val views: Int = 0,
    val createdAt: Date = Date(),
    val status: String = "active",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val reportedBy: List<String> = emptyList(),
    val likedBy: List<String> = emptyList()
)
