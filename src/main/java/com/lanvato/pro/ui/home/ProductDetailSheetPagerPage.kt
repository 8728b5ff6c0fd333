/*
 * Renders one pager page as a product image that can be zoomed and, once zoomed, panned. Scale and
 * offsets live in per-page state remembered by page index. A zoom gesture handler and, only while
 * scale exceeds 1, a pan gesture handler receive those same state objects and write to them. The
 * graphics layer reads them back to scale and translate the image on the next composition.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.lanvato.pro.models.Product

internal class ProductDetailSheetPagerPage(
    private val product: Product,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Keyed on page, so moving to another page resets zoom to 1 and offsets to 0.
        val scaleState = remember(page) { mutableStateOf(1f) }
        val offsetXState = remember(page) { mutableStateOf(0f) }
        val offsetYState = remember(page) { mutableStateOf(0f) }
        val scale by scaleState
        val offsetX by offsetXState
        val offsetY by offsetYState
        // Image for this page; page must lie within the range of imageUrls.
        val modelOptions = product.imageUrls[page]
        val zoomGesture = remember(scaleState, offsetXState, offsetYState) {
            ProductDetailSheetPagerZoomGesture(
                scale = scaleState,
                offsetX = offsetXState,
                offsetY = offsetYState,
            )
        }
        val pageModifier = Modifier
            .fillMaxSize()
            .graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                translationX = offsetX,
                translationY = offsetY,
            )
            .pointerInput(page, zoomGesture)
            .then(
                // Panning is only enabled while the image is zoomed in.
                if (scale > 1f) {
                    // This remember runs only on compositions where scale is above 1, so the pan
                    // handler is dropped at scale 1 and rebuilt on the next zoom.
                    val panGesture = remember(scaleState, offsetXState, offsetYState) {
                        ProductDetailSheetPagerPanGesture(
                            scale = scaleState,
                            offsetX = offsetXState,
                            offsetY = offsetYState,
                        )
                    }
                    Modifier.pointerInput(page, panGesture)
                } else {
                    Modifier
                },
            )
        AsyncImage(
            model = modelOptions,
            contentDescription = product.title,
            modifier = pageModifier,
            contentScale = ContentScale.Fit,
        )
    }
}
