package com.lanvato.pro.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.lanvato.pro.models.Product

/**
 * Pager page showing one product image; tapping it opens that image zoomed.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun galleryPage(
    product: Product,
    zoomedImageIndex: MutableState<Int>,
): @Composable PagerScope.(Int) -> Unit = { page ->
    AsyncImage(
        model = product.imageUrls[page],
        contentDescription = product.title,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { zoomedImageIndex.value = page },
        contentScale = ContentScale.Crop
    )
}
