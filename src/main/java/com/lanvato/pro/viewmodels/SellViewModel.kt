/*
 * Keeps every field of the seller's article form as Compose state that screens read and write
 * directly, and turns that state into a document in the Firestore products collection.
 * startEditing loads an existing product into the fields. publishProduct then validates the form,
 * runs each newly picked bitmap through ContentModerationService, uploads those bitmaps as JPEGs
 * to Storage, adds their URLs after the kept ones and writes the document with a merge set.
 * Progress, error and retry flags are updated along the way for the UI, and a successful publish
 * ends with resetForm so the next article starts from defaults. detectCity and the publishing of
 * new articles share getLastLocationSafe for the device's last known location.
 */
package com.lanvato.pro.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.location.Geocoder
import android.location.Location
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.location.LocationServices
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import com.lanvato.pro.managers.ContentModerationService
import com.lanvato.pro.models.DeliveryMode
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductCategories
import com.lanvato.pro.models.VitrineAvailability

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Holds the sell form state and publishes articles: validates inputs, moderates new photos,
 * uploads resized images, detects the location for new articles and writes the article.
 */
class SellViewModel : ViewModel() {
    var title = mutableStateOf("")
    var description = mutableStateOf("")
    var category = mutableStateOf(ProductCategories.DEFAULT_ARTICLE)
    /**
     * Kept as raw text and only parsed when publishing, so any typed string is accepted until
     * then.
     */
    var price = mutableStateOf("")
    var currency = mutableStateOf("USD")
    var city = mutableStateOf("Kinshasa")
    var commune = mutableStateOf("")
    var quartier = mutableStateOf("")
    var deliveryMode = mutableStateOf(DeliveryMode.NEUTRAL)

    /** Published as a marketplace listing when true, otherwise as a catalog entry. */
    var publishInMarketplace = mutableStateOf(true)
    /**
     * Written to the document unchanged; "active" is also the value resetForm restores.
     */
    var status = mutableStateOf("active")
    /**
     * Raw text of the stock count; text that does not parse as an Int counts as no stock count
     * when publishing.
     */
    var stockRemainingText = mutableStateOf("")
    var catalogDeliveryAvailable = mutableStateOf(true)
    var availableOnOrder = mutableStateOf(false)
    var vitrineAvailability = mutableStateOf(VitrineAvailability.IN_STOCK)
    var catalogArrivalNote = mutableStateOf("")

    /**
     * Photos picked in this session and not yet uploaded; only these are moderated and uploaded,
     * while existingImageUrls holds photos already stored.
     */
    val selectedImages = mutableStateListOf<Bitmap>()

    var isUploading = mutableStateOf(false)
    /**
     * Fraction from 0 to 1: 0.1 once validation passes, rising to 0.8 after the last upload and 1
     * after the document write.
     */
    var uploadProgress = mutableStateOf(0f)
    /**
     * 1-based index of the image being uploaded, 0 before any upload starts; the failure message
     * shows it beside totalUploadItems.
     */
    var currentUploadItemIndex = mutableStateOf(0)
    var totalUploadItems = mutableStateOf(0)
    var isPublished = mutableStateOf(false)
    var isModerating = mutableStateOf(false)
    var showError = mutableStateOf(false)
    var errorMessage = mutableStateOf("")
    /**
     * Set when a publish fails after validation, so the UI can offer a retry or call
     * cancelFailedUpload.
     */
    var showRetryUploadDialog = mutableStateOf(false)

    /**
     * Null while creating; startEditing sets it so that publishing writes to the same document and
     * skips the fields set only at creation.
     */
    var editingProductId = mutableStateOf<String?>(null)

    /** A new form (the first, or the next after a publish) still has its city to detect. */
    var cityToDetect = true
    /**
     * Download URLs of the edited product, placed before any new uploads in the written imageUrls.
     */
    var existingImageUrls = mutableStateListOf<String>()

    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    val categories = ProductCategories.ARTICLE
    
    val currencies: List<String> = listOf("USD", "CDF", "XAF")

    val kinshasaCommunes = listOf(
        "Bandalungwa", "Barumbu", "Bumbu", "Gombe", "Kalamu", "Kasa-Vubu", "Kimbanseke",
        "Kinshasa", "Kintambo", "Kisenso", "Lemba", "Limete", "Lingwala", "Makala",
        "Maluku", "Masina", "Matete", "Mont-Ngafula", "Ndjili", "Ngaba", "Ngaliema",
        "Ngiri-Ngiri", "Nsele", "Selembao"
    )

