/*
 * Pairs a user id with the name to display for that user.
 */
package com.lanvato.pro.stores

data class BlockedDisplayRow(
    val userId: String,
    val displayName: String
)
