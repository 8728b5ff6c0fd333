/*
 * Fills a lazy list with five items in a fixed order: a certification section, a profile section,
 * a notifications section, an app section and a session button. The constructor only holds shared
 * state holders, stores, managers and pickers. invoke is meant to run with the receiver of a
 * LazyColumn's content lambda, and each item builds its section object and invokes it with that
 * item's scope. The same holders reach every section unchanged, so sections that share one, such
 * as isVisitorMode or presentation, always see the same value.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.managers.AppLanguage
import com.lanvato.pro.managers.AppTheme
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.stores.RemoteProfileData

/**
 * Contenu **Compose** (profil, certification, réglages, session) projeté dans le [LazyListScope].
 */
internal class SettingsScreenLazyColumnContent(
    private val profileStore: FirebaseProfileStore,
    private val presentation: SellerProfilePresentation,
    private val isCertificationPending: State<Boolean>,
    private val remoteProfile: State<RemoteProfileData?>,
    private val currentUser: State<FirebaseUser?>,
    private val isVisitorMode: State<Boolean>,
    private val coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showNicknameEditor: MutableState<Boolean>,
    private val certFullName: MutableState<String>,
    private val certPhone: MutableState<String>,
    private val certAddress: MutableState<String>,
    private val certCountry: MutableState<String>,
    private val certShopName: MutableState<String>,
    private val certBusinessType: MutableState<String>,
    private val certSiret: MutableState<String>,
    private val certWebsite: MutableState<String>,
    private val certInstagram: MutableState<String>,
    private val certMonthlyRev: MutableState<String>,
    private val certYears: MutableState<String>,
    private val certJustification: MutableState<String>,
    private val certFeedback: MutableState<String>,
    private val showCertLegalWarning: MutableState<Boolean>,
    private val context: Context,
    private val catalogProducts: State<List<Product>>,
    private val marketplaceListings: State<List<Product>>,
    private val activeList: MutableState<ProfileListDestination>,
    private val showIdentityEditor: MutableState<Boolean>,
    private val showPublicIdEditor: MutableState<Boolean>,
    private val hideSensitiveNotifications: MutableState<Boolean>,
    private val settingsManager: SettingsManager,
    private val localizationManager: LocalizationManager,
    private val onNavigateToHelp: () -> Unit,
    private val onNavigateToAbout: () -> Unit,
    private val currentLanguage: State<AppLanguage>,
    private val currentTheme: State<AppTheme>,
    private val showContactDeveloper: MutableState<Boolean>,
    private val sessionManager: SessionManager,
) : (LazyListScope) -> Unit {
    // No item is given a key, so the lazy list tells them apart by position; reordering these
    // calls changes which slot each section occupies.
    override fun invoke(lazyColumn: LazyListScope) {
        // The certification item gets the widest set of inputs: both pickers, the nickname editor
        // flag and every cert* field, all passed as MutableState it can write back to.
        lazyColumn.item {
            // A new section object is built each time this item composes, and this, the
            // LazyItemScope, is handed to it so it draws inside the item.
            SettingsScreenSellerCertificationItem(
                profileStore = profileStore,
                presentation = presentation,
                isCertificationPending = isCertificationPending,
                remoteProfile = remoteProfile,
                currentUser = currentUser,
                isVisitorMode = isVisitorMode,
                coverPicker = coverPicker,
                avatarPicker = avatarPicker,
                showNicknameEditor = showNicknameEditor,
                certFullName = certFullName,
                certPhone = certPhone,
                certAddress = certAddress,
                certCountry = certCountry,
                certShopName = certShopName,
                certBusinessType = certBusinessType,
                certSiret = certSiret,
                certWebsite = certWebsite,
                certInstagram = certInstagram,
                certMonthlyRev = certMonthlyRev,
                certYears = certYears,
                certJustification = certJustification,
                certFeedback = certFeedback,
                showCertLegalWarning = showCertLegalWarning,
                context = context,
            ).invoke(this)
        }
        // The profile item gets read-only State for the remote profile and both product lists, but
        // MutableState for activeList and the two editor flags, so only those can be changed from
        // inside it.
        lazyColumn.item {
            SettingsScreenProfileItem(
                presentation = presentation,
                remoteProfile = remoteProfile,
                catalogProducts = catalogProducts,
                marketplaceListings = marketplaceListings,
                isVisitorMode = isVisitorMode,
                activeList = activeList,
                showIdentityEditor = showIdentityEditor,
                showPublicIdEditor = showPublicIdEditor,
            ).invoke(this)
        }
        // The notifications item gets hideSensitiveNotifications as writable state, plus the same
        // settingsManager instance that the app item below also receives.
        lazyColumn.item {
            SettingsScreenNotificationsItem(
                isVisitorMode = isVisitorMode,
                hideSensitiveNotifications = hideSensitiveNotifications,
                settingsManager = settingsManager,
            ).invoke(this)
        }
        // The app item receives the navigation callbacks as they are; currentLanguage and
        // currentTheme come in as read-only State.
        lazyColumn.item {
            SettingsScreenAppItem(
                localizationManager = localizationManager,
                settingsManager = settingsManager,
                onNavigateToHelp = onNavigateToHelp,
                onNavigateToAbout = onNavigateToAbout,
                currentLanguage = currentLanguage,
                currentTheme = currentTheme,
                isVisitorMode = isVisitorMode,
                showContactDeveloper = showContactDeveloper,
            ).invoke(this)
        }
        // The session button is always the last item, and a new SettingsScreenSessionButtonClick
        // wrapping sessionManager is built each time this item composes.
        lazyColumn.item {
            // isVisitorMode.value is read while the colours are built, so a change to visitor mode
            // recomposes this button and switches its container colour.
            Button(
                onClick = SettingsScreenSessionButtonClick(sessionManager = sessionManager),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isVisitorMode.value) {
                        // In visitor mode, the button takes the theme's secondary colour.
                        // Otherwise it uses a fixed red that does not follow the colour scheme.
                        MaterialTheme.colorScheme.secondary
                    } else {
                        Color(0xFFDC2626)
                    },
                ),
            ) {
                // The button's content lambda runs in a RowScope, which this passes on; the label
                // gets the same localizationManager and isVisitorMode that decide the colour
                // above.
                SettingsScreenSessionButtonContent(localizationManager, isVisitorMode).invoke(this)
            }
        }
    }
}