    /**
     * Copies every field of product into the form state and drops any picked bitmaps, so a publish
     * that follows updates this product instead of creating one.
     */
    fun startEditing(product: Product) {
        editingProductId.value = product.id
        title.value = product.title
        description.value = product.description
        // Whole prices show without decimals: 25.0 becomes "25", while 25.5 stays "25.5".
        price.value = if (product.price == product.price.toInt().toDouble()) product.price.toInt().toString() else product.price.toString()
        currency.value = product.currency
        category.value = product.category
        city.value = product.city
        commune.value = product.commune
        quartier.value = product.quartier
        deliveryMode.value = product.deliveryMode
        publishInMarketplace.value = product.showInMarketplace
        status.value = product.status
        // A null stock count gives empty text, and publishing an edit with empty text deletes the
        // stored field.
        stockRemainingText.value = product.stockRemaining?.toString().orEmpty()
        catalogDeliveryAvailable.value = product.catalogDeliveryAvailable
        availableOnOrder.value = product.availableOnOrder
        vitrineAvailability.value = VitrineAvailability.fromRaw(product.vitrineAvailability)
        catalogArrivalNote.value = product.catalogArrivalNote.orEmpty()
        
        selectedImages.clear()
        existingImageUrls.clear()
        existingImageUrls.addAll(product.imageUrls)
    }

