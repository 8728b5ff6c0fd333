/*
 * Shows a seller's public profile in a modal bottom sheet, built from local Compose state and two
 * reads of the seller's document in Firestore's profiles collection. A live snapshot listener
 * keeps the follower count current, and a one-time get fills phone, country and address. The
 * showcase catalogue is either given by the caller or fetched once, then split by
 * showInMarketplace into online and catalogue lists that are passed to SellerPublicProfileContent.
 * A rating dialog folds chosen stars into a displayed average. A share dialog draws a square card
 * on a Canvas, writes it to the cache as a PNG and exposes it through a FileProvider Uri. The
 * smaller composables render the stats, tab bar, product list, reviews and infos sections.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.data.SellerCatalogItem
import com.lanvato.pro.data.fetchSellerVitrineCatalog
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.ui.theme.KoloOrange
import com.lanvato.pro.viewmodels.toSellerPublicProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

/**
 * A seller's public profile in a sheet: header, stats with follow and discuss, then the online
 * listings, the showcase catalogue, the reviews and the infos (editable by the owner). When
 * [catalogItems] is null the seller's showcase is loaded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SellerPublicProfileSheet(
    seller: SellerPublicProfile,
    isFollowing: Boolean,
    catalogItems: List<SellerCatalogItem>?,
    wishlistIds: Set<String>,
    sessionManager: SessionManager,
    onDismiss: () -> Unit,
    onFollow: () -> Unit,
    onDiscuss: () -> Unit,
    onOpenProduct: (Product) -> Unit,
    onToggleWishlist: (Product) -> Unit,
    isVisitorMode: Boolean
) {
    val context = LocalContext.current
    // A single Firestore instance, remembered for the sheet, serves the listener, the fetches and
    // the content.
    val db = remember { FirebaseFirestore.getInstance() }
    val user by sessionManager.user.collectAsState()
    // isOwner is true when the signed-in uid equals the seller id; with no user the uid is null
    // and never matches a seller id.
    val isOwner = user?.uid == seller.id
    val showShareSheet = remember { mutableStateOf(false) }
    val showMoreMenu = remember { mutableStateOf(false) }
    // currentRating holds the stars chosen in the dialog; 0 means none and keeps Envoyer disabled.
    // The average and count start at 0 and last only as long as this composition.
    val currentRating = remember { mutableStateOf(0) }
    val showRatingDialog = remember { mutableStateOf(false) }
    val mockAverageRating = remember { mutableStateOf(0f) }
    val mockTotalReviews = remember { mutableStateOf(0) }
    val selectedTabIndex = remember { mutableStateOf(0) }
    // Both values are remembered without a key, so they come from the first catalogItems seen. The
    // spinner shows only when no list was given, and items starts as that list or empty.
    val loadingVitrine = remember { mutableStateOf(catalogItems == null) }
    val items = remember { mutableStateOf(catalogItems.orEmpty()) }
    // Editable infos start from the seller's full name. Phone, country and address stay empty
    // until the profile read below fills them.
    val detailedFullName = remember { mutableStateOf(seller.fullName) }
    val detailedPhone = remember { mutableStateOf("") }
    val detailedCountry = remember { mutableStateOf("") }
    val detailedAddress = remember { mutableStateOf("") }
    val isLoadingDetails = remember { mutableStateOf(false) }
    // The stats line's follower count follows the seller's stored followers while the sheet is open.
    val followersCount = remember(seller.id) { mutableStateOf(seller.followersCount) }
    // The listener is keyed on seller.id. A new seller disposes the old registration before a new
    // one is added, and closing the sheet removes it, so no later snapshot writes into this state.
    // A missing document leaves the count unchanged, and listener errors are ignored.
    DisposableEffect(seller.id) {
        val registration = db.collection("profiles").document(seller.id).addSnapshotListener { doc, _ ->
            doc?.takeIf { it.exists() }?.let { followersCount.value = it.toSellerPublicProfile().followersCount }
        }
        onDispose { registration.remove() }
    }
    // Runs once per seller id. loadingVitrine is cleared only after items has been assigned, so
    // the spinner never gives way to an empty list that is still loading.
    LaunchedEffect(seller.id) {
        if (catalogItems == null) {
            items.value = db.fetchSellerVitrineCatalog(seller.id)
            loadingVitrine.value = false
        }
        // The get is not awaited. Its success listener writes the three fields whenever the read
        // completes, absent fields become empty strings, and a failed read leaves them as they
        // were.
        db.collection("profiles").document(seller.id).get().addOnSuccessListener { doc ->
            detailedPhone.value = doc.getString("phone").orEmpty()
            detailedCountry.value = doc.getString("country").orEmpty()
            detailedAddress.value = doc.getString("address").orEmpty()
        }
    }
    // Items are split by showInMarketplace, true to the online tab and false to the catalogue, so
    // each item appears in exactly one of them. The seller passed down is a copy carrying the live
    // follower count. In visitor mode, follow and discuss only show the sign-in toast.
    val content = SellerPublicProfileContent(
        onlineArticles = items.value.filter { it.product.showInMarketplace },
        catalogItems = items.value.filterNot { it.product.showInMarketplace },
        seller = seller.copy(followersCount = followersCount.value), onDismiss = onDismiss, isOwner = isOwner, showShareSheet = showShareSheet, showMoreMenu = showMoreMenu,
        currentRating = currentRating, showRatingDialog = showRatingDialog, db = db, context = context,
        mockAverageRating = mockAverageRating, mockTotalReviews = mockTotalReviews,
        isFollowing = isFollowing, onFollow = if (isVisitorMode) ({ toastSignIn(context) }) else onFollow,
        onDiscuss = if (isVisitorMode) ({ toastSignIn(context) }) else onDiscuss,
        selectedTabIndex = selectedTabIndex, tabs = listOf("En ligne", "Catalogue", "Avis", "Infos"),
        loadingVitrine = loadingVitrine, wishlistIds = wishlistIds, onVitrineProductClick = onOpenProduct,
        onWishlistToggle = onToggleWishlist, detailedFullName = detailedFullName, detailedPhone = detailedPhone,
        detailedCountry = detailedCountry, detailedAddress = detailedAddress, isLoadingDetails = isLoadingDetails
    )
    // skipPartiallyExpanded opens the sheet fully. The LazyColumn is capped at 2000.dp so that it
    // has a bounded height inside the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 2000.dp)) { content(this) }
    }
    // Tapping a star sets the rating to that star, and stars up to it are tinted KoloOrange. On
    // send, the average updates as (average × count + stars) / (count + 1). For example, an
    // average of 4.0 over 2 reviews plus a 5 gives (8 + 5) / 3 ≈ 4.33 with a count of 3.
    // currentRating is not reset, so reopening the dialog shows the last choice.
    if (showRatingDialog.value) {
        AlertDialog(
            onDismissRequest = { showRatingDialog.value = false },
            title = { Text("Noter ${seller.nickname}") },
            text = {
                Row {
                    (1..5).forEach { star ->
                        IconButton(onClick = { currentRating.value = star }) {
                            Icon(Icons.Filled.Star, contentDescription = "$star", tint = if (star <= currentRating.value) KoloOrange else Color.LightGray)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showRatingDialog.value = false
                    // The stars given are folded into the shown average; nothing is stored.
                    val count = mockTotalReviews.value
                    mockAverageRating.value = (mockAverageRating.value * count + currentRating.value) / (count + 1)
                    mockTotalReviews.value = count + 1
                    Toast.makeText(context, "Merci pour votre note.", Toast.LENGTH_SHORT).show()
                }, enabled = currentRating.value > 0) { Text("Envoyer") }
            }
        )
    }
    // The share dialog stays composed while the flag is true; its Fermer button and outside
    // dismissal both clear the flag.
    if (showShareSheet.value) ProfileShareDialog(seller, showShareSheet)
}

/**
 * Replaces follow and discuss in visitor mode, as wired in the content above.
 */
