/*
 * Click callback bound to one descriptor; invoking it reports that descriptor's label, not its id,
 * to onCategoryClick.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.ProductCategories

internal class CategoriesLandscapeCarouselCategoryClick(
    private val onCategoryClick: (String) -> Unit,
    private val descriptor: ProductCategories.Descriptor,
) : () -> Unit {
    override fun invoke() {
        onCategoryClick(descriptor.label)
    }
}
