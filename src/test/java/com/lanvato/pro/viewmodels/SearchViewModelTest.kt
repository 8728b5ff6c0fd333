package com.lanvato.pro.viewmodels

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lanvato.pro.addProduct
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.signIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    @Test
    fun findsByAWordOfTheTitleFiltersByCategoryAndSortsByPrice() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        LocalizationManager(app)
        val word = "velo" + UUID.randomUUID().toString().take(6)
        val seller = signIn().uid
        addProduct(seller, "Beau $word rouge", "Sport et loisirs", price = 80.0)
        addProduct(seller, "Grand $word bleu", "Véhicules", price = 120.0)
        addProduct(seller, "Sans rapport", "Véhicules")
        signIn()
        val vm = SearchViewModel(app)
        CoroutineScope(Dispatchers.Unconfined).launch { vm.products.collect {} }

        vm.onSearchQueryChanged(word)
        vm.onSortOptionChanged(SearchSortOption.PRICE_DESC)
        awaitUntil("results") { vm.products.value.size == 2 }
        assertEquals(listOf(120.0, 80.0), vm.products.value.map { it.price })
        assertEquals(listOf(word), vm.recentSearches.value.take(1))

        vm.onCategorySelected("Véhicules")
        awaitUntil("category") { vm.products.value.size == 1 }
        assertEquals("Grand $word bleu", vm.products.value.single().title)
    }
}
