/*
 * Supplies category pictures and the category card content for the landscape carousel. Descriptor
 * ids map to drawables through a fixed table, with every unknown id mapped to the "other" picture.
 * Carousel counts lose their null labels and null counts before the card content is built.
 */
package com.lanvato.pro.ui.home

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import com.lanvato.pro.R
import com.lanvato.pro.models.ProductCategories

/** The picture of a category, by its descriptor id; unknown ids get the "other" picture. */
@DrawableRes
fun getCategoryDrawableId(categoryId: String): Int = when (categoryId) {
    "electronics" -> R.drawable.category_electronics
    "fashion" -> R.drawable.category_fashion
    "home_decor" -> R.drawable.category_home_decor
    "vehicles" -> R.drawable.category_vehicles
    "real_estate" -> R.drawable.category_real_estate
    "baby_kids" -> R.drawable.category_baby_kids
    "sports_leisure" -> R.drawable.category_sports_leisure
    "books_media" -> R.drawable.category_books_media
    "pets" -> R.drawable.category_pets
    "beauty_health" -> R.drawable.category_beauty_health
    "food" -> R.drawable.category_food
    "diy_garden" -> R.drawable.category_diy_garden
    "games_consoles" -> R.drawable.category_games_consoles
    "appliances" -> R.drawable.category_appliances
    "music" -> R.drawable.category_music
    "office" -> R.drawable.category_office
    "crafts_souvenirs" -> R.drawable.category_crafts_souvenirs
    "agriculture" -> R.drawable.category_agriculture
    "services" -> R.drawable.category_services
    else -> R.drawable.category_other
}

/** The inside of a category card in the landscape carousel: picture, name and article count. */
@Composable
fun CategoriesLandscapeCarouselContent(
    descriptor: ProductCategories.Descriptor,
    categoryCounts: Map<String?, Int?>
) {
    // Entries with a null label or a null count are dropped: {a: 2, null: 5, b: null} becomes {a:
    // 2}.
    CategoryCardContent(
        descriptor,
        categoryCounts.mapNotNull { (label, count) -> if (label != null && count != null) label to count else null }.toMap()
    ).Content()
}