private fun toastSignIn(context: Context) = Toast.makeText(context, "Connectez-vous.", Toast.LENGTH_SHORT).show()

/** Choosing a look, then sharing or saving the profile's generated image. */
@Composable
private fun ProfileShareDialog(seller: SellerPublicProfile, showShareSheet: MutableState<Boolean>) {
    val context = LocalContext.current
    // The scope is tied to this dialog's composition: generation launched on Dispatchers.IO keeps
    // running across recompositions and is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The first theme is selected at the start; the grid content writes a new choice into this
    // state.
    val selectedTheme = remember { mutableStateOf(profileShareThemes.first()) }
    val sellerProfileBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val coverProfileBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Another theme starts with no image, so the previous theme's image is neither shown nor sent.
    val previewBitmap = remember(selectedTheme.value.id) { mutableStateOf<Bitmap?>(null) }
    // Keyed on the theme like the preview, so Enregistrer and Partager turn disabled after a theme
    // change until a new image is generated.
    val generatedImageUri = remember(selectedTheme.value.id) { mutableStateOf<Uri?>(null) }
    val isGenerating = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { showShareSheet.value = false },
        title = { Text("Partager le profil") },
        text = {
            Column {
                // Themes sit in three fixed columns inside a 120.dp high grid; themes that do not
                // fit scroll within it.
                LazyVerticalGrid(GridCells.Fixed(3), Modifier.height(120.dp)) { ShareProfileThemeGridContent(selectedTheme)(this) }
                previewBitmap.value?.let { Image(it.asImageBitmap(), contentDescription = "Aperçu", modifier = Modifier.size(160.dp)) }
                if (isGenerating.value) CircularProgressIndicator()
                // Loading and generating run in this order in one IO coroutine, so the card is
                // drawn with whatever loadProfileBitmaps stored in the two bitmap states. The
                // state holders are written from that background dispatcher.
                Button(onClick = {
                    isGenerating.value = true
                    scope.launch(Dispatchers.IO) {
                        loadProfileBitmaps(seller, sellerProfileBitmap, coverProfileBitmap)
                        generateShareImages(context, seller, selectedTheme, sellerProfileBitmap, coverProfileBitmap, previewBitmap, generatedImageUri, isGenerating)
                    }
                }) { Text("Générer l'image") }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both actions read generatedImageUri and are enabled only once it holds a Uri.
                TextButton(onClick = SaveImageAction(generatedImageUri, context), enabled = generatedImageUri.value != null) { Text("Enregistrer") }
                TextButton(onClick = ShareImageAction(generatedImageUri, context), enabled = generatedImageUri.value != null) { Text("Partager") }
            }
        },
        dismissButton = { TextButton(onClick = { showShareSheet.value = false }) { Text("Fermer") } }
    )
}

