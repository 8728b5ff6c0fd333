package com.lanvato.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.home.SellScreen

/**
 * Body of the sell destination: shows `SellScreen` prefilled with the
 * product being edited. `editingProduct` is shared state owned by
 * `AppNavigation`; the screen's callback, or leaving Sell, clears it.
 */
internal class SellDestination(
    private val localizationManager: LocalizationManager,
    private val sessionManager: SessionManager,
    private val editingProduct: MutableState<Product?>,
) {
    /**
     * The scope and back stack entry are unused; only the shared editingProduct state drives the
     * screen.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // prefillProduct is read from editingProduct.value on each recomposition, so setting it to
        // null in onBack, or when Sell is left, leaves the screen unprefilled next time: the Sell
        // tab then opens a new listing.
        DisposableEffect(Unit) { onDispose { editingProduct.value = null } }
        SellScreen(
            localizationManager = localizationManager,
            sessionManager = sessionManager,
            prefillProduct = editingProduct.value,
            onBack = { editingProduct.value = null },
        )
    }
}
