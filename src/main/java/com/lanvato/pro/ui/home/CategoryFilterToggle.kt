/*
 * Click callback that adds or removes one category label in a filter set shared through Compose
 * state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.ProductCategories

internal class CategoryFilterToggle(
    private val isSelected: Boolean,
    private val descriptor: ProductCategories.Descriptor,
    private val selectedCategoriesFilter: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val newSet = selectedCategoriesFilter.value.toMutableSet()
        if (isSelected) {
            newSet.remove(descriptor.label)
        } else {
            newSet.add(descriptor.label)
        }
        // A new set is assigned so the state sees a changed value.
        selectedCategoriesFilter.value = newSet
    }
}