/**
 * A getter, so each read goes to ProfileShareTheme.all instead of a list held in this property.
 */
val profileShareThemes: List<ProfileShareTheme> get() = ProfileShareTheme.all

/**
 * A function object used as a click handler; invoking it writes its theme into the shared
 * selection state.
 */
internal class ShareProfileThemeSelectAction(
    private val theme: ProfileShareTheme,
    private val selectedTheme: MutableState<ProfileShareTheme>
) : () -> Unit {
    override fun invoke() {
        selectedTheme.value = theme
    }
}

/** Draws a profile's share card (cover, photo, name, public id) in the chosen look. */
fun generateProfileShareImage(
    context: Context,
    seller: SellerPublicProfile,
    selectedThemeId: Int,
    sellerProfileBitmap: Bitmap?,
    coverProfileBitmap: Bitmap?,
    forPreview: Boolean
): Bitmap {
    // An unknown id falls back to the first theme; an empty theme list would make first() throw.
    val theme = profileShareThemes.firstOrNull { it.id == selectedThemeId } ?: profileShareThemes.first()
    // The preview is 540 px square and the saved card 1080 px. Every coordinate below is a
    // fraction of size, so both have the same layout.
    val size = if (forPreview) 540 else 1080
    val image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(image)
    canvas.drawColor(theme.secondaryColor.toArgb())
    // A null source rect scales the whole cover into the top half; at 1080 that is Rect(0, 0,
    // 1080, 540).
    coverProfileBitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, size, size / 2), null) }
    // At 1080 the photo box spans left 54, top 432, right 378 and bottom 756, a 324 px square that
    // overlaps the cover's lower edge by 108 px. The photo is stretched to fit, not cropped.
    sellerProfileBitmap?.let { canvas.drawBitmap(it, null, Rect(size / 20, size * 2 / 5, size * 7 / 20, size * 7 / 10), null) }
    // The name is drawn at 1080/14 ≈ 77 px, bold through fake bold, in the theme's primary color
    // over the secondary background.
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = theme.primaryColor.toArgb(); textSize = size / 14f; isFakeBoldText = true }
    // The name is cut to 24 characters and drawn with its baseline at 82% of the height, about 886
    // px at 1080.
    canvas.drawText(seller.nickname.take(24), size / 20f, size * 0.82f, text)
    // The same Paint is reused at a smaller size, 1080/22 ≈ 49 px, for the id line at 90% of the
    // height, drawn only when publicId is not blank.
    text.textSize = size / 22f
    if (seller.publicId.isNotBlank()) canvas.drawText("@${seller.publicId} · LanvaTo", size / 20f, size * 0.9f, text)
    return image
}

