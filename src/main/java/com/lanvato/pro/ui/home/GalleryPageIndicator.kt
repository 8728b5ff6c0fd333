package com.lanvato.pro.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvato.pro.models.Product

/**
 * "current/total" label for the image gallery.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun galleryPageIndicator(
    galleryPagerState: PagerState,
    product: Product,
): @Composable () -> Unit = {
    Text(
        text = "${galleryPagerState.currentPage + 1}/${product.imageUrls.size}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 12.sp
    )
}
