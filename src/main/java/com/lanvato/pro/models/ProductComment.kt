/*
 * Immutable comment record holding author details, text, creation time, an optional parent id and
 * like/dislike lists.
 */
package com.lanvato.pro.models

data class ProductComment(
    val id: String,
    val authorId: String,
    val authorNickname: String,
    val authorPhotoUrl: String?,
    val text: String,
    val createdAtMs: Long,
    val parentId: String?,
    val likedBy: List<String>,
    val dislikedBy: List<String>
)
