/*
 * Enumerates nine profile list destinations, each constant carrying a fixed French title string.
 */
package com.lanvato.pro.ui.home

enum class ProfileListDestination(val title: String) {
    Sold("Articles vendus"),
    Followers("Followers"),
    Following("Abonnements"),
    Wishlist("Mes souhaits"),
    Catalogue("Ma vitrine"),
    MyListings("Mes annonces"),
    History("Historique"),
    Hidden("Articles masqués"),
    Blocked("Comptes bloqués")
}
