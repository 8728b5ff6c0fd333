package com.lanvato.pro.viewmodels

/**
 * Comment display preference: whether all comments are shown, and the set of
 * author ids whose comments are collapsed.
 */
data class CommentDisplayPreference(
    val showAllComments: Boolean = false,
    val collapsedAuthorIds: Set<String> = emptySet()
)
