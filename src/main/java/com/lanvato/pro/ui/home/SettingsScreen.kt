/*
 * Builds the profile and settings screen as one Compose function for signed-in members and for
 * visitor mode. A FirebaseProfileStore owns the profile data and writes, and a HomeViewModel
 * supplies product comments, wishlist and follow state. The store starts observing the profile
 * when the user or visitor mode changes, and the draft fields copy from it. Each dialog or sheet
 * has its own state flag or selected item and is drawn before the Scaffold whenever that value is
 * set. Certification goes in a fixed order: the button fills the fields from the profile, a
 * warning comes next, then the form, a camera capture and the submit.
 */
package com.lanvato.pro.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import com.lanvato.pro.managers.AppLanguage
import com.lanvato.pro.managers.AppTheme
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.viewmodels.HomeViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.io.File
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    localizationManager: LocalizationManager,
    settingsManager: SettingsManager,
    sessionManager: SessionManager,
    onNavigateToSell: ((Product?) -> Unit)? = null,
    onNavigateToAbout: (() -> Unit)? = null,
    onNavigateToHelp: (() -> Unit)? = null,
    onNavigateToMessages: (String) -> Unit = {}
) {
    // The context is used for toasts, FileProvider URIs and the cache directory, and it is passed
    // to the store's upload and certification calls.
    val context = LocalContext.current
    val currentLanguage by localizationManager.currentLanguage.collectAsState()
    val currentTheme by settingsManager.currentTheme.collectAsState()
    val isVisitorMode by sessionManager.isVisitorMode.collectAsState()
    val currentUser by sessionManager.user.collectAsState()
    // remember keeps one store for as long as this screen stays composed, so recompositions reuse
    // the same flows and listeners. The view model comes from viewModel(), so its owner scopes it
    // rather than this composition.
    val profileStore = remember { FirebaseProfileStore() }
    val homeViewModel: HomeViewModel = viewModel()
    // Each store flow is collected separately, so any change recomposes only what reads that
    // value. The lists and display rows here go unchanged into the list sheet and the follower
    // preview.
    val remoteProfile by profileStore.profile.collectAsState()
    val catalogProducts by profileStore.catalogProducts.collectAsState()
    val marketplaceListings by profileStore.marketplaceListings.collectAsState()
    val catalogStatusById by profileStore.catalogStatusById.collectAsState()
    val followersDisplay by profileStore.followersDisplay.collectAsState()
    val followingDisplay by profileStore.followingDisplay.collectAsState()
    val wishlistDisplay by profileStore.wishlistDisplay.collectAsState()
    val hiddenItemsDisplay by profileStore.hiddenItemsDisplay.collectAsState()
    val wishlistProducts by profileStore.wishlistProducts.collectAsState()
    val hiddenProducts by profileStore.hiddenProducts.collectAsState()
    val blockedDisplayRows by profileStore.blockedDisplayRows.collectAsState()

    // Keyed on the uid and visitor mode, so signing in, signing out or switching accounts runs
    // onDispose (clear) before observeProfile starts again. Leaving the screen also clears the
    // store.
    DisposableEffect(currentUser?.uid, isVisitorMode) {
        profileStore.observeProfile(currentUser, isVisitorMode)
        val store = profileStore
        onDispose { store.clear() }
    }

    // With no signed-in user, a placeholder address stands in. The nickname fallback and the
    // presentation id both derive from it.
    val email = currentUser?.email ?: "visiteur@app.example"
    // The creation timestamp is used only when it is positive. A missing or zero value falls back
    // to the current date, so a new visitor appears as joined today.
    val joinedAt = currentUser?.metadata?.creationTimestamp?.takeIf { it > 0L }?.let { Date(it) } ?: Date()
    // Both counters are compared with 0L further down. Zero means editing is allowed now, and any
    // other value is shown as a count of days.
    val daysRemaining = FirebaseProfileStore.daysRemainingToEditNickname(remoteProfile.lastNicknameChangeAt)
    val publicIdDaysRemaining = FirebaseProfileStore.daysRemainingToEditPublicId(remoteProfile.lastPublicIdChangeAt)

    // The MutableState holder is kept as an object, not just delegated, because it and the editor
    // flag below are handed to SettingsScreenSaveNickname. The starting value uses the first of:
    // stored nickname, display name, the part of the e-mail before "@".
    val nicknameDraftState = remember {
        mutableStateOf(remoteProfile.nickname ?: currentUser?.displayName ?: email.substringBefore("@"))
    }
    var nicknameDraft by nicknameDraftState
    // Re-seeds the draft with the same fallback chain whenever one of its sources changes. A
    // profile update that arrives while the dialog is open replaces what the user has typed.
    LaunchedEffect(remoteProfile.nickname, currentUser?.displayName, email) {
        nicknameDraft = remoteProfile.nickname ?: currentUser?.displayName ?: email.substringBefore("@")
    }

    val showNicknameEditorState = remember { mutableStateOf(false) }
    var showNicknameEditor by showNicknameEditorState
    var showIdentityEditor by remember { mutableStateOf(false) }
    var showPublicIdEditor by remember { mutableStateOf(false) }
    // A non-null destination opens the full-height list sheet. Setting it back to null closes the
    // sheet.
    var activeList by remember { mutableStateOf<ProfileListDestination?>(null) }
    // The product whose price dialog is open. The draft text is filled when the sheet's price
    // action picks a product.
    var priceEditProduct by remember { mutableStateOf<Product?>(null) }
    var priceEditDraft by remember { mutableStateOf("") }
    // The two previews can open each other: a seller sheet can open a product, and a product sheet
    // can open its seller or a comment author.
    var followerProfilePreview by remember { mutableStateOf<SellerPublicProfile?>(null) }
    var savedProductPreview by remember { mutableStateOf<Product?>(null) }
    val comments by homeViewModel.comments.collectAsState()
    val wishlistIds by homeViewModel.wishlistIds.collectAsState()
    val followingIds by homeViewModel.followingIds.collectAsState()
    // Both start null and are reset for each previewed product, then filled by view-model
    // callbacks. Until the callbacks answer, the product sheet treats the viewer as not the seller
    // and the seller as active.
    var resolvedSellerUid by remember { mutableStateOf<String?>(null) }
    var sellerProfile by remember { mutableStateOf<SellerPublicProfile?>(null) }

    LaunchedEffect(savedProductPreview) {
        // The seller values are cleared first, so a previous product's seller never shows on the
        // new product while its lookups are still pending.
        resolvedSellerUid = null
        sellerProfile = null
        if (savedProductPreview != null) {
            // Comment observation starts here and is stopped by the product sheet's close action.
            // Seller names are preloaded so that sellerDisplayName can answer for this product.
            homeViewModel.observeComments(savedProductPreview!!.id)
            homeViewModel.preloadSellerNames(listOf(savedProductPreview!!))
            homeViewModel.resolveSellerUid(savedProductPreview!!.sellerId) { resolvedSellerUid = it }
            homeViewModel.loadSellerProfile(savedProductPreview!!.sellerId) { sellerProfile = it }
        }
    }

    var fullNameDraft by remember { mutableStateOf(remoteProfile.fullName ?: currentUser?.displayName ?: "") }
    var phoneDraft by remember { mutableStateOf(remoteProfile.phone ?: "") }
    var countryDraft by remember { mutableStateOf(remoteProfile.country ?: "") }
    var addressDraft by remember { mutableStateOf(remoteProfile.address ?: "") }
    var publicIdDraft by remember { mutableStateOf(remoteProfile.publicId ?: "") }
    // Like the nickname's, these drafts follow the stored profile, so the editors open with it.
    LaunchedEffect(remoteProfile.fullName, remoteProfile.phone, remoteProfile.country, remoteProfile.address, remoteProfile.publicId) {
        fullNameDraft = remoteProfile.fullName ?: currentUser?.displayName ?: ""
        phoneDraft = remoteProfile.phone ?: ""
        countryDraft = remoteProfile.country ?: ""
        addressDraft = remoteProfile.address ?: ""
        publicIdDraft = remoteProfile.publicId ?: ""
    }
    var showContactDeveloper by remember { mutableStateOf(false) }
    // Starts false on every composition. Only the token-claim effect at the end of the function
    // sets it.
    var isDeveloperAdmin by remember { mutableStateOf(false) }
    var showDeleteAccount by remember { mutableStateOf(false) }
    var deleteReason by remember { mutableStateOf("") }
    var isDeletingAccount by remember { mutableStateOf(false) }
    // The scope belongs to this composition. If the screen leaves while a deletion is running, the
    // coroutine is cancelled before the dialog state is reset.
    val deletionScope = rememberCoroutineScope()
    var contactCategory by remember { mutableStateOf("general") }
    var contactSubject by remember { mutableStateOf("") }
    var contactMessage by remember { mutableStateOf("") }
    var contactFeedback by remember { mutableStateOf<String?>(null) }
    // Read once from settings. After that the switch writes to both this state and
    // settingsManager, so the two stay the same.
    var hideSensitiveNotifications by remember { mutableStateOf(settingsManager.hideSensitiveNotificationBody()) }
    var showCertificationForm by remember { mutableStateOf(false) }
    var showCertLegalWarning by remember { mutableStateOf(false) }
    var certShopName by remember { mutableStateOf("") }
    var certFullName by remember { mutableStateOf("") }
    var certPhone by remember { mutableStateOf("") }
    var certAddress by remember { mutableStateOf("") }
    // These defaults match the ones the certification button writes back before each opening of
    // the form.
    var certCountry by remember { mutableStateOf("DRC") }
    var certBusinessType by remember { mutableStateOf("physical_shop") }
    var certSiret by remember { mutableStateOf("") }
    var certWebsite by remember { mutableStateOf("") }
    var certInstagram by remember { mutableStateOf("") }
    var certMonthlyRev by remember { mutableStateOf("500-1k_usd") }
    var certYears by remember { mutableStateOf("1-3_years") }
    var certJustification by remember { mutableStateOf("") }
    var certFeedback by remember { mutableStateOf<String?>(null) }
    var certIsSubmitting by remember { mutableStateOf(false) }
    // While a request is pending, the certification button and the form's submit button are both
    // disabled, and the form shows a notice.
    val isCertificationPending by profileStore.isCertificationPending.collectAsState()
    var hasRccm by remember { mutableStateOf(false) }
    // Only set after a successful capture. The form's submit button stays disabled until it is
    // non-null, and a successful submission clears it.
    var passportPhotoUri by remember { mutableStateOf<Uri?>(null) }
    var tempCameraUri by remember { mutableStateOf<Uri?>(null) }

    // TakePicture only reports success or failure, so the target URI is saved in tempCameraUri
    // before launching. It becomes the passport photo only on success, and a cancelled retake
    // keeps the previous photo.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            tempCameraUri?.let { passportPhotoUri = it }
        }
    }

    // Reached only when the permission was missing at tap time. Once the permission is granted,
    // the same temp-file capture as in triggerCameraCapture runs, so one tap goes from the request
    // straight to the camera.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            try {
                // The image file is created in the app cache directory, and FileProvider turns it
                // into a content URI the camera app can write to.
                val tempFile = File.createTempFile("passport_photo_", ".jpg", context.cacheDir).apply {
                    createNewFile()
                    deleteOnExit()
                }
                // getUriForFile throws when no provider with this authority covers the file, and
                // the catch turns that into a short toast.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", tempFile)
                tempCameraUri = uri
                cameraLauncher.launch(uri)
            } catch (e: Exception) {
                Toast.makeText(context, "Erreur appareil photo: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // A denial shows a long toast and does not ask again. The next tap on the capture
            // button checks the permission once more and may request it again.
            Toast.makeText(
                context,
                "L'autorisation d'accès à l'appareil photo est requise pour photographier votre pièce d'identité.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Checks the camera permission first. With the permission it captures at once, and without it
    // the permission launcher takes over.
    val triggerCameraCapture: () -> Unit = {
        val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            try {
                // Each capture makes a new temp file, so a retake never writes over the file
                // behind the URI already saved as the passport photo.
                val tempFile = File.createTempFile("passport_photo_", ".jpg", context.cacheDir).apply {
                    createNewFile()
                    deleteOnExit()
                }
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", tempFile)
                tempCameraUri = uri
                cameraLauncher.launch(uri)
            } catch (e: Exception) {
                Toast.makeText(context, "Erreur appareil photo: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // The result arrives in cameraPermissionLauncher, which continues to the camera when
            // the permission is granted.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // A null uri means the picker was cancelled, so nothing is uploaded. The store answers null
    // on success and the error's text on failure.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            profileStore.uploadProfilePhoto(uri, context) { message ->
                Toast.makeText(context, message ?: "Photo de profil mise à jour.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Works like the avatar picker: a cancelled picker uploads nothing, and the callback's text,
    // or a default success line, is shown as a toast.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            profileStore.uploadCoverPhoto(uri, context) { message ->
                Toast.makeText(context, message ?: "Photo de couverture mise à jour.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Without a stored score, each verified signal (photo, e-mail, signed-in account) raises the base score.
    val fallbackCredibility = (3.8 + listOf(
        currentUser?.photoUrl != null,
        currentUser?.isEmailVerified == true,
        !isVisitorMode
    ).count { it } * 0.35).coerceAtMost(5.0)

    // Arguments are positional and must follow SellerProfilePresentation's parameter order. With
    // all three signals the fallback score is 3.8 + 3 × 0.35 = 4.85. The nickname fallback
    // capitalises the e-mail's local part, so "jean@…" becomes "Jean". Sales take the larger of
    // totalSales and soldItems.size, so 3 and 5 give 5. Each edit flag is true only outside
    // visitor mode and with zero days left. Visitors get the theme's secondary colour, and other
    // users get one of two fixed blues depending on certification.
    val presentation = SellerProfilePresentation(
        remoteProfile.fullName ?: currentUser?.displayName ?: "Membre LanvaTo",
        remoteProfile.nickname ?: currentUser?.displayName
            ?: email.substringBefore("@").replaceFirstChar { it.uppercase(Locale.ROOT) },
        email,
        currentUser?.uid ?: email,
        joinedAt,
        remoteProfile.isCertified,
        remoteProfile.credibilityScore ?: fallbackCredibility,
        maxOf(remoteProfile.totalSales, remoteProfile.soldItems.size),
        remoteProfile.followers.size,
        remoteProfile.following.size,
        remoteProfile.wishlist.size,
        profileStore.avatarUrl ?: currentUser?.photoUrl?.toString(),
        profileStore.coverUrl,
        !isVisitorMode && daysRemaining == 0L,
        if (isVisitorMode) "Connectez-vous pour personnaliser votre profil."
        else if (daysRemaining == 0L) "Pseudo modifiable maintenant."
        else "Modification dans $daysRemaining j.",
        remoteProfile.publicId,
        !isVisitorMode && publicIdDaysRemaining == 0L,
        if (isVisitorMode) "Connectez-vous."
        else if (publicIdDaysRemaining == 0L) "ID modifiable."
        else "Modification dans $publicIdDaysRemaining j.",
        remoteProfile.publicIdSource == "email",
        publicIdDaysRemaining,
        if (isVisitorMode) "Mode visiteur"
        else if (remoteProfile.isCertified) "Vendeur vérifié"
        else "Vendeur non vérifié",
        if (isVisitorMode) MaterialTheme.colorScheme.secondary
        else Color(if (remoteProfile.isCertified) 0xFF1DA1F2 else 0xFF2563EB)
    )

    // The confirm action comes from SettingsScreenSaveNickname, built from the store and the two
    // state holders remembered above.
    if (showNicknameEditor) {
        AlertDialog(
            onDismissRequest = { showNicknameEditor = false },
            confirmButton = {
                TextButton(onClick = SettingsScreenSaveNickname(profileStore, nicknameDraftState, showNicknameEditorState)) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { showNicknameEditor = false }) { Text("Annuler") }
            },
            title = { Text("Modifier le pseudo") },
            text = {
                OutlinedTextField(
                    value = nicknameDraft,
                    onValueChange = { nicknameDraft = it },
                    label = { Text("Pseudo") },
                    singleLine = true
                )
            }
        )
    }

    // Saving sends all four drafts and closes at once, without waiting for a result. Cancelling
    // keeps the typed drafts until one of the profile fields they follow changes.
    if (showIdentityEditor) {
        AlertDialog(
            onDismissRequest = { showIdentityEditor = false },
            confirmButton = {
                TextButton(onClick = {
                    profileStore.updateIdentity(fullNameDraft, phoneDraft, countryDraft, addressDraft)
                    showIdentityEditor = false
                }) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { showIdentityEditor = false }) { Text("Annuler") }
            },
            title = { Text("Informations personnelles") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = fullNameDraft,
                        onValueChange = { fullNameDraft = it },
                        label = { Text("Nom complet") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = phoneDraft,
                        onValueChange = { phoneDraft = it },
                        label = { Text("Téléphone") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = countryDraft,
                        onValueChange = { countryDraft = it },
                        label = { Text("Pays") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = addressDraft,
                        onValueChange = { addressDraft = it },
                        label = { Text("Adresse") },
                        maxLines = 3
                    )
                }
            }
        )
    }

    // Like the identity dialog, saving passes the draft to the store and closes immediately. No
    // edit window is checked here.
    if (showPublicIdEditor) {
        AlertDialog(
            onDismissRequest = { showPublicIdEditor = false },
            confirmButton = {
                TextButton(onClick = {
                    profileStore.updatePublicId(publicIdDraft)
                    showPublicIdEditor = false
                }) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { showPublicIdEditor = false }) { Text("Annuler") }
            },
            title = { Text("Modifier l'ID public") },
            text = {
                OutlinedTextField(
                    value = publicIdDraft,
                    onValueChange = { publicIdDraft = it },
                    label = { Text("ID public") },
                    singleLine = true
                )
            }
        )
    }

    // The dialog shows while a product is selected. A draft that does not parse as a Double, such
    // as "12,5", closes the dialog without saving. The draft starts from price.toString(), so 15.0
    // appears as "15.0".
    priceEditProduct?.let { product ->
        AlertDialog(
            onDismissRequest = { priceEditProduct = null },
            confirmButton = {
                TextButton(onClick = {
                    priceEditDraft.toDoubleOrNull()?.let { profileStore.updateListingPrice(product.id, it) {} }
                    priceEditProduct = null
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { priceEditProduct = null }) { Text("Annuler") } },
            title = { Text(localizationManager.localized("product.edit_price")) },
            text = { OutlinedTextField(value = priceEditDraft, onValueChange = { priceEditDraft = it }, label = { Text(localizationManager.localized("product.new_price")) }, singleLine = true) }
        )
    }

    // Deleting is final: the store sends the reason, purges the account's data, then deletes the
    // account, which signs it out. A failure keeps the account and the dialog for a retry.
    if (showDeleteAccount) {
        // While a deletion runs, both buttons are disabled and outside taps are ignored, so the
        // dialog cannot close halfway through.
        AlertDialog(
            onDismissRequest = { if (!isDeletingAccount) showDeleteAccount = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        isDeletingAccount = true
                        deletionScope.launch {
                            // A thrown exception skips closing the dialog and the success toast.
                            // Its localized message is shown instead, and the reason stays filled
                            // in for a retry.
                            try {
                                profileStore.deleteAccount(deleteReason)
                                showDeleteAccount = false
                                Toast.makeText(context, localizationManager.localized("settings.delete_account_success"), Toast.LENGTH_LONG).show()
                            } catch (e: Exception) {
                                Toast.makeText(context, "Suppression impossible: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                            }
                            // Runs after both success and failure, so the buttons are enabled
                            // again either way.
                            isDeletingAccount = false
                        }
                    },
                    enabled = !isDeletingAccount
                ) {
                    // The label key changes while the request runs, so the user can see that the
                    // tap was taken.
                    Text(localizationManager.localized(if (isDeletingAccount) "settings.deleting_in_progress" else "settings.delete_account"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAccount = false }, enabled = !isDeletingAccount) { Text("Annuler") }
            },
            title = { Text(localizationManager.localized("settings.delete_account_confirm")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(localizationManager.localized("settings.delete_account_message"))
                    OutlinedTextField(
                        value = deleteReason,
                        onValueChange = { deleteReason = it },
                        placeholder = { Text(localizationManager.localized("settings.delete_account_reason_placeholder")) }
                    )
                }
            }
        )
    }

    // Sending needs a signed-in user, a non-blank subject and at least 12 characters of message.
    // An 11-character message keeps the button disabled.
    if (showContactDeveloper) {
        AlertDialog(
            onDismissRequest = { showContactDeveloper = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        profileStore.submitDeveloperContact(
                            currentUser,
                            contactCategory,
                            contactSubject,
                            contactMessage
                        ) { error ->
                            val success = error == null
                            // A null error is success. On failure the localized message of the
                            // error is added to the feedback text.
                            val feedback = if (success) "Message envoyé au développeur." else "Envoi impossible: ${error?.localizedMessage}"
                            contactFeedback = feedback
                            // Success clears subject and message and closes the dialog, but keeps
                            // the category. Failure keeps everything for another try, with the
                            // feedback shown under the fields.
                            if (success) {
                                contactSubject = ""
                                contactMessage = ""
                                showContactDeveloper = false
                            }
                        }
                    },
                    enabled = !isVisitorMode && contactSubject.isNotBlank() && contactMessage.length >= 12
                ) { Text("Envoyer") }
            },
            dismissButton = {
                TextButton(onClick = { showContactDeveloper = false }) { Text("Fermer") }
            },
            title = { Text("Contacter le développeur") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The category is free text that starts as "general" and is not reset after
                    // sending.
                    OutlinedTextField(
                        value = contactCategory,
                        onValueChange = { contactCategory = it },
                        label = { Text("Catégorie") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = contactSubject,
                        onValueChange = { contactSubject = it },
                        label = { Text("Sujet") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = contactMessage,
                        onValueChange = { contactMessage = it },
                        label = { Text("Message") },
                        minLines = 4
                    )
                    // The red or green colour depends only on whether the feedback text contains
                    // "impossible", the word of the failure message set above.
                    if (contactFeedback != null) {
                        Text(
                            contactFeedback!!,
                            color = if (contactFeedback!!.contains("impossible")) Color.Red else Color.Green,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        )
    }

    // A gate before the form: confirming closes the warning and opens the certification form, and
    // cancelling opens nothing.
    if (showCertLegalWarning) {
        AlertDialog(
            onDismissRequest = { showCertLegalWarning = false },
            confirmButton = {
                TextButton(onClick = {
                    showCertLegalWarning = false
                    showCertificationForm = true
                }) { Text("J'ai compris") }
            },
            dismissButton = {
                TextButton(onClick = { showCertLegalWarning = false }) { Text("Annuler") }
            },
            title = { Text("Avertissement") },
            text = { Text("Les informations fournies doivent être exactes et vérifiables.") }
        )
    }

    // Submitting needs no request in flight, none pending, a non-blank shop name, full name and
    // phone, a justification of at least 20 characters and a captured ID photo. A 19-character
    // justification keeps the button disabled.
    if (showCertificationForm) {
        AlertDialog(
            onDismissRequest = { showCertificationForm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        certIsSubmitting = true
                        certFeedback = null
                        profileStore.submitCertificationRequest(
                            context,
                            currentUser,
                            certShopName,
                            certFullName,
                            certPhone,
                            certAddress,
                            certCountry,
                            certBusinessType,
                            hasRccm,
                            certSiret,
                            certWebsite,
                            certInstagram,
                            certMonthlyRev,
                            certYears,
                            certJustification,
                            passportPhotoUri
                        ) { success, message ->
                            certIsSubmitting = false
                            // The store's message is shown under the form after success or
                            // failure. Success also closes the form and drops the photo, so a new
                            // request needs a new capture.
                            certFeedback = message
                            if (success) {
                                showCertificationForm = false
                                passportPhotoUri = null
                            }
                        }
                    },
                    enabled = !certIsSubmitting && !isCertificationPending && certShopName.isNotBlank() &&
                        certFullName.isNotBlank() && certPhone.isNotBlank() &&
                        certJustification.length >= 20 && passportPhotoUri != null
                ) {
                    // While certIsSubmitting is true the label changes and the button is disabled,
                    // so a second tap cannot send the request twice.
                    Text(if (certIsSubmitting) "Envoi…" else "Envoyer")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showCertificationForm = false
                    certFeedback = null
                }) { Text("Annuler") }
            },
            title = { Text("Demande de certification") },
            text = {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The notice is shown above the fields. They stay editable, but the enabled
                    // rule above blocks sending.
                    if (isCertificationPending) {
                        item { Text("Une demande est déjà en cours d'examen.") }
                    }
                    item {
                        OutlinedTextField(
                            value = certFullName,
                            onValueChange = { certFullName = it },
                            label = { Text("Nom complet") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certPhone,
                            onValueChange = { certPhone = it },
                            label = { Text("Téléphone") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certCountry,
                            onValueChange = { certCountry = it },
                            label = { Text("Pays") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certAddress,
                            onValueChange = { certAddress = it },
                            label = { Text("Adresse") }
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certShopName,
                            onValueChange = { certShopName = it },
                            label = { Text("Nom de la boutique") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certBusinessType,
                            onValueChange = { certBusinessType = it },
                            label = { Text("Type d'activité") },
                            singleLine = true
                        )
                    }
                    item {
                        Row {
                            Checkbox(checked = hasRccm, onCheckedChange = { hasRccm = it })
                            Text("J'ai un numéro RCCM")
                        }
                    }
                    // The field is shown only while the box is checked. Unchecking hides it but
                    // keeps certSiret, which is sent in either case.
                    if (hasRccm) {
                        item {
                            OutlinedTextField(
                                value = certSiret,
                                onValueChange = { certSiret = it },
                                label = { Text("Numéro RCCM") },
                                singleLine = true
                            )
                        }
                    }
                    item {
                        // The label changes once a photo URI is stored, which shows that the
                        // required capture is done.
                        Button(onClick = triggerCameraCapture) {
                            Text(
                                if (passportPhotoUri != null) "Photo de la pièce d'identité ajoutée"
                                else "Photographier la pièce d'identité"
                            )
                        }
                    }
                    item {
                        OutlinedTextField(
                            value = certWebsite,
                            onValueChange = { certWebsite = it },
                            label = { Text("Site web") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certInstagram,
                            onValueChange = { certInstagram = it },
                            label = { Text("Instagram") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certMonthlyRev,
                            onValueChange = { certMonthlyRev = it },
                            label = { Text("Chiffre d'affaires mensuel") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certYears,
                            onValueChange = { certYears = it },
                            label = { Text("Années d'activité") },
                            singleLine = true
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = certJustification,
                            onValueChange = { certJustification = it },
                            label = { Text("Justification") },
                            minLines = 3
                        )
                    }
                    // Shown at the end of the list, so it sits under the fields the user just
                    // edited.
                    certFeedback?.let { feedback ->
                        item { Text(feedback, fontSize = 12.sp) }
                    }
                }
            }
        )
    }

    if (activeList != null) {
        // skipPartiallyExpanded plus fillMaxSize and zero insets open the sheet directly at full
        // height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { activeList = null },
            modifier = Modifier.fillMaxSize(),
            sheetState = sheetState,
            windowInsets = WindowInsets(0, 0, 0, 0)
        ) {
            // All arguments are positional and must follow ProfileListSheet's parameter order.
            // Store calls that take a completion pass an empty lambda, so their results are
            // ignored here.
            ProfileListSheet(
                activeList!!,
                remoteProfile,
                catalogProducts,
                marketplaceListings,
                catalogStatusById,
                followersDisplay,
                followingDisplay,
                wishlistDisplay,
                hiddenItemsDisplay,
                wishlistProducts,
                hiddenProducts,
                blockedDisplayRows,
                {
                    // The sheet is closed before navigating. A null product asks the sell flow for
                    // a new item, while the edit action below passes the chosen product.
                    activeList = null
                    onNavigateToSell?.invoke(null)
                },
                { profileStore.deleteCatalogProduct(it) {} },
                { profileStore.markListingSold(it) {} },
                { profileStore.markListingOutOfStock(it) {} },
                {
                    // The list sheet stays open and the price dialog, drawn earlier, appears with
                    // the current price as draft text.
                    priceEditProduct = it
                    priceEditDraft = it.price.toString()
                },
                {
                    activeList = null
                    onNavigateToSell?.invoke(it)
                },
                { userId ->
                    profileStore.fetchSellerPublicProfile(userId) { followerProfilePreview = it }
                },
                { savedProductPreview = it },
                { profileStore.removeFromWishlist(it) },
                { profileStore.unhideProduct(it) },
                { profileStore.removeFollower(it) {} },
                { profileStore.unfollowUser(it) {} },
                { profileStore.blockFollower(it) {} },
                { profileStore.unblockUser(it) {} },
                { productId, status -> profileStore.updateProductStatus(productId, status) {} },
                localizationManager
            )
        }
    }

    // The following state is worked out from followingDisplay each time, so the sheet updates once
    // the store's list changes.
    if (followerProfilePreview != null) {
        SellerPublicProfileSheet(
            followerProfilePreview!!,
            followingDisplay.any { it.userId == followerProfilePreview!!.id },
            null,
            wishlistProducts.map { it.id }.toSet(),
            sessionManager,
            { followerProfilePreview = null },
            {
                // The current following state goes to the view model, which decides between
                // following and unfollowing.
                homeViewModel.followOrUnfollowSeller(
                    followerProfilePreview!!.id,
                    followingDisplay.any { it.userId == followerProfilePreview!!.id }
                )
            },
            {
                // When the conversation id comes back, the preview is closed before navigating, so
                // returning to this screen does not reopen it.
                homeViewModel.startDiscussion(followerProfilePreview!!.id) { conversationId ->
                    followerProfilePreview = null
                    onNavigateToMessages(conversationId)
                }
            },
            { savedProductPreview = it },
            { homeViewModel.toggleWishlist(it) },
            isVisitorMode
        )
    }

    // isSeller is true only when the signed-in uid matches the resolved seller uid, so it stays
    // false while the lookup is pending or when there is no user. A null seller status is not in
    // the set, so the seller counts as active.
    savedProductPreview?.let { product ->
        val me = FirebaseAuth.getInstance().currentUser?.uid
        val isSeller = me != null && resolvedSellerUid != null && me == resolvedSellerUid
        val isSellerInactive = sellerProfile?.status in setOf("deactivated", "banned", "inactive")
        val isWishlisted = wishlistIds.contains(product.id)
        // Follow state is checked against the resolved uid, while the follow action below passes
        // product.sellerId to the view model.
        val isFollowingSeller = resolvedSellerUid != null && followingIds.contains(resolvedSellerUid!!)
        ProductDetailSheet(
            product,
            homeViewModel.sellerDisplayName(product.sellerId),
            true,
            emptySet(),
            { _, _ -> },
            comments,
            {
                // Comment observation stops before the preview is cleared. Clearing it also
                // re-runs the preview effect, which resets the seller values.
                homeViewModel.stopObservingComments()
                savedProductPreview = null
            },
            {
                // Each account action here follows the same rule: in visitor mode it only shows a
                // sign-in toast and never calls the view model.
                if (isVisitorMode) {
                    Toast.makeText(context, "Connectez-vous pour votre liste de souhaits.", Toast.LENGTH_SHORT).show()
                } else {
                    homeViewModel.toggleWishlist(product)
                }
            },
            {
                if (isVisitorMode) {
                    Toast.makeText(context, "Connectez-vous pour suivre un vendeur.", Toast.LENGTH_SHORT).show()
                } else {
                    val wasFollowing = isFollowingSeller
                    homeViewModel.followOrUnfollowSeller(product.sellerId, wasFollowing)
                }
            },
            {
                if (isVisitorMode) {
                    Toast.makeText(context, "Connectez-vous pour discuter.", Toast.LENGTH_SHORT).show()
                } else {
                    homeViewModel.startDiscussion(product) { onNavigateToMessages(it) }
                }
            },
            {
                // Opening the seller loads the profile into followerProfilePreview, so the seller
                // sheet appears over the product sheet.
                homeViewModel.loadSellerProfile(product.sellerId) { followerProfilePreview = it }
            },
            isSeller,
            isWishlisted,
            isFollowingSeller,
            { homeViewModel.markProductAsSold(product.id) },
            { homeViewModel.markProductOutOfStock(product.id) },
            { homeViewModel.renewProductOffer(product.id) },
            isVisitorMode,
            me,
            { text, parentId ->
                if (isVisitorMode) {
                    Toast.makeText(context, "Connectez-vous pour commenter.", Toast.LENGTH_SHORT).show()
                } else {
                    homeViewModel.postComment(product.id, text, parentId)
                }
            },
            { commentId, positive ->
                if (isVisitorMode) {
                    Toast.makeText(context, "Connectez-vous.", Toast.LENGTH_SHORT).show()
                } else {
                    homeViewModel.toggleCommentReaction(product.id, commentId, positive)
                }
            },
            { commentId ->
                if (isVisitorMode) {
                    Toast.makeText(context, "Connectez-vous.", Toast.LENGTH_SHORT).show()
                } else {
                    homeViewModel.reportComment(product.id, commentId, "Contenu inapproprié")
                }
            },
            { commentId ->
                if (isVisitorMode) {
                    Toast.makeText(context, "Connectez-vous.", Toast.LENGTH_SHORT).show()
                } else {
                    homeViewModel.deleteComment(product.id, commentId)
                }
            },
            { homeViewModel.reportProduct(product) },
            { authorUid ->
                homeViewModel.loadSellerProfile(authorUid) { followerProfilePreview = it }
            },
            { price: Double, oldPrice: Double? ->
                homeViewModel.updateProductPrice(product.id, price, oldPrice, product.currency)
            },
            isSellerInactive = isSellerInactive
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Profil") }) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Cover and avatar changes are ignored in visitor mode. Both pickers accept any image
            // type.
            item {
                SellerProfileHeader(
                    presentation = presentation,
                    onChangeCover = { if (!isVisitorMode) coverPicker.launch("image/*") },
                    onChangeAvatar = { if (!isVisitorMode) avatarPicker.launch("image/*") },
                    onEditNickname = { showNicknameEditor = true },
                    onEditPublicId = { showPublicIdEditor = true }
                )
            }
            if (!isVisitorMode) {
                item {
                    TextButton(onClick = BalanceClick {
                        Toast.makeText(context, "Les transactions en ligne ne sont pas encore disponibles dans votre r\u00e9gion.", Toast.LENGTH_LONG).show()
                    }) { Text("Transactions en ligne") }
                }
            }
            // Shown only to signed-in, uncertified users. Each tap resets the form: identity
            // fields come from the profile, the country becomes "DRC" when the stored one is
            // blank, and the rest go back to their defaults. The button is disabled while a
            // request is pending.
            if (!isVisitorMode && !remoteProfile.isCertified) {
                item {
                    Button(
                        onClick = {
                            certFullName = remoteProfile.fullName ?: currentUser?.displayName ?: ""
                            certPhone = remoteProfile.phone ?: ""
                            certAddress = remoteProfile.address ?: ""
                            certCountry = remoteProfile.country?.takeIf { it.isNotBlank() } ?: "DRC"
                            certShopName = ""
                            certBusinessType = "physical_shop"
                            certSiret = ""
                            certWebsite = ""
                            certInstagram = ""
                            certMonthlyRev = "500-1k_usd"
                            certYears = "1-3_years"
                            certJustification = ""
                            certFeedback = null
                            showCertLegalWarning = true
                        },
                        enabled = !isCertificationPending
                    ) {
                        Text(
                            if (isCertificationPending) "Certification en cours d'examen"
                            else "Demander la certification"
                        )
                    }
                }
            }
            // Each entry sets activeList, which opens the bottom sheet on that list. Only the
            // catalogue and listings entries show counts.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { activeList = ProfileListDestination.Catalogue }) {
                        Text("Catalogue (${catalogProducts.size})")
                    }
                    TextButton(onClick = { activeList = ProfileListDestination.MyListings }) {
                        Text("Annonces (${marketplaceListings.size})")
                    }
                    TextButton(onClick = SoldClick { activeList = it }) { Text("Articles vendus") }
                    TextButton(onClick = HistoryClick { activeList = it }) { Text("Historique") }
                    TextButton(onClick = { activeList = ProfileListDestination.Followers }) {
                        Text("Abonnés")
                    }
                    TextButton(onClick = { activeList = ProfileListDestination.Following }) {
                        Text("Abonnements")
                    }
                    TextButton(onClick = { activeList = ProfileListDestination.Wishlist }) {
                        Text("Liste de souhaits")
                    }
                    TextButton(onClick = { activeList = ProfileListDestination.Hidden }) {
                        Text("Éléments masqués")
                    }
                    TextButton(onClick = { activeList = ProfileListDestination.Blocked }) {
                        Text("Utilisateurs bloqués")
                    }
                }
            }
            item {
                TextButton(onClick = { showIdentityEditor = true }, enabled = !isVisitorMode) {
                    Text("Informations personnelles")
                }
            }
            // Toggling saves the setting at once, with no confirm step.
            item {
                Row {
                    Text("Masquer le contenu des notifications")
                    Switch(
                        checked = hideSensitiveNotifications,
                        onCheckedChange = {
                            hideSensitiveNotifications = it
                            settingsManager.setHideSensitiveNotificationBody(it)
                        }
                    )
                }
            }
            item {
                Column {
                    Text("Langue")
                    // One button per enum value. The active language's button is disabled, so only
                    // a change can be requested.
                    AppLanguage.values().forEach { language ->
                        TextButton(
                            onClick = { localizationManager.setLanguage(language) },
                            enabled = language != currentLanguage
                        ) { Text(language.name) }
                    }
                }
            }
            item {
                Column {
                    Text("Thème")
                    // Same pattern as the languages: the current theme is disabled and a tap saves
                    // the choice through settingsManager.
                    AppTheme.values().forEach { theme ->
                        TextButton(
                            onClick = { settingsManager.setTheme(theme) },
                            enabled = theme != currentTheme
                        ) { Text(theme.name) }
                    }
                }
            }
            item {
                Column {
                    TextButton(onClick = { onNavigateToHelp?.invoke() }) { Text("Aide") }
                    TextButton(onClick = { onNavigateToAbout?.invoke() }) { Text("À propos") }
                    // Old feedback is cleared before opening, so a previous result is never shown
                    // for a new message.
                    TextButton(onClick = { contactFeedback = null; showContactDeveloper = true }) { Text("Contacter le développeur") }
                }
            }
            // The inbox only appears after the token check at the end sets the admin flag.
            if (isDeveloperAdmin) {
                item { DeveloperTicketInbox() }
            }
            // Signing out changes the session's user and visitor state, which re-keys the profile
            // observation and the admin check.
            item {
                Button(onClick = {
                    sessionManager.signOut()
                    Toast.makeText(context, "Déconnecté.", Toast.LENGTH_SHORT).show()
                }) { Text("Se déconnecter") }
            }
            // Deletion is offered only to signed-in users.
            if (!isVisitorMode) {
                item {
                    TextButton(onClick = { showDeleteAccount = true }) {
                        Text(localizationManager.localized("settings.delete_account"), color = Color(0xFFB91C1C))
                    }
                }
            }
        }
    }

    // Developer access comes from the "admin" custom claim of a freshly refreshed ID token.
    LaunchedEffect(currentUser?.uid, isVisitorMode) {
        // Runs on entry and whenever the uid or visitor mode changes. Visitors and signed-out
        // sessions skip the check.
        if (!isVisitorMode && currentUser != null) {
            // Uses FirebaseAuth's own current user, because the token is fetched through that
            // object. With none, the effect ends early.
            val u = FirebaseAuth.getInstance().currentUser ?: return@LaunchedEffect
            try {
                // Passing true forces a refresh, so a newly granted or removed claim is seen
                // without waiting for the cached token to expire. await suspends until the Task
                // completes and throws if it fails.
                val r = u.getIdToken(true).await()
                // A missing claim, or one that is not a Boolean, gives false.
                isDeveloperAdmin = (r.claims["admin"] as? Boolean) ?: false
            } catch (e: Exception) {
                // Claims unavailable: keep the current value.
            }
        }
    }
}
