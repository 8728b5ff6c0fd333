package com.lanvato.pro.ui.home

// Background pattern of a chat conversation, with its display label.
enum class ChatBgPattern(val label: String) {
    NONE("Aucun"),
    DOTS("Points"),
    GRID("Grille"),
    DIAGONAL("Lignes"),
    CIRCLES("Cercles"),
}
