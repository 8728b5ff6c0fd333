/*
 * Pairs a user's id with the name to show for them.
 */
package com.lanvato.pro.stores

data class FollowerDisplayRow(
    val userId: String,
    val displayName: String,
)
