/*
 * Hosts one listing's detail for the home screen. It keeps a live copy of the listing, starts the
 * view model's seller, comment and view-count work for it, and gives ProductDetailSheet or
 * ProductDetailContent a set of ready-made callbacks. The product state is replaced by each
 * snapshot of the listing's document that parses as a product. That state's id keys the remembered
 * seller uid, the effects and the comment preference. Actions that need an account go through
 * signedIn, which shows visitors a toast instead, and ProductDetailRoute embeds the host as a page
 * and opens a tapped seller's profile in a sheet over it.
 */
package com.lanvato.pro.ui.home

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.models.toProductOrNull
import com.lanvato.pro.viewmodels.HomeViewModel

/**
 * A listing's detail wired to the home view model, as a sheet ([asSheet]) or as a page: its
 * comments, the seller's follow state, and every action; visitors are asked to sign in instead.
 */
@Composable
internal fun ProductDetailHost(
    tapped: Product,
    sessionManager: SessionManager,
    asSheet: Boolean,
    onClose: () -> Unit,
    onMessageSeller: (String) -> Unit,
    onOpenSeller: (SellerPublicProfile) -> Unit,
    onEditListing: (Product) -> Unit,
    onSold: () -> Unit = {}
) {
    // viewModel() without a key returns the HomeViewModel of the nearest ViewModelStoreOwner, so
    // the flows collected below and every action in this host use that one instance.
    val viewModel: HomeViewModel = viewModel()
    val context = LocalContext.current
    val comments by viewModel.comments.collectAsState()
    val wishlistIds by viewModel.wishlistIds.collectAsState()
    val followingIds by viewModel.followingIds.collectAsState()
    val isVisitor by sessionManager.isVisitorMode.collectAsState()
    val user by sessionManager.user.collectAsState()
    // The listing as it is now: each action's write shows at once.
    var product by remember(tapped.id) { mutableStateOf(tapped) }
    // Resets to null whenever the listing id changes, so the previous listing's seller uid never
    // marks this one as owned or followed while the new uid resolves.
    var sellerUid by remember(product.id) { mutableStateOf<String?>(null) }
    // Runs once per listing id: it resolves the seller's uid into sellerUid through a callback,
    // starts the comment stream and counts one view. Recomposition alone never counts another
    // view.
    LaunchedEffect(product.id) {
        viewModel.resolveSellerUid(product.sellerId) { sellerUid = it }
        viewModel.observeComments(product.id)
        viewModel.incrementProductViews(product.id)
    }
    // Listens to the listing's document while this id is shown. An error or a document that
    // doesn't parse leaves the current product as it is. Leaving or switching ids removes the
    // listener and stops the comment stream, which pairs with observeComments above.
    DisposableEffect(product.id) {
        val current = viewModel.db.collection("products").document(product.id)
            .addSnapshotListener { doc, _ -> doc?.toProductOrNull()?.let { product = it } }
        onDispose { current.remove(); viewModel.stopObservingComments() }
    }
    // An action's error shows over the listing, which covers Home's snackbar.
    val actionError by viewModel.actionError.collectAsState()
    // Keyed on the error value, so the effect runs once per distinct value and a null value shows
    // nothing. The error is cleared through the view model right after the toast.
    LaunchedEffect(actionError) {
        actionError?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.clearActionError() }
    }
    // Read once per listing id. Later choices are written through savePreference but are not read
    // back here, because the content's own state carries them.
    val preference = remember(product.id) { viewModel.commentDisplayPreference(product.id) }
    val me = user?.uid
    // Stays false until sellerUid has resolved, even if the seller is already followed.
    val isFollowing = sellerUid != null && sellerUid in followingIds
    // Runs the action only outside visitor mode. A visitor gets a short toast and nothing else
    // happens.
    fun signedIn(action: () -> Unit) =
        if (isVisitor) Toast.makeText(context, "Connectez-vous.", Toast.LENGTH_SHORT).show() else action()

    val sellerName = viewModel.sellerDisplayName(product.sellerId)
    val savePreference: (Boolean, Set<String>) -> Unit = { all, collapsed -> viewModel.saveCommentDisplayPreference(product.id, all, collapsed) }
    val toggleWishlist = { signedIn { viewModel.toggleWishlist(product) } }
    val toggleFollow = { signedIn { viewModel.followOrUnfollowSeller(product.sellerId, isFollowing) } }
    // The chat opens only from startDiscussion's callback. If the seller uid hasn't resolved by
    // then, the raw sellerId is passed on instead.
    val contact = { signedIn { viewModel.startDiscussion(product) { onMessageSeller(sellerUid ?: product.sellerId) } } }
    // Not wrapped in signedIn, so visitors may open a seller's profile too. A null profile opens
    // nothing.
    val visitSeller = { viewModel.loadSellerProfile(product.sellerId) { it?.let(onOpenSeller) } }
    // Needs both a signed-in uid and a resolved seller uid, so the owner's actions stay hidden
    // while either one is missing.
    val isSeller = me != null && me == sellerUid
    // The sold call is made first, and onSold runs as soon as that call returns.
    val markSold = { viewModel.markProductAsSold(product.id); onSold() }
    val markOutOfStock = { viewModel.markProductOutOfStock(product.id) }
    val renew = { viewModel.renewProductOffer(product.id) }
    val postComment: (String, String?) -> Unit = { text, parentId -> signedIn { viewModel.postComment(product.id, text, parentId) } }
    val react: (String, Boolean) -> Unit = { id, positive -> signedIn { viewModel.toggleCommentReaction(product.id, id, positive) } }
    val reportComment: (String) -> Unit = { id -> signedIn { viewModel.reportComment(product.id, id, "Contenu inapproprié") } }
    // Not wrapped in signedIn. The content offers deletion only on comments whose author id
    // matches the current user id.
    val deleteComment: (String) -> Unit = { id -> viewModel.deleteComment(product.id, id) }
    val reportProduct = {
        signedIn {
            viewModel.reportProduct(product)
            Toast.makeText(context, "Signalement envoyé.", Toast.LENGTH_SHORT).show()
        }
    }
    val visitAuthor: (String) -> Unit = { author -> viewModel.loadSellerProfile(author) { it?.let(onOpenSeller) } }
    // Reads the listing's currency when the save happens, so it uses the value from the latest
    // snapshot.
    val updatePrice: (Double, Double?) -> Unit = { price, old -> viewModel.updateProductPrice(product.id, price, old, product.currency) }
    val edit = { onEditListing(product) }
    // Both branches pass the same callbacks in the same order. The page adds its own back button
    // and passes false for isSellerInactive, which is also the sheet's default.
    if (asSheet) {
        ProductDetailSheet(
            product, sellerName, preference.showAllComments, preference.collapsedAuthorIds, savePreference, comments,
            onClose, toggleWishlist, toggleFollow, contact, visitSeller, isSeller, product.id in wishlistIds, isFollowing,
            markSold, markOutOfStock, renew, isVisitor, me, postComment, react, reportComment, deleteComment, reportProduct,
            visitAuthor, updatePrice, edit
        )
    } else {
        Column(Modifier.fillMaxSize()) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
            ProductDetailContent(
                product, sellerName, preference.showAllComments, preference.collapsedAuthorIds, savePreference, comments,
                toggleWishlist, toggleFollow, contact, visitSeller, isSeller, product.id in wishlistIds, isFollowing,
                markSold, markOutOfStock, renew, isVisitor, me, postComment, react, reportComment, deleteComment, reportProduct,
                visitAuthor, updatePrice, edit, false
            )
        }
    }
}

/** The product page of the route, with back; the seller's profile opens in its sheet. */
@Composable
internal fun ProductDetailRoute(
    product: Product,
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onEdit: (Product) -> Unit,
    onSoldToDone: (Boolean) -> Unit
) {
    // Holds the profile opened from this page. Null hides the sheet, and closing the sheet sets it
    // back to null.
    var seller by remember { mutableStateOf<SellerPublicProfile?>(null) }
    ProductDetailHost(
        product, sessionManager, asSheet = false, onClose = onBack, onMessageSeller = {}, onOpenSeller = { seller = it },
        onEditListing = onEdit, onSold = { onSoldToDone(true) }
    )
    seller?.let { SellerPublicProfileSheet(it, false, null, emptySet(), sessionManager, { seller = null }, {}, {}, {}, {}, false) }
}
