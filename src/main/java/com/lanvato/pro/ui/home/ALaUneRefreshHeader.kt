/*
 * Draws an 80dp header row that tracks how far the user has dragged upward. Releasing after more
 * than 120 pixels while not loading shows a toast and calls onRefresh. The same accumulated
 * distance drives the visuals: an idle hint, then a rotating icon with a pull or release prompt.
 */
package com.lanvato.pro.ui.home

import android.widget.Toast
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pull-to-refresh header: an upward drag past the threshold triggers onRefresh.
@Composable
internal fun LazyItemScope.ALaUneRefreshHeader(
    isLoading: Boolean,
    onRefresh: () -> Unit
) {
        // Holds the upward drag total in pixels. Composition reads it, so each drag step
        // recomposes the icon and text.
        val dragAmount = remember { mutableStateOf(0f) }
        val context = LocalContext.current
        // The gesture handler lives across recompositions, so it reads the current flag and callback.
        val currentIsLoading by rememberUpdatedState(isLoading)
        val currentOnRefresh by rememberUpdatedState(onRefresh)
        // pointerInput(Unit) keeps its first gesture lambdas, which is why they read the
        // updated-state values. Only negative y deltas add to the total, so moving back down never
        // lowers it, and both end and cancel reset it to zero. Example: three moves of -50 px
        // reach 150, which is over 120, so release refreshes unless loading.
        Box(modifier = Modifier.fillMaxWidth().height(80.dp).pointerInput(Unit) { detectDragGestures(onDragEnd = { if (dragAmount.value > 120f && !currentIsLoading) { Toast.makeText(context, "Rafraîchissement...", Toast.LENGTH_SHORT).show(); currentOnRefresh() }; dragAmount.value = 0f }, onDragCancel = { dragAmount.value = 0f }, onDrag = { change, dragDelta -> change.consume(); if (dragDelta.y < 0) dragAmount.value += -dragDelta.y } ) }, contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Under 15 px only the idle hint shows.
                if (dragAmount.value > 15f) {
                    // Rotation grows 1.5 degrees per pixel, so 100 px gives 150 degrees.
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(24.dp).graphicsLayer(rotationZ = dragAmount.value * 1.5f), tint = Color(0xFFFF5722))
                    // Uses the same 120 px threshold as onDragEnd but does not look at isLoading.
                    Text(text = if (dragAmount.value > 120f) "Relâchez pour actualiser" else "Tirez pour actualiser", color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                } else { Text(text = "Glissez vers le haut pour actualiser", color = Color.Gray.copy(alpha = 0.7f), fontSize = 11.sp) }
            }
        }
}
