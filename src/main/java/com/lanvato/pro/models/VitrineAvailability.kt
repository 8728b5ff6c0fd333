/*
 * Stock states that convert to and from lowercase strings and carry French labels for display.
 */
package com.lanvato.pro.models

enum class VitrineAvailability {
    IN_STOCK,
    LOW_STOCK,
    OUT_OF_STOCK,
    NOT_AVAILABLE,
    RESTOCKING;

    /**
     * Gives the lowercase name, so LOW_STOCK becomes "low_stock", which fromRaw reads back.
     */
    fun toRaw(): String = name.lowercase()

    fun displayTitle(): String =
        when (this) {
            IN_STOCK -> "En stock"
            LOW_STOCK -> "Stock limité"
            OUT_OF_STOCK -> "Épuisé"
            NOT_AVAILABLE -> "Indisponible"
            RESTOCKING -> "Réapprovisionnement"
        }

    companion object {
        fun fromRaw(raw: String?): VitrineAvailability {
            if (raw == null) return IN_STOCK
            val key = raw.lowercase()
            // Matching ignores letter case; null or unknown text falls back to IN_STOCK.
            return entries.firstOrNull { it.name.lowercase() == key } ?: IN_STOCK
        }
    }
}
