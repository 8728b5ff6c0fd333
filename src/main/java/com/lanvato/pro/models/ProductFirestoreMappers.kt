/*
 * Turns Firestore snapshots into Product and SellerPublicProfile values, reading each field with a
 * safe cast and a default, so absent or wrongly typed fields do not throw. A product maps to null
 * only when the document has no data or no string title. A seller profile maps to null only when
 * there is no data.
 */
package com.lanvato.pro.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.lanvato.pro.viewmodels.SellerPresenceFormatting
import java.util.Date

/** A missing or unknown deliveryMode maps to NEUTRAL. */
fun DocumentSnapshot.toProductOrNull(): Product? {
    // A nonexistent document has no data, so it yields null instead of a default-filled Product.
    val d = data ?: return null
    // Any Number is accepted, and toInt truncates, so a stored 5.7 gives 5.
    fun Map<String, Any>.int(key: String): Int? = (this[key] as? Number)?.toInt()
    fun Map<String, Any>.double(key: String): Double? = (this[key] as? Number)?.toDouble()
    // Whitespace-only values become null, so a stored "  " vitrineAvailability falls back to
    // "in_stock".
    fun Map<String, Any>.string(key: String): String? =
        (this[key] as? String)?.trim()?.takeIf(String::isNotBlank)
    // A stored string such as "true" is not a Boolean, so it yields the default.
    fun Map<String, Any>.boolean(key: String, default: Boolean = false): Boolean =
        this[key] as? Boolean ?: default
    // Without createdAt, the time of mapping is used, so repeated reads of the same document can
    // differ.
    val created = (d["createdAt"] as? Timestamp)?.toDate() ?: Date()
    // The match ignores case, so "pickup" gives PICKUP, while null or unknown text gives NEUTRAL.
    val delivery = when ((d["deliveryMode"] as? String)?.uppercase()) {
        "PICKUP" -> DeliveryMode.PICKUP
        "BOUTIQUE" -> DeliveryMode.BOUTIQUE
        else -> DeliveryMode.NEUTRAL
    }
    // The title fallback returns null from the whole function. showInMarketplace is true unless
    // stored as false. Stock takes the first integer among four keys. availableOnOrder is true if
    // any of its three keys holds true.
    return Product(
        id = (d["id"] as? String) ?: id,
        title = (d["title"] as? String) ?: return null,
        description = (d["description"] as? String) ?: "",
        price = (d["price"] as? Number)?.toDouble() ?: 0.0,
        currency = (d["currency"] as? String) ?: "USD",
        imageUrls = (d["imageUrls"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        category = (d["category"] as? String) ?: ProductCategories.FALLBACK_LEGACY,
        city = (d["city"] as? String) ?: "",
        commune = (d["commune"] as? String) ?: "",
        quartier = (d["quartier"] as? String) ?: "",
        deliveryMode = delivery,
        sellerId = (d["sellerId"] as? String) ?: "",
        isSponsored = (d["isSponsored"] as? Boolean) ?: false,
        showInMarketplace = (d["showInMarketplace"] as? Boolean) != false,
        isBroadcast = (d["isBroadcast"] as? Boolean) ?: false,
        expiresAt = (d["offerExpiresAt"] as? Timestamp)?.toDate(),
        scheduledStartDate = (d["scheduledStartDate"] as? Timestamp)?.toDate(),
        scheduledEndDate = (d["scheduledEndDate"] as? Timestamp)?.toDate(),
        stockRemaining = d.int("stockRemaining")
            ?: d.int("remainingStock")
            ?: d.int("stock")
            ?: d.int("quantity"),
        catalogDeliveryAvailable = d.boolean("catalogDeliveryAvailable", default = true),
        availableOnOrder = d.boolean("availableOnOrder") ||
            d.boolean("isOrderable") ||
            d.boolean("onOrderAvailable"),
        vitrineAvailability = d.string("vitrineAvailability") ?: "in_stock",
        catalogArrivalNote = d.string("catalogArrivalNote"),
        originalPrice = d.double("originalPrice"),
        views = d.int("views") ?: 0,
        createdAt = created,
        status = (d["status"] as? String)?.lowercase() ?: "active",
        latitude = (d["latitude"] as? Number)?.toDouble(),
        longitude = (d["longitude"] as? Number)?.toDouble(),
        reportedBy = (d["reportedBy"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        likedBy = (d["likedBy"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
    )
}

/**
 * nickname falls back to fullName, then to a fixed label. followersCount is the number of entries
 * in the followers list, and accountStatus takes precedence over status.
 */
fun DocumentSnapshot.toSellerPublicProfile(): SellerPublicProfile? {
    val d = data ?: return null
    return SellerPublicProfile(
        id = id,
        fullName = (d["fullName"] as? String) ?: "Vendeur LanvaTo",
        nickname = (d["nickname"] as? String) ?: (d["fullName"] as? String) ?: "Vendeur LanvaTo",
        publicId = (d["publicId"] as? String) ?: "",
        isCertified = (d["isCertified"] as? Boolean) ?: false,
        credibilityScore = (d["credibilityScore"] as? Number)?.toDouble() ?: 0.0,
        totalSales = (d["totalSales"] as? Number)?.toInt() ?: 0,
        photoUrl = d["profilePhotoURL"] as? String,
        coverPhotoUrl = d["coverPhotoURL"] as? String,
        presenceLabel = SellerPresenceFormatting.labelFromProfileData(d),
        followersCount = (d["followers"] as? List<*>)?.size ?: 0,
        status = (d["accountStatus"] as? String) ?: (d["status"] as? String) ?: "active",
    )
}
