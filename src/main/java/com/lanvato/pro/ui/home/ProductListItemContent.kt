/*
 * Draws one product as a row: a 100dp cropped thumbnail on the left, and on the right a column
 * with the title, an overflow menu, the price, a status badge and the category. The class holds
 * the product, its raw status string, a LocalizationManager and the action callbacks. Its invoke
 * operator is the composable entry point, so callers build an instance and then call it. Whether
 * the menu is open is kept locally with remember. The callbacks go to ProductMenuContent together
 * with a lambda that clears that flag, and the raw status sets the badge color and is passed to
 * StatusLabel.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.models.Product

/**
 * Holds no state of its own. Every value is captured at construction, so a changed product needs a
 * new instance to show up.
 */
internal class ProductListItemContent(
    private val product: Product,
    private val rawStatus: String,
    private val onShare: (Product) -> Unit,
    private val onEdit: (Product) -> Unit,
    private val onUpdatePrice: (Product) -> Unit,
    private val localizationManager: LocalizationManager,
    private val onUpdateStatus: (String, String) -> Unit,
    private val onMarkSold: (Product) -> Unit,
    private val onDelete: (String) -> Unit
) {
    /**
     * Because invoke is an operator, an instance can be called like a function, as in
     * ProductListItemContent(...)().
     */
    @Composable
    operator fun invoke() {
        // Vertical centering keeps the thumbnail in the middle when the text column grows taller
        // than 100dp. If imageUrls is empty, firstOrNull passes a null model, and only the faint
        // gray background is left.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Square Product Image
            coil.compose.AsyncImage(
                model = product.imageUrls.firstOrNull(),
                contentDescription = null,
                modifier =
                    Modifier
                        .size(100.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Gray.copy(alpha = 0.1f)),
                contentScale = ContentScale.Crop
            )

            // Weight 1f gives this column the width left after the 100dp image and the 14dp gap.
            // Its 100dp minimum height matches the image, so SpaceBetween pushes the badge row
            // down to the image's bottom edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 100.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title and Menu
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weight 1f makes the title take all the width the menu button does not
                        // need. This keeps the button at the end, and a long title is cut to two
                        // lines with an ellipsis.
                        Text(
                            text = product.title,
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )

                        // The flag is remembered at this point in the composition, so each list
                        // item has its own. It starts false and goes back to false if the item
                        // leaves composition.
                        var menuExpanded by remember { mutableStateOf(false) }
                        Box(contentAlignment = Alignment.TopStart) {
                            // The 24dp button is moved 8dp right and 4dp up, into the row's
                            // padding, so it sits nearer the top-right corner.
                            IconButton(
                                onClick = { menuExpanded = true },
                                modifier = Modifier
                                    .size(24.dp)
                                    .offset(x = 8.dp, y = (-4).dp)
                            ) {
                                MenuIcon()
                            }

                            // The menu is placed in the same Box as the button, so it is anchored
                            // to the button. Tapping outside the menu clears the flag.
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                            ) {
                                // Choosing an action closes the menu, as dismissing it does.
                                ProductMenuContent(rawStatus, onShare, product, menuExpanded, onEdit, onUpdatePrice, localizationManager, onUpdateStatus, onMarkSold, onDelete) { menuExpanded = false }
                            }
                        }
                    }

                    // Price
                    Text(
                        text = "${product.price.toInt()} ${product.currency}",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.secondary
                    )
                }

                // The category text uses weight(1f, fill = false). A long category shrinks to one
                // ellipsized line, while a short one takes only the width it needs, so the badge
                // keeps its full size.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Status Badge: red when unavailable, green otherwise
                    val isUnavailable: Boolean = (rawStatus == "sold" || rawStatus == "out_of_stock")
                    // The match is exact and case-sensitive. "sold" or "out_of_stock" gives red
                    // 0xFFB91C1C, while "Sold" or "active" gives green 0xFF15803D.
                    val statusColor = if (isUnavailable) Color(0xFFB91C1C) else Color(0xFF15803D)

                    // RoundedCornerShape(50) means corners at 50 percent, which makes a pill. It
                    // is filled with the status color at 10% alpha.
                    Surface(
                        color = statusColor.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(50)
                    ) {
                        // Only the raw status string is passed here; localizationManager is not.
                        StatusLabel(rawStatus)
                    }

                    // Category
                    Text(
                        text = product.category,
                        fontSize = 12.sp,
                        color = Color.Gray,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(start = 8.dp)
                    )
                }
            }
        }
    }
}
