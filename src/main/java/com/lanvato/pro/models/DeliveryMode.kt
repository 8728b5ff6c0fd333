package com.lanvato.pro.models

/** How a buyer gets the product; stored lowercase ("neutral", "pickup", "boutique"). */
enum class DeliveryMode {
    /**
     * The stored text is the lowercase name, so renaming a constant changes what is stored.
     */
    NEUTRAL,
    PICKUP,
    BOUTIQUE
}