/** Writes the full-size profile share card under the cache's shares/ folder; its content Uri. */
fun generateAndSaveProfileShareImage(
    context: Context,
    seller: SellerPublicProfile,
    selectedThemeId: Int,
    sellerProfileBitmap: Bitmap?,
    coverProfileBitmap: Bitmap?
): Uri? = runCatching {
    // Always the 1080 px version. Any failure in this block, whether drawing, creating the folder,
    // writing or the FileProvider lookup, is caught and turned into a null result.
    val image = generateProfileShareImage(context, seller, selectedThemeId, sellerProfileBitmap, coverProfileBitmap, forPreview = false)
    // One file per seller id, so regenerating overwrites the previous card; mkdirs returns false
    // without failing when the folder already exists.
    val file = File(File(context.cacheDir, "shares").apply { mkdirs() }, "profile-${seller.id}.png")
    // PNG is lossless, so the quality value of 100 has no effect; use closes the stream even if
    // compress throws.
    file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must match a provider declared as <packageName>.fileprovider whose paths
    // include the cache's shares folder; otherwise getUriForFile throws and the function returns
    // null.
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}.getOrNull()

@Composable
internal fun Stats(
    seller: SellerPublicProfile,
    mockAverageRating: MutableState<Float>,
    mockTotalReviews: MutableState<Int>,
    isOwner: Boolean,
    isFollowing: Boolean,
    onFollow: () -> Unit,
    onDiscuss: () -> Unit,
    showShareSheet: MutableState<Boolean>,
    onlineArticles: List<SellerCatalogItem>
) {
    // The article count covers only online listings. The rating is formatted with Locale.ROOT so
    // the decimal separator is a dot: 4.333 shows as 4.3.
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 28.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(seller.nickname, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        if (seller.publicId.isNotBlank()) Text("@${seller.publicId}", color = Color.Gray)
        if (seller.isCertified) Text("Boutique certifiée", color = KoloOrange, fontSize = 12.sp)
        Text(seller.presenceLabel, fontSize = 12.sp, color = Color.Gray)
        Text(
            "${onlineArticles.size} articles · ${seller.followersCount} abonnés · ${seller.totalSales} ventes · " +
                "★ ${String.format(Locale.ROOT, "%.1f", mockAverageRating.value)} (${mockTotalReviews.value})",
            fontSize = 13.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Owners see only the share button. Other users see follow and discuss, which the
            // sheet has already replaced with a toast in visitor mode.
            if (isOwner) {
                OutlinedButton(onClick = OpenShareSheetAction(showShareSheet)) { Text("Partager mon profil") }
            } else {
                // The label content comes from FollowButtonLabel for the current isFollowing value
                // and is invoked in the button's RowScope.
                Button(onClick = onFollow) { FollowButtonLabel(isFollowing).invoke(this) }
                OutlinedButton(onClick = onDiscuss) { Text("Discuter") }
            }
        }
    }
}

@Composable
internal fun TabBar(selectedTabIndex: MutableState<Int>, tabs: List<String>) {
    // Selection is stored as an index into tabs; SectionTitle reads the same state to decide
    // whether to show the count.
    TabRow(selectedTabIndex = selectedTabIndex.value) {
        tabs.forEachIndexed { index, title ->
            Tab(selected = selectedTabIndex.value == index, onClick = SelectTabAction(index, selectedTabIndex), text = { Text(title) })
        }
    }
}

