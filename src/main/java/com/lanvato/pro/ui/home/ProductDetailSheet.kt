/*
 * Lays out a single listing and every interaction on it. ProductDetailSheet wraps
 * ProductDetailContent in a fully expanded modal sheet, and ProductDetailScreen shows the same
 * content as a page through ProductDetailRoute. ProductDetailContent keeps its transient UI state
 * in remembered holders: zoom index, price form, comment menu, reply target, pending delete or
 * report, and share choices. After the main column it opens whichever dialog that state calls for.
 * Listing and comment changes leave only through the callbacks, and the two gesture classes update
 * a shared scale and offset for a zoomed photo.
 */
package com.lanvato.pro.ui.home

import android.graphics.BitmapFactory
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductComment
import com.lanvato.pro.ui.theme.KoloOrange
import com.lanvato.pro.viewmodels.buildCommentDisplayOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi

/**
 * A listing in a bottom sheet: its gallery (a tap zooms), price and status, the buyer's actions
 * (favourite, follow, contact, visit, report, share) or the owner's (sold, out of stock, renew,
 * price, edit), and its comments with replies, reactions, reports and the author's deletion.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailSheet(
    product: Product,
    sellerName: String,
    initialShowAllComments: Boolean,
    initialCollapsedAuthorIds: Set<String>,
    onSaveCommentDisplayPreference: (Boolean, Set<String>) -> Unit,
    comments: List<ProductComment>,
    onDismiss: () -> Unit,
    onToggleWishlist: () -> Unit,
    onToggleFollow: () -> Unit,
    onContactSeller: () -> Unit,
    onVisitSeller: () -> Unit,
    isSeller: Boolean,
    isWishlisted: Boolean,
    isFollowingSeller: Boolean,
    onMarkSold: () -> Unit,
    onMarkOutOfStock: () -> Unit,
    onRenewOffer: () -> Unit,
    isVisitorMode: Boolean,
    currentUserId: String?,
    onPostComment: (String, String?) -> Unit,
    onToggleCommentReaction: (String, Boolean) -> Unit,
    onReportComment: (String) -> Unit,
    onDeleteComment: (String) -> Unit,
    onReportProduct: () -> Unit,
    onVisitCommentAuthor: (String) -> Unit,
    onUpdatePrice: (Double, Double?) -> Unit,
    onEditListing: () -> Unit = {},
    isSellerInactive: Boolean = false
) {
    // skipPartiallyExpanded opens the sheet straight at full height. Dismissing it by swipe or by
    // tapping the scrim calls onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        ProductDetailContent(
            product, sellerName, initialShowAllComments, initialCollapsedAuthorIds, onSaveCommentDisplayPreference, comments,
            onToggleWishlist, onToggleFollow, onContactSeller, onVisitSeller, isSeller, isWishlisted, isFollowingSeller,
            onMarkSold, onMarkOutOfStock, onRenewOffer, isVisitorMode, currentUserId, onPostComment, onToggleCommentReaction,
            onReportComment, onDeleteComment, onReportProduct, onVisitCommentAuthor, onUpdatePrice, onEditListing, isSellerInactive
        )
    }
}

/**
 * The route Screen.ProductDetail: the same listing content as a page of its own, for its owner
 * [onEdit] opens the sell form and marking it sold hands on to [onSoldToDone] (true: a rating is due).
 */
@Composable
fun ProductDetailScreen(
    product: Product,
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    navController: NavHostController,
    onEdit: (Product) -> Unit,
    onSoldToDone: (Boolean) -> Unit
) {
    // Back pops the navigation stack, and the edit and sold hooks go to the route unchanged.
    ProductDetailRoute(product, sessionManager, onBack = { navController.popBackStack() }, onEdit = onEdit, onSoldToDone = onSoldToDone)
}

