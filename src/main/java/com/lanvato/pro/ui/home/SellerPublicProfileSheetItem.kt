/*
 * Draws the header of a seller's public profile as a lazy list item: a cover image or a navy
 * gradient, a top row of round back, share and more buttons, and a circular avatar that overlaps
 * the cover's lower edge. The class holds the seller, callbacks and several MutableState flags
 * owned by the caller. The buttons only set those flags, and whoever reads them shows the matching
 * sheet or dialog. The dropdown hands its items to SellerMenuContent, passing along the same
 * flags, the Firestore handle and the context.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.ui.theme.KoloNavy

/**
 * Nothing is remembered inside this class, so any state that must survive recomposition has to
 * arrive as one of the MutableState parameters.
 */
internal class SellerPublicProfileSheetItem(
    private val seller: SellerPublicProfile,
    private val onDismiss: () -> Unit,
    private val isOwner: Boolean,
    private val showShareSheet: MutableState<Boolean>,
    private val showMoreMenu: MutableState<Boolean>,
    private val currentRating: MutableState<Int>,
    private val showRatingDialog: MutableState<Boolean>,
    private val db: FirebaseFirestore,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = scope.run {
        // The box is 60 dp taller than the 200 dp cover to leave room for the avatar. With the
        // avatar at 110 dp, bottom-aligned and shifted down 20 dp, its top lands at 260 + 20 - 110
        // = 170 dp, so it overlaps the cover by 30 dp and hangs 20 dp below the box.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)) {
            // isNullOrBlank sends a null, empty or whitespace-only URL to the gradient fallback
            // instead of an image load.
            if (!seller.coverPhotoUrl.isNullOrBlank()) {
                AsyncImage(model = seller.coverPhotoUrl, contentDescription = "Couverture", contentScale = ContentScale.Crop, modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .then(Modifier))
            } else {
                // The gradient runs from solid navy to the same navy at 70% alpha, keeping the
                // cover area the same height as the image case.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .then(Modifier
                        .background(
                            brush = Brush.linearGradient(listOf(KoloNavy, KoloNavy.copy(alpha = 0.7f)))
                        )))
            }

            // The row is declared after the cover, so the Box draws it on top. SpaceBetween pins
            // the back button left and the action group right.
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The 40% black circle behind each icon keeps it readable over any cover image.
                IconButton(onClick = onDismiss, modifier = Modifier
                    .then(Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape))) {
                    BackIcon()
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Sharing is offered only on the seller's own profile. The more menu is always
                    // shown, and SellerMenuContent decides by isOwner what it lists.
                    if (isOwner) {
                        // This only raises the flag; the share sheet itself is shown by code that
                        // observes showShareSheet.
                        IconButton(onClick = {
                            showShareSheet.value = true
                        }, modifier = Modifier
                            .then(Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape))) {
                            ShareIcon()
                        }
                    }
                    // Wrapping the button and the menu in one Box anchors the dropdown to the more
                    // button's position.
                    Box {
                        IconButton(onClick = {
                            showMoreMenu.value = true
                        }, modifier = Modifier
                            .then(Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape))) {
                            MoreIcon()
                        }
                        // Menu visibility lives in shared state owned by the caller. Dismissing
                        // only closes the menu, and SellerMenuContent gets the same state so its
                        // actions can close it too.
                        DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = {
                            showMoreMenu.value = false
                        }) {
                            SellerMenuContent(isOwner, showMoreMenu, currentRating, showRatingDialog, db, seller, context, onDismiss).invoke(this)
                        }
                    }
                }
            }

            // Declared last so it draws over the cover. Background and border use the theme
            // background colour, forming a ring that separates the avatar from the cover, and the
            // clip keeps the photo inside the circle.
            Box(modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 24.dp)
                .offset(y = 20.dp)
                .size(110.dp)
                .then(Modifier
                    .background(MaterialTheme.colorScheme.background, CircleShape)
                    .border(4.dp, MaterialTheme.colorScheme.background, CircleShape)
                    .clip(CircleShape))) {
                if (!seller.photoUrl.isNullOrBlank()) {
                    AsyncImage(model = seller.photoUrl, contentDescription = "Photo de profil", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Box(modifier = Modifier
                        .fillMaxSize()
                        .then(Modifier.background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.2f))), contentAlignment = Alignment.Center) {
                        // take(1) gives an empty string for an empty nickname, leaving the circle
                        // without a letter; uppercase follows the default locale.
                        Text(text = seller.nickname.take(1).uppercase(), fontSize = 36.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.secondary)
                    }
                }
            }
        }
    }
}