    /**
     * Runs the whole publish on viewModelScope; the signed-in user's uid takes precedence, and
     * sellerId is used only when no user is signed in.
     */
    fun publishProduct(sellerId: String, context: Context) {
        viewModelScope.launch {
            val resolvedSellerId = FirebaseAuth.getInstance().currentUser?.uid ?: sellerId
            showRetryUploadDialog.value = false
            // A title, a price and at least one photo, new or already stored, are required.
            if (title.value.isBlank() || price.value.isBlank() || (selectedImages.isEmpty() && existingImageUrls.isEmpty())) {
                errorMessage.value = "Veuillez remplir les champs obligatoires et ajouter au moins une photo."
                showError.value = true
                return@launch
            }

            // Text such as "12,5" does not parse here and is rejected, while "12.5" is accepted.
            val numericPrice = price.value.toDoubleOrNull()
            if (numericPrice == null) {
                errorMessage.value = "Le prix doit etre un nombre valide."
                showError.value = true
                return@launch
            }

            isUploading.value = true
            uploadProgress.value = 0.1f
            // Counts only new images, so an edit that adds none has a total of 0.
            totalUploadItems.value = selectedImages.size
            currentUploadItemIndex.value = 0
            // Step name reported in the error message when publishing fails
            var stage = "initialisation"
            try {
                if (selectedImages.isNotEmpty()) {
                    isModerating.value = true
                    stage = "moderation"
                    // All new images are checked before any upload, so a rejected image stops the
                    // publish before anything is stored.
                    for ((index, bitmap) in selectedImages.withIndex()) {
                        val isSafe = ContentModerationService.isSafe(bitmap)
                        if (!isSafe) {
                            errorMessage.value =
                                "Image ${index + 1} refus\u00e9e : contenu explicite ou inappropri\u00e9 d\u00e9tect\u00e9. Veuillez utiliser des photos conformes aux conditions d'utilisation."
                            showError.value = true
                            // This return still runs the finally block, which clears isModerating
                            // and isUploading; no retry dialog is shown for a rejected image.
                            return@launch
                        }
                    }
                    isModerating.value = false
                }

                val uploadedUrls = mutableListOf<String>()
                // Stored URLs come first, followed by the new uploads in the order they were
                // picked.
                uploadedUrls.addAll(existingImageUrls)

                for ((index, bitmap) in selectedImages.withIndex()) {
                    stage = "upload_image_${index + 1}"
                    currentUploadItemIndex.value = index + 1
                    uploadedUrls.add(uploadImage(bitmap, resolvedSellerId))
                    // With 4 new images, after the second upload the progress is 2 / 4 * 0.7 + 0.1
                    // = 0.45.
                    uploadProgress.value = (index + 1).toFloat() / selectedImages.size * 0.7f + 0.1f
                }

                stage = "build_product"
                val productId = editingProductId.value ?: UUID.randomUUID().toString()
                val isCreating = editingProductId.value == null
                // Coordinates are looked up only for new articles, so editing never changes an
                // article's stored position.
                val detectedLocation = if (isCreating) getLastLocationSafe(context) else null
                val cityToUse = city.value.ifBlank { "Kinshasa" }

                val stockAmount = stockRemainingText.value.toIntOrNull()
                val arrivalNote = catalogArrivalNote.value.ifBlank { null }

                // deliveryMode is stored as its lowercase enum name, and listingKind mirrors
                // publishInMarketplace as "marketplace" or "catalog".
                val productData = mutableMapOf(
                    "id" to productId,
                    "title" to title.value.trim(),
                    "description" to description.value.trim(),
                    "price" to numericPrice,
                    "currency" to currency.value,
                    "imageUrls" to uploadedUrls,
                    "category" to category.value,
                    "city" to cityToUse,
                    "commune" to commune.value.trim(),
                    "quartier" to quartier.value.trim(),
                    "deliveryMode" to deliveryMode.value.name.lowercase(),
                    "sellerId" to resolvedSellerId,
                    "showInMarketplace" to publishInMarketplace.value,
                    "status" to status.value,
                    "listingKind" to
                        (if (publishInMarketplace.value) "marketplace" else "catalog"),
                    "catalogDeliveryAvailable" to catalogDeliveryAvailable.value,
                    "availableOnOrder" to availableOnOrder.value,
                    "vitrineAvailability" to vitrineAvailability.value.toRaw(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                )
                // A new article without a stock count just leaves the field out; on an edit,
                // FieldValue.delete removes the old value, which the merge set would otherwise
                // keep.
                if (stockAmount != null) {
                    productData["stockRemaining"] = stockAmount
                } else if (!isCreating) {
                    productData["stockRemaining"] = FieldValue.delete()
                }
                // The arrival note follows the same rule, so clearing it on an edit removes the
                // stored note.
                if (arrivalNote != null) {
                    productData["catalogArrivalNote"] = arrivalNote
                } else if (!isCreating) {
                    productData["catalogArrivalNote"] = FieldValue.delete()
                }

                // These fields are written only once, so edits keep the sponsorship flag, creation
                // time and expiry already stored.
                if (isCreating) {
                    productData["isSponsored"] = false
                    productData["createdAt"] = FieldValue.serverTimestamp()
                    // The expiry is 30 days after the device's clock at publish time, while
                    // createdAt uses server time.
                    val calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 30) }
                    productData["offerExpiresAt"] = Timestamp(calendar.time)
                    if (detectedLocation != null) {
                        productData["latitude"] = detectedLocation.latitude
                        productData["longitude"] = detectedLocation.longitude
                    }
                }

                stage = "write_product"
                // A merge set keeps stored fields that productData leaves out, such as createdAt
                // and offerExpiresAt on an edit.
                db.collection("products")
                    .document(productId)
                    .set(productData, SetOptions.merge())
                    .await()

                uploadProgress.value = 1f
                isPublished.value = true
                showRetryUploadDialog.value = false
                // resetForm clears editingProductId, so the next publish creates a new article.
                resetForm()
            } catch (e: Exception) {
                // Failures before any upload report step 1 instead of 0; a failure during
                // moderation of 3 images reads "étape 1/3".
                val safeCurrent = currentUploadItemIndex.value.coerceAtLeast(1)
                val safeTotal = totalUploadItems.value.coerceAtLeast(1)
                var cause = e.localizedMessage?.takeIf { it.isNotBlank() } ?: "inconnu"
                Log.e("SellViewModel", "Echec publication \u00e0 l'\u00e9tape $stage: $cause", e)
                // Known Firebase failures replace the raw message with a user-facing one; the raw
                // message was already logged above.
                if (e is FirebaseFirestoreException &&
                    e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED
                ) {
                    cause = "Acc\u00e8s refus\u00e9 par le serveur. V\u00e9rifiez votre profil."
                } else if (e is StorageException && e.errorCode == -13021) {
                    cause = "Acc\u00e8s Storage refus\u00e9 - V\u00e9rifiez App Check (Android)."
                } else if (e is FirebaseNetworkException) {
                    cause = "Probl\u00e8me de connexion internet."
                }
                errorMessage.value = "Echec d'envoi ($stage, \u00e9tape $safeCurrent/$safeTotal): $cause"
                // The form keeps its fields and images, so a retry publishes the same content
                // again.
                showRetryUploadDialog.value = true
            } finally {
                // Runs on success, failure and the moderation return alike, so the UI never stays
                // in the busy state.
                isModerating.value = false
                isUploading.value = false
            }
        }
    }

    /**
     * Hides the retry dialog and zeroes the progress counters but keeps the form fields and
     * images, so the user can edit and publish again.
     */
    fun cancelFailedUpload() {
        showRetryUploadDialog.value = false
        isUploading.value = false
        uploadProgress.value = 0f
        currentUploadItemIndex.value = 0
        totalUploadItems.value = 0
    }

    /**
     * Any exception from the fused location provider becomes null, and so does the null it returns
     * when no last location is known, so callers only need a null check.
     */
    private suspend fun getLastLocationSafe(context: Context): Location? {
        return try {
            LocationServices.getFusedLocationProviderClient(context).lastLocation.await()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Detects the city from the last known location, falling back to Kinshasa.
     */
    fun detectCity(context: Context) {
        viewModelScope.launch {
            val location = getLastLocationSafe(context)
            if (location == null) {
                city.value = "Kinshasa"
                return@launch
            }

            // The city comes from the first address's locality, then subAdminArea, then adminArea;
            // a missing or blank value, or any geocoder exception, gives "Kinshasa".
            val detectedCity = try {
                val geocoder = Geocoder(context, Locale.getDefault())
                @Suppress("DEPRECATION")
                val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                addresses
                    ?.firstOrNull()
                    ?.let { address -> address.locality ?: address.subAdminArea ?: address.adminArea }
                    ?.takeIf { it.isNotBlank() }
                    ?: "Kinshasa"
            } catch (e: Exception) {
                "Kinshasa"
            }
            city.value = detectedCity
        }
    }

    /**
     * Resizes the bitmap, encodes it as JPEG at quality 72, stores it under the owner's catalog
     * folder and returns its download URL once the upload finishes; Storage failures reach the
     * catch block in publishProduct.
     */
    private suspend fun uploadImage(bitmap: Bitmap, storageOwnerId: String): String {
        val resized = resizeIfNeeded(bitmap, 1280)
        val bytes =
            ByteArrayOutputStream().use { output ->
                resized.compress(Bitmap.CompressFormat.JPEG, 72, output)
                output.toByteArray()
            }
        // A random name means repeated uploads of the same bitmap never overwrite each other.
        val fileName = UUID.randomUUID().toString() + ".jpg"
        val ref = storage.reference.child("profiles/$storageOwnerId/catalog/$fileName")
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
        ref.putBytes(bytes, metadata).await()
        return ref.downloadUrl.await().toString()
    }

    /**
     * Scales the longer side down to maxDimension and keeps the aspect ratio: 4000x3000 with 1280
     * gives a scale of 0.32 and 1280x960, while 800x600 is returned as is.
     */
    private fun resizeIfNeeded(source: Bitmap, maxDimension: Int): Bitmap {
        val width = source.width
        val height = source.height
        val largestSide = maxOf(width, height)
        if (largestSide <= maxDimension) return source

        val scale = maxDimension.toFloat() / largestSide.toFloat()
        // The minimum of 1 keeps very thin images valid: 5000x2 would otherwise scale to a height
        // of 0.
        val targetWidth = (width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
    }

    /**
     * Restores the defaults of every form field except currency and zeroes the upload counters;
     * the error and published flags are left as they are.
     */
    internal fun resetForm() {
        editingProductId.value = null
        existingImageUrls.clear()
        title.value = ""
        description.value = ""
        price.value = ""
        category.value = ProductCategories.DEFAULT_ARTICLE
        city.value = "Kinshasa"
        // Setting this marks the fresh form as needing city detection again.
        cityToDetect = true
        commune.value = ""
        quartier.value = ""
        deliveryMode.value = DeliveryMode.NEUTRAL
        publishInMarketplace.value = true
        status.value = "active"
        stockRemainingText.value = ""
        catalogDeliveryAvailable.value = true
        availableOnOrder.value = false
        vitrineAvailability.value = VitrineAvailability.IN_STOCK
        catalogArrivalNote.value = ""
        selectedImages.clear()
        currentUploadItemIndex.value = 0
        totalUploadItems.value = 0
    }
}