/**
 * The shared body of the sheet and the page. It is one scrolling column of gallery, facts,
 * actions, price form and comments, followed by dialogs drawn from its state. Its remembered
 * holders have no key, so they live as long as this call site and start from the first product
 * passed in.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun ProductDetailContent(
    product: Product,
    sellerName: String,
    initialShowAllComments: Boolean,
    initialCollapsedAuthorIds: Set<String>,
    onSaveCommentDisplayPreference: (Boolean, Set<String>) -> Unit,
    comments: List<ProductComment>,
    onToggleWishlist: () -> Unit,
    onToggleFollow: () -> Unit,
    onContactSeller: () -> Unit,
    onVisitSeller: () -> Unit,
    isSeller: Boolean,
    isWishlisted: Boolean,
    isFollowingSeller: Boolean,
    onMarkSold: () -> Unit,
    onMarkOutOfStock: () -> Unit,
    onRenewOffer: () -> Unit,
    isVisitorMode: Boolean,
    currentUserId: String?,
    onPostComment: (String, String?) -> Unit,
    onToggleCommentReaction: (String, Boolean) -> Unit,
    onReportComment: (String) -> Unit,
    onDeleteComment: (String) -> Unit,
    onReportProduct: () -> Unit,
    onVisitCommentAuthor: (String) -> Unit,
    onUpdatePrice: (Double, Double?) -> Unit,
    onEditListing: () -> Unit,
    isSellerInactive: Boolean
) {
    val context = LocalContext.current
    // Uses the shared LocalizationManager instance rather than a parameter.
    val text: (String) -> String = LocalizationManager.instance::localized
    val scope = rememberCoroutineScope()
    // -1 means no zoom dialog. Any index from 0 up opens the dialog at that photo.
    val zoomedImageIndex = remember { mutableStateOf(-1) }
    val showPriceEditDialog = remember { mutableStateOf(false) }
    // Prices are shown and prefilled as whole numbers because toInt drops the fraction, e.g.
    // 1500.75 prefills as "1500".
    val newPriceText = remember { mutableStateOf(product.price.toInt().toString()) }
    // With no original price, the old-price field starts from the current price.
    val originalPriceText = remember { mutableStateOf(product.originalPrice?.toInt()?.toString() ?: product.price.toInt().toString()) }
    val showReportProductConfirm = remember { mutableStateOf(false) }
    // Holds the comment whose menu is open, with its depth. Each menu compares its comment id with
    // this, so at most one menu is open at a time.
    val commentMenu = remember { mutableStateOf<Pair<ProductComment, Int>?>(null) }
    // Id of the top-level comment being answered. Null means the next post is a new top-level
    // comment.
    val replyParentId = remember { mutableStateOf<String?>(null) }
    val deleteCommentId = remember { mutableStateOf<String?>(null) }
    val reportCommentId = remember { mutableStateOf<String?>(null) }
    // Seeded once from the saved preference. The toggle below changes it and writes the new value
    // back.
    val showAllComments = remember { mutableStateOf(initialShowAllComments) }
    val commentDraft = remember { mutableStateOf("") }
    val shareUri = remember { mutableStateOf<Uri?>(null) }
    val selectedTheme = remember { mutableStateOf(shareThemes.first()) }
    val productBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val sellerBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isGenerating = remember { mutableStateOf(false) }
    val showShareDialog = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    // pageCount is a lambda read by the pager, so a snapshot with more or fewer photos changes the
    // page count without creating a new state.
    val gallery = rememberPagerState(pageCount = { product.imageUrls.size })

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        // With no photos there is no gallery box at all, and the title starts at the top.
        if (product.imageUrls.isNotEmpty()) {
            Box(Modifier.fillMaxWidth().height(280.dp)) {
                HorizontalPager(state = gallery, modifier = Modifier.fillMaxSize(), pageContent = galleryPage(product, zoomedImageIndex))
                // The translucent black backdrop keeps the page counter readable over any photo.
                Box(Modifier.align(Alignment.BottomEnd).padding(8.dp).background(Color.Black.copy(alpha = 0.5f))) {
                    galleryPageIndicator(gallery, product)()
                }
            }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(product.title, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The price is truncated to a whole number before the currency, e.g. 25000.9 in
                // XOF reads "25000 XOF".
                Text("${product.price.toInt()} ${product.currency}", color = KoloOrange, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // The old price shows only when it is higher than the current price. An equal or
                // lower value, or null, shows nothing.
                product.originalPrice?.takeIf { it > product.price }?.let { Text("  ${it.toInt()} ${product.currency}", color = Color.Gray) }
            }
            Text(
                text(productStatusKey(product.status)),
                fontSize = 12.sp,
                color = Color.Gray
            )
            if (product.description.isNotBlank()) Text(product.description)
            // Blank parts are dropped before joining, e.g. city "A", a blank commune and quartier
            // "C" give "A, C". If all three are blank, the line is empty.
            Text(listOf(product.city, product.commune, product.quartier).filter { it.isNotBlank() }.joinToString(", "), color = Color.Gray, fontSize = 13.sp)
            Text(sellerName, fontWeight = FontWeight.SemiBold, modifier = Modifier.combinedClickable(onClick = VisitProfileClick(onVisitSeller)))
            if (isSellerInactive) Text("Ce vendeur n'est plus actif.", color = Color.Red, fontSize = 12.sp)

            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Owners get the management actions and everyone else gets wishlist, follow,
                // contact, shop and report. Share and WhatsApp follow in both cases.
                if (isSeller) {
                    OutlinedButton(onClick = onMarkSold) { Text("Marquer vendu") }
                    OutlinedButton(onClick = onMarkOutOfStock) { Text("Rupture de stock") }
                    OutlinedButton(onClick = onRenewOffer) { Text("Renouveler l'offre") }
                    OutlinedButton(onClick = { showPriceEditDialog.value = true }) { Text(text("product.edit_price")) }
                    OutlinedButton(onClick = onEditListing) { Text("Modifier l'annonce") }
                } else {
                    OutlinedButton(onClick = onToggleWishlist) { Text(if (isWishlisted) "Retirer des souhaits" else "Ajouter aux souhaits") }
                    // An inactive seller can't be followed or contacted, but the shop and report
                    // buttons stay.
                    if (!isSellerInactive) {
                        Button(onClick = onToggleFollow) { FollowButtonLabel(isFollowingSeller).invoke(this) }
                        Button(onClick = onContactSeller) { Text(text("product.discuss")) }
                    }
                    OutlinedButton(onClick = onVisitSeller) { Text("Voir la boutique") }
                    OutlinedButton(onClick = { showReportProductConfirm.value = true }) { Text("Signaler") }
                }
                OutlinedButton(onClick = { showShareDialog.value = true }) { Text("Partager") }
                OutlinedButton(onClick = { shareProductOnWhatsApp(context, product) }) { Text("WhatsApp") }
            }

            if (showPriceEditDialog.value) {
                // The price form opens in the sheet itself, under the owner's actions.
                Text(text("product.edit_price"), fontWeight = FontWeight.Bold)
                OutlinedTextField(newPriceText.value, NewPriceTextChanged(newPriceText), label = { Text(text("product.new_price")) })
                OutlinedTextField(originalPriceText.value, OriginalPriceTextChanged(originalPriceText), label = { Text(text("product.old_price")) })
                Row {
                    // The save action receives both text holders, the visibility flag and
                    // onUpdatePrice, so the form's state and the price write meet there.
                    TextButton(onClick = ConfirmPriceEdit(onUpdatePrice, newPriceText, originalPriceText, showPriceEditDialog)) { Text(text("product.save")) }
                    TextButton(onClick = DismissPriceEditDialog(showPriceEditDialog)) { Text(text("common.cancel")) }
                }
            }
            // The count covers every comment, replies included, even when only three are shown.
            Text("Commentaires (${comments.size})", fontWeight = FontWeight.Bold)
            // Yields (comment, depth) pairs. Depth drives both the indent and whether a reply is
            // offered.
            val ordered = buildCommentDisplayOrder(comments)
            // When collapsed, the first three entries of the ordered list show whatever their
            // depth. A shorter list shows in full.
            val shown = if (showAllComments.value) ordered else ordered.take(3)
            shown.forEach { (comment, depth) ->
                Box {
                    // Each depth level indents 20 dp, e.g. depth 2 starts 40 dp in. A plain tap
                    // does nothing, and a long press opens this comment's menu.
                    Column(
                        Modifier.fillMaxWidth().padding(start = (depth * 20).dp)
                            .combinedClickable(onClick = {}, onLongClick = { commentMenu.value = comment to depth })
                    ) {
                        Text("${comment.authorNickname} : ${comment.text}", fontSize = 14.sp)
                        Text("👍 ${comment.likedBy.size}  👎 ${comment.dislikedBy.size}", fontSize = 11.sp, color = Color.Gray)
                    }
                    // Expanded only for the comment stored in commentMenu, matched by id.
                    // Dismissing clears it through CommentMenuDismiss.
                    DropdownMenu(expanded = commentMenu.value?.first?.id == comment.id, onDismissRequest = CommentMenuDismiss(commentMenu)) {
                        // Visitors can't reply, react or report, but they can still open the
                        // author's profile.
                        if (!isVisitorMode) {
                            // Reply is offered only on top-level comments, so this menu never
                            // starts a reply to a reply.
                            if (depth == 0) DropdownMenuItem(text = { Text(text("chat.reply")) }, onClick = CommentReplyAction(comment, replyParentId, commentMenu))
                            DropdownMenuItem(text = { Text("J'aime") }, onClick = CommentReactionAction(onToggleCommentReaction, comment, commentMenu))
                            DropdownMenuItem(text = { Text("Je n'aime pas") }, onClick = { onToggleCommentReaction(comment.id, false); commentMenu.value = null })
                        }
                        DropdownMenuItem(text = { Text("Voir le profil") }, onClick = CommentVisitAuthorAction(onVisitCommentAuthor, comment, commentMenu))
                        // The author of a comment gets delete instead of report. Other signed-in
                        // users get report.
                        if (comment.authorId == currentUserId) {
                            DropdownMenuItem(text = { Text(text("search.delete")) }, onClick = CommentDeleteAction(comment, deleteCommentId, commentMenu))
                        } else if (!isVisitorMode) {
                            DropdownMenuItem(text = { Text("Signaler") }, onClick = { reportCommentId.value = comment.id; commentMenu.value = null })
                        }
                    }
                }
            }
            // The toggle appears only with more than three comments. Each toggle saves the new
            // choice together with the collapsed author set received at open, unchanged.
            if (ordered.size > 3) {
                TextButton(onClick = {
                    showAllComments.value = !showAllComments.value
                    onSaveCommentDisplayPreference(showAllComments.value, initialCollapsedAuthorIds)
                }) { Text(if (showAllComments.value) "Voir moins" else "Voir tous les commentaires") }
            }
            // The reply banner and the comment field are hidden from visitors.
            if (!isVisitorMode) {
                replyParentId.value?.let { parent ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // If the parent comment has left the list, the name falls back to an empty
                        // string.
                        Text("Réponse à ${comments.firstOrNull { it.id == parent }?.authorNickname.orEmpty()}", Modifier.weight(1f), fontSize = 12.sp)
                        TextButton(onClick = { replyParentId.value = null }) { Text(text("common.cancel")) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(commentDraft.value, { commentDraft.value = it }, Modifier.weight(1f), placeholder = { Text("Ajouter un commentaire…") })
                    // A blank draft posts nothing. After a post, the draft and the reply target
                    // are both cleared, so the next comment is top-level.
                    TextButton(onClick = {
                        if (commentDraft.value.isNotBlank()) {
                            onPostComment(commentDraft.value, replyParentId.value)
                            commentDraft.value = ""
                            replyParentId.value = null
                        }
                    }) { Text("Publier") }
                }
            }
        }
    }

    if (zoomedImageIndex.value >= 0) {
        // usePlatformDefaultWidth = false lets the black zoom view fill the whole screen.
        Dialog(onDismissRequest = { zoomedImageIndex.value = -1 }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Starts at the tapped photo. initialPage is read only when this state is first
            // created.
            val zoomPager = rememberPagerState(initialPage = zoomedImageIndex.value, pageCount = { product.imageUrls.size })
            // Built again only when the listing id changes.
            val page = remember(product.id) { ProductDetailSheetPagerPage(product) }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                HorizontalPager(state = zoomPager, modifier = Modifier.fillMaxSize()) { index -> page.invoke(this, index) }
                TextButton(onClick = { zoomedImageIndex.value = -1 }, modifier = Modifier.align(Alignment.TopEnd)) { Text(text("common.close"), color = Color.White) }
            }
        }
    }
    if (showReportProductConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissReportProductConfirm(showReportProductConfirm),
            title = { Text("Signaler cet article ?") },
            confirmButton = { TextButton(onClick = ConfirmReportProduct(onReportProduct, showReportProductConfirm)) { Text("Signaler") } },
            dismissButton = { TextButton(onClick = DismissReportProductConfirm(showReportProductConfirm)) { Text(text("common.cancel")) } }
        )
    }
    if (showShareDialog.value) {
        // Choosing a look, then sharing or saving the listing's generated image.
        AlertDialog(
            onDismissRequest = { showShareDialog.value = false },
            title = { Text("Partager l'article") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        shareThemes.forEach { theme ->
                            // Another look drops the image made in the previous one.
                            val select = { ThemeSelectAction(theme, selectedTheme)(); shareUri.value = null; preview.value = null }
                            FilterChip(selectedTheme.value.id == theme.id, select, label = { Text(theme.name) })
                        }
                    }
                    preview.value?.let { Image(it.asImageBitmap(), contentDescription = "Aperçu", modifier = Modifier.size(160.dp)) }
                    if (isGenerating.value) CircularProgressIndicator()
                    // Disabled while a generation runs, so this button can't start a second job on
                    // top of one in progress.
                    Button(onClick = {
                        isGenerating.value = true
                        scope.launch(Dispatchers.IO) {
                            loadShareBitmaps(product, null, productBitmap, sellerBitmap)
                            generateAndStoreShareImage(context, selectedTheme, product, sellerName, null, productBitmap, sellerBitmap, shareUri, isGenerating)
                            // The preview is decoded from the stored file's uri, so a null uri or
                            // a stream that can't be opened leaves no preview.
                            preview.value = shareUri.value?.let { uri -> context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }
                        }
                    }, enabled = !isGenerating.value) { Text("Générer l'image") }
                }
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Save and share both stay disabled until a generated image has a uri.
                    TextButton(onClick = SaveImageAction(shareUri, context), enabled = shareUri.value != null) { Text(text("product.save")) }
                    TextButton(onClick = ShareImageAction(shareUri, context), enabled = shareUri.value != null) { Text("Partager") }
                }
            },
            dismissButton = { TextButton(onClick = { showShareDialog.value = false }) { Text(text("common.close")) } }
        )
    }
    // A non-null id opens the delete confirmation for that comment. Confirm and dismiss both
    // receive the same holder.
    deleteCommentId.value?.let {
        AlertDialog(
            onDismissRequest = DeleteCommentDismiss(deleteCommentId),
            title = { Text(text("product.delete_comment")) },
            text = { Text(text("product.delete_comment_desc")) },
            confirmButton = { TextButton(onClick = DeleteCommentConfirm(onDeleteComment, deleteCommentId)) { Text(text("search.delete")) } },
            dismissButton = { TextButton(onClick = DeleteCommentDismiss(deleteCommentId)) { Text(text("common.cancel")) } }
        )
    }
    // A non-null id opens the report confirmation for that comment. Confirm and dismiss both
    // receive the same holder.
    reportCommentId.value?.let {
        AlertDialog(
            onDismissRequest = ReportCommentDismiss(reportCommentId),
            title = { Text(text("product.report_comment")) },
            confirmButton = { TextButton(onClick = ReportCommentConfirm(onReportComment, reportCommentId)) { Text("Signaler") } },
            dismissButton = { TextButton(onClick = ReportCommentDismiss(reportCommentId)) { Text(text("common.cancel")) } }
        )
    }
}

/** Pinch to zoom a gallery photo (1× to 5×); back at 1× it is centred again. */
internal class ProductDetailSheetPagerZoomGesture(
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Each pinch multiplies the current scale and clamps the result. For example, 2.0 × 3.0 =
        // 6.0 becomes 5, and 1.2 × 0.5 = 0.6 becomes 1, which also zeroes the offsets. Pan and
        // rotation values from the gesture are ignored.
        scope.detectTransformGestures { _, _, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
            // An exact comparison is enough here because coerceIn returns exactly 1f for any
            // product below it.
            if (scale.value == 1f) {
                offsetX.value = 0f
                offsetY.value = 0f
            }
        }
    }
}

/** Drag a zoomed gallery photo around. */
internal class ProductDetailSheetPagerPanGesture(
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // At 1× the drag is left unconsumed and the offsets stay put. Once zoomed, each drag delta
        // is added to the offsets and the change is consumed.
        scope.detectDragGestures { change, drag ->
            if (scale.value > 1f) {
                change.consume()
                offsetX.value += drag.x
                offsetY.value += drag.y
            }
        }
    }
}
