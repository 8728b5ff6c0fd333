/*
 * Defines a fixed list of product categories and builds label lists from it. Every derived list
 * and the label lookup follow the order of DESCRIPTORS, so editing or reordering entries changes
 * all of them.
 */
package com.lanvato.pro.models

object ProductCategories {

    /**
     * One category: an id, the French display label that lookups match against, and an icon key.
     */
    data class Descriptor(
        val id: String,
        val label: String,
        val iconKey: String
    )

    /**
     * Order matters here. The first entry becomes DEFAULT_ARTICLE and the last is the fallback of
     * descriptorFor, so « Autres » must stay at the end.
     */
    val DESCRIPTORS: List<Descriptor> = listOf(
        Descriptor("electronics", "Électronique", "devices"),
        Descriptor("fashion", "Mode et accessoires", "checkroom"),
        Descriptor("home_decor", "Maison et décoration", "chair"),
        Descriptor("vehicles", "Véhicules", "directions_car"),
        Descriptor("real_estate", "Immobilier", "apartment"),
        Descriptor("baby_kids", "Bébé et enfants", "child_care"),
        Descriptor("sports_leisure", "Sport et loisirs", "sports_soccer"),
        Descriptor("books_media", "Livres et médias", "menu_book"),
        Descriptor("pets", "Animaux", "pets"),
        Descriptor("beauty_health", "Santé et beauté", "spa"),
        Descriptor("food", "Alimentation", "restaurant"),
        Descriptor("diy_garden", "Bricolage et jardin", "build"),
        Descriptor("games_consoles", "Jeux et consoles", "sports_esports"),
        Descriptor("appliances", "Électroménager", "kitchen"),
        Descriptor("music", "Instruments et musique", "music_note"),
        Descriptor("office", "Bureau et papeterie", "edit_note"),
        Descriptor("crafts_souvenirs", "Artisanat et souvenirs", "card_giftcard"),
        Descriptor("agriculture", "Agriculture et agricole", "agriculture"),
        Descriptor("services", "Services", "misc_services"),
        Descriptor("other", "Autres", "category")
    )

    /** Libellés des catégories, dans l’ordre de DESCRIPTORS. */
    val ARTICLE: List<String> = DESCRIPTORS.map { it.label }

    /**
     * This is the first label, « Électronique » in the current order.
     */
    val DEFAULT_ARTICLE: String = ARTICLE.first()

    /** « Toutes » suivi de tous les libellés de catégories. */
    val SEARCH_BAR: List<String> = listOf("Toutes") + ARTICLE

    /**
     * Holds the same text as the label of the last entry.
     */
    val FALLBACK_LEGACY: String = "Autres"

    /** Catégorie correspondant au libellé, sinon la dernière (« Autres »). */
    fun descriptorFor(category: String): Descriptor =
        DESCRIPTORS.find { it.label == category } ?: DESCRIPTORS.last()
}