@Composable
internal fun SectionTitle(title: String, onlineArticles: List<SellerCatalogItem>, selectedTabIndex: MutableState<Int>) {
    // Only tab index 0 appends the online count, so a title with 3 online items reads 'title (3)'.
    Text(if (selectedTabIndex.value == 0) "$title (${onlineArticles.size})" else title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp))
}

@Composable
internal fun LoadingPlaceholder() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
internal fun EmptyPlaceholder() {
    Text("Aucun article pour le moment.", color = Color.Gray, modifier = Modifier.padding(24.dp))
}

@Composable
internal fun ProductList(
    items: List<SellerCatalogItem>,
    seller: SellerPublicProfile,
    wishlistIds: Set<String>,
    onVitrineProductClick: (Product) -> Unit,
    onWishlistToggle: (Product) -> Unit
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            val product = item.product
            // The whole row opens the product; the heart button inside it handles its own taps.
            Row(Modifier.fillMaxWidth().clickable(onClick = ProductClickAction(onVitrineProductClick, product)), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(product.title, fontWeight = FontWeight.SemiBold)
                    // The price is truncated by toInt, so 12.99 shows as 12. Stock is shown only
                    // when it is non-null, followed by the on-order and sold markers in that
                    // order. For example: '12 USD · stock 3 · sur commande'.
                    Text(
                        "${product.price.toInt()} ${product.currency}" +
                            (item.stockRemaining?.let { " · stock $it" } ?: "") +
                            (if (item.availableOnOrder) " · sur commande" else "") +
                            (if (item.status == "sold") " · vendu" else ""),
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
                IconButton(onClick = WishlistToggleAction(onWishlistToggle, product)) {
                    // Favourite state comes from the caller's wishlistIds; the toggle only reports
                    // the product, so the icon changes only when the caller passes an updated set.
                    val favorite = product.id in wishlistIds
                    Icon(if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = if (favorite) "Retirer des favoris" else "Ajouter aux favoris")
                }
            }
        }
    }
}

@Composable
internal fun Reviews(mockAverageRating: MutableState<Float>, mockTotalReviews: MutableState<Int>, showRatingDialog: MutableState<Boolean>) {
    Column(Modifier.padding(16.dp)) {
        // Shows the same locally held average and count as the stats line; the button only opens
        // the rating dialog owned by the sheet.
        Text("★ ${String.format(Locale.ROOT, "%.1f", mockAverageRating.value)} · ${mockTotalReviews.value} avis", fontWeight = FontWeight.SemiBold)
        TextButton(onClick = { showRatingDialog.value = true }) { Text("Noter ce vendeur") }
    }
}

@Composable
internal fun SellerInfosTabSection(
    isOwner: Boolean,
    seller: SellerPublicProfile,
    fullName: String,
    phone: String,
    country: String,
    address: String,
    isLoading: Boolean,
    onFullNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onCountryChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onSave: () -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Owners get fields driven by the caller's values and callbacks, with saving disabled
        // while isLoading. Others see the full name, falling back to the seller's when the given
        // one is blank, and the country only if it is set. Phone and address are never shown to
        // non-owners.
        if (isOwner) {
            OutlinedTextField(fullName, onFullNameChange, label = { Text("Nom complet") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone, onPhoneChange, label = { Text("Téléphone") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(country, onCountryChange, label = { Text("Pays") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(address, onAddressChange, label = { Text("Adresse") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = onSave, enabled = !isLoading) { Text(if (isLoading) "Enregistrement…" else "Enregistrer") }
        } else {
            Text(fullName.ifBlank { seller.fullName }, fontWeight = FontWeight.SemiBold)
            if (country.isNotBlank()) Text(country)
            Text("Membre LanvaTo", color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/**
 * The header icons are tinted white.
 */
@Composable
internal fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)

@Composable
internal fun ShareIcon() = Icon(Icons.Filled.Share, contentDescription = "Partager", tint = Color.White)

@Composable
internal fun MoreIcon() = Icon(Icons.Filled.MoreVert, contentDescription = "Plus", tint = Color.White)
