/*
 * Sets the show-all-categories flag to true; repeated calls keep it true, and nothing here resets
 * it.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

class ShowAllCategoriesAction(
    private val showAllCategoriesState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllCategoriesState.value = true
    }
}
