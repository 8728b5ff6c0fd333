/*
 * Builds the sell form as one scrolling column in which every field reads and writes state held by
 * SellViewModel, so input survives recomposition and the view model decides what gets published.
 * Photos come from the system picker for multiple contents. They are decoded to bitmaps and
 * appended to the view model's selected images, which are shown after the listing's stored image
 * URLs. A launched effect keyed on the prefilled product's id and the published flag decides
 * whether to edit a given listing or to detect the city for a fresh form. Publishing calls
 * publishProduct with the signed-in user's uid. Three dialogs then report an error, offer a retry
 * after a failed upload, or confirm success and call onBack.
 */
package com.lanvato.pro.ui.home

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.DeliveryMode
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.VitrineAvailability
import com.lanvato.pro.viewmodels.SellViewModel

/**
 * Sell: photos picked on the device, the listing's details, price and place, how it is handed
 * over, where it shows and its stock; then publishing with its progress, errors and retry. With
 * [prefillProduct] the form edits that listing; [onBack] runs once it is saved.
 */
@Composable
fun SellScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    prefillProduct: Product?,
    onBack: () -> Unit = {}
) {
    // viewModel() scopes SellViewModel to the nearest ViewModelStoreOwner, so form values persist
    // across recompositions for as long as that owner lives; this is why the effect below has to
    // clear an edit left over from an earlier visit.
    val viewModel: SellViewModel = viewModel()
    val context = LocalContext.current
    // user is null while no session exists; publishing then sends an empty uid through orEmpty().
    val user by sessionManager.user.collectAsState()
    // Each returned Uri is opened through the content resolver and decoded. A Uri whose stream is
    // null, fails to open or does not decode yields null and is dropped by mapNotNull, so one bad
    // file does not fail the whole pick. For example, picking 3 images with one unreadable adds 2
    // bitmaps after those already chosen. A cancelled picker returns an empty list and adds
    // nothing.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        uris.mapNotNull { uri ->
            runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        }.forEach(viewModel.selectedImages::add)
    }
    // A new form detects its city once; a form in progress keeps the one typed. Once published, the
    // form starts anew when its dialog is closed.
    LaunchedEffect(prefillProduct?.id, viewModel.isPublished.value) {
        // A form still editing a listing that is no longer given (Sell was left) starts anew.
        if (prefillProduct == null && viewModel.editingProductId.value != null) viewModel.resetForm()
        // The branch order matters. While the success dialog is up, nothing is loaded, so the
        // saved listing is not pulled back into the form. A given product is loaded for editing
        // next. Detection runs only when neither applies, and cityToDetect is cleared before
        // detectCity so that a later rerun of this effect does not detect again.
        when {
            viewModel.isPublished.value -> Unit
            prefillProduct != null -> viewModel.startEditing(prefillProduct)
            viewModel.cityToDetect -> { viewModel.cityToDetect = false; viewModel.detectCity(context) }
        }
    }
    // Turns a localization key into its text; most labels below go through it, a few are literal
    // French strings.
    val text: (String) -> String = localizationManager::localized
    // authenticatedSellItemContent supplies the content of the photo row's first item, built from
    // the picker launcher and the localization manager.
    val addPhoto = authenticatedSellItemContent(photoLauncher, localizationManager)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(text("sell.title"), fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        item { Text(text("sell.photos_title"), fontWeight = FontWeight.SemiBold) }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item(content = addPhoto)
                // Stored image URLs are listed before newly picked bitmaps; items are addressed by
                // position without keys, so each one reads its element from the list's current
                // contents.
                items(viewModel.existingImageUrls.size) { index ->
                    val url = viewModel.existingImageUrls[index]
                    // The remove action is built with the URL value rather than its index, so it
                    // stays tied to this photo even if earlier ones are removed first.
                    Thumbnail(RemoveExistingImageUrl(viewModel, url)) {
                        AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(110.dp), contentScale = ContentScale.Crop)
                    }
                }
                items(viewModel.selectedImages.size) { index ->
                    val bitmap = viewModel.selectedImages[index]
                    // Picked photos follow the same pattern: the remove action receives the Bitmap
                    // object itself, and the bitmap is wrapped with asImageBitmap for display.
                    Thumbnail(RemoveSelectedImage(viewModel, bitmap)) {
                        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(110.dp), contentScale = ContentScale.Crop)
                    }
                }
            }
        }
        item { Text(text("sell.details_title"), fontWeight = FontWeight.SemiBold) }
        item { Field(viewModel.title, text("sell.title_placeholder")) }
        item { Field(viewModel.description, text("sell.desc_placeholder"), singleLine = false) }
        // Categories are plain strings shown as they are; tapping a chip writes the choice
        // straight into the view model's category state.
        item { Choices(text("sell.category_label"), viewModel.categories, viewModel.category.value, { it }) { viewModel.category.value = it } }
        item { Text(text("sell.price_location_title"), fontWeight = FontWeight.SemiBold) }
        item { Field(viewModel.price, text("sell.price_label"), numeric = true) }
        item { Choices("Devise", viewModel.currencies, viewModel.currency.value, { it }) { viewModel.currency.value = it } }
        item { Field(viewModel.city, text("sell.city")) }
        // The commune chips always come from kinshasaCommunes, whatever city is typed in the field
        // above.
        item { Choices(text("sell.commune_label"), viewModel.kinshasaCommunes, viewModel.commune.value, { it }) { viewModel.commune.value = it } }
        item { Field(viewModel.quartier, text("sell.quartier_label")) }
        item {
            // Every DeliveryMode entry becomes a chip. The when is exhaustive, so adding an entry
            // will not compile until it gets a label. BOUTIQUE is labelled with the sell.mode_home
            // key.
            val modes = DeliveryMode.entries.toList()
            Choices(text("sell.delivery_title"), modes, viewModel.deliveryMode.value, {
                when (it) {
                    DeliveryMode.NEUTRAL -> text("sell.mode_neutral")
                    DeliveryMode.PICKUP -> text("sell.mode_pickup")
                    DeliveryMode.BOUTIQUE -> text("sell.mode_home")
                }
            }) { viewModel.deliveryMode.value = it }
        }
        // publishInMarketplace drives this switch and also picks the hint text below and the
        // publish button's label.
        item {
            Text(text("sell.visibility_title"), fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text("sell.visibility_discover"), Modifier.weight(1f))
                Switch(checked = viewModel.publishInMarketplace.value, onCheckedChange = { viewModel.publishInMarketplace.value = it })
            }
            Text(
                text(if (viewModel.publishInMarketplace.value) "sell.visibility_discover_on" else "sell.visibility_discover_off"),
                fontSize = 12.sp
            )
        }
        // Stock is kept as text and filtered to digits and dots, the same way as the price.
        item { Field(viewModel.stockRemainingText, "Stock", numeric = true) }
        item {
            // Availability chips are labelled with each VitrineAvailability entry's
            // displayTitle(); the on-order switch beside them is a separate flag.
            Choices("Disponibilité", VitrineAvailability.entries.toList(), viewModel.vitrineAvailability.value, { it.displayTitle() }) {
                viewModel.vitrineAvailability.value = it
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Disponible sur commande", Modifier.weight(1f))
                Switch(checked = viewModel.availableOnOrder.value, onCheckedChange = { viewModel.availableOnOrder.value = it })
            }
        }
        item {
            // The progress block appears only while uploading. During moderation a fixed message
            // replaces the counter, but the bar still reads uploadProgress.
            if (viewModel.isUploading.value) {
                // The localized pattern is formatted with the current item index first and the
                // total second, so its placeholders must accept those two values in that order.
                val progress = String.format(text("sell.upload_photo_progress"), viewModel.currentUploadItemIndex.value, viewModel.totalUploadItems.value)
                Text(if (viewModel.isModerating.value) "Vérification des photos..." else progress)
                LinearProgressIndicator(progress = { viewModel.uploadProgress.value }, modifier = Modifier.fillMaxWidth())
            }
            // The button is disabled while uploading, so a second tap cannot start another publish
            // at the same time.
            Button(
                onClick = { viewModel.publishProduct(user?.uid.orEmpty(), context) },
                enabled = !viewModel.isUploading.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Label priority: uploading wins, then publishing to the marketplace; otherwise
                // the listing is only added to the showcase.
                Text(
                    when {
                        viewModel.isUploading.value -> text("sell.btn_publishing")
                        viewModel.publishInMarketplace.value -> text("sell.btn_publish_full")
                        else -> text("sell.btn_add_showcase")
                    }
                )
            }
        }
    }

    // Both ways of closing only clear showError; errorMessage keeps its text until the view model
    // changes it.
    if (viewModel.showError.value) {
        AlertDialog(
            onDismissRequest = { viewModel.showError.value = false },
            title = { Text(text("sell.error_title")) },
            text = { Text(viewModel.errorMessage.value) },
            confirmButton = { TextButton(onClick = { viewModel.showError.value = false }) { Text("OK") } }
        )
    }
    // Retry calls publishProduct again with the same uid; cancelFailedUpload handles both the
    // Cancel button and a dismissal outside the dialog.
    if (viewModel.showRetryUploadDialog.value) {
        AlertDialog(
            onDismissRequest = viewModel::cancelFailedUpload,
            title = { Text(text("sell.upload_failed_title")) },
            text = { Text(viewModel.errorMessage.value) },
            confirmButton = { TextButton(onClick = { viewModel.publishProduct(user?.uid.orEmpty(), context) }) { Text(text("sell.retry")) } },
            dismissButton = { TextButton(onClick = viewModel::cancelFailedUpload) { Text(text("sell.cancel")) } }
        )
    }
    // Both exits clear isPublished before calling onBack, which changes a key of the launched
    // effect above and makes it run again.
    if (viewModel.isPublished.value) {
        AlertDialog(
            onDismissRequest = { viewModel.isPublished.value = false; onBack() },
            title = { Text(text("sell.success_title")) },
            text = { Text(text("sell.success")) },
            confirmButton = { TextButton(onClick = { viewModel.isPublished.value = false; onBack() }) { Text("OK") } }
        )
    }
}

/**
 * Overlays a close button on the thumbnail's top-end corner. The Box draws content first, so the
 * button sits above the image.
 */
@Composable
private fun Thumbnail(onRemove: () -> Unit, content: @Composable () -> Unit) {
    Box {
        content()
        IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Close, contentDescription = "Retirer la photo")
        }
    }
}

/**
 * Text field bound directly to a MutableState, so every keystroke is written back and the view
 * model holds exactly what is shown. With numeric, every character except digits and '.' is
 * dropped. For example, typing '1 500,50' stores '150050', and the field shows that filtered value
 * because it reads the state.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, singleLine: Boolean = true, numeric: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = if (numeric) it.filter { c -> c.isDigit() || c == '.' } else it },
        label = { Text(label) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Single-choice chip row. A chip is selected when its option equals selected by ==, which means
 * value equality for strings and enums. A tap only reports the option through onSelect, and the
 * caller writes the state. With an empty options list only the title is shown.
 */
@Composable
private fun <T> Choices(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Text(title, fontWeight = FontWeight.Medium, fontSize = 13.sp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(options.size) { index ->
            val option = options[index]
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}
