/*
 * Holds the settings list's item renderers as classes. Each takes the screen's states, managers
 * and launchers through its constructor and exposes an operator invoke that an item or row lambda
 * calls with its scope, as in item { profileItem(this) }. The certification, profile,
 * notifications and app items, like ProfileHeroCard, keep none of their arguments and emit no UI.
 * Only the session button pair acts: the click object signs out through SessionManager, and the
 * content object picks its label from the visitor State each time it composes.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.managers.AppLanguage
import com.lanvato.pro.managers.AppTheme
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.stores.RemoteProfileData

// The parts of SettingsScreenLazyColumnContent and ProfileHeroItem, the settings list's other
// layout, which the app shows nowhere (SettingsScreen draws its own list): only what compiling
// them needs.

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ProfileHeroCard(
    presentation: SellerProfilePresentation,
    onEditCoverPhoto: () -> Unit,
    onEditAvatarPhoto: () -> Unit,
    onEditNickname: () -> Unit,
    isVisitorMode: Boolean,
    uploadingPhotoKind: String?,
    onRequestCertification: () -> Unit,
    isCertificationPending: Boolean,
    onDoNotSell: () -> Unit
) {
}

/**
 * The certification form's text states, the photo launchers and the editor flags arrive as plain
 * constructor parameters, not properties, so nothing after construction can read them; the
 * annotation keeps the compiler from warning about that.
 */
@Suppress("UNUSED_PARAMETER")
internal class SettingsScreenSellerCertificationItem(
    profileStore: FirebaseProfileStore,
    presentation: SellerProfilePresentation,
    isCertificationPending: State<Boolean>,
    remoteProfile: State<RemoteProfileData?>,
    currentUser: State<FirebaseUser?>,
    isVisitorMode: State<Boolean>,
    coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    showNicknameEditor: MutableState<Boolean>,
    certFullName: MutableState<String>,
    certPhone: MutableState<String>,
    certAddress: MutableState<String>,
    certCountry: MutableState<String>,
    certShopName: MutableState<String>,
    certBusinessType: MutableState<String>,
    certSiret: MutableState<String>,
    certWebsite: MutableState<String>,
    certInstagram: MutableState<String>,
    certMonthlyRev: MutableState<String>,
    certYears: MutableState<String>,
    certJustification: MutableState<String>,
    certFeedback: MutableState<String>,
    showCertLegalWarning: MutableState<Boolean>,
    context: Context,
) {
    /**
     * The body is empty, so placing this item in a LazyColumn adds a slot with no content.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
    }
}

/**
 * Built the same way as the certification item: the profile lists, the active list destination and
 * the editor flags are taken and not kept.
 */
@Suppress("UNUSED_PARAMETER")
internal class SettingsScreenProfileItem(
    presentation: SellerProfilePresentation,
    remoteProfile: State<RemoteProfileData?>,
    catalogProducts: State<List<Product>>,
    marketplaceListings: State<List<Product>>,
    isVisitorMode: State<Boolean>,
    activeList: MutableState<ProfileListDestination>,
    showIdentityEditor: MutableState<Boolean>,
    showPublicIdEditor: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
    }
}

@Suppress("UNUSED_PARAMETER")
internal class SettingsScreenNotificationsItem(
    isVisitorMode: State<Boolean>,
    hideSensitiveNotifications: MutableState<Boolean>,
    settingsManager: SettingsManager,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
    }
}

/**
 * Receives the help and about navigation callbacks but stores neither, so nothing drawn by this
 * item can call them.
 */
@Suppress("UNUSED_PARAMETER")
internal class SettingsScreenAppItem(
    localizationManager: LocalizationManager,
    settingsManager: SettingsManager,
    onNavigateToHelp: () -> Unit,
    onNavigateToAbout: () -> Unit,
    currentLanguage: State<AppLanguage>,
    currentTheme: State<AppTheme>,
    isVisitorMode: State<Boolean>,
    showContactDeveloper: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
    }
}

/** The session button: a visitor goes to sign in, an account signs out. */
internal class SettingsScreenSessionButtonClick(private val sessionManager: SessionManager) : () -> Unit {
    /**
     * Every call signs out. The class holds only the session manager and no visitor flag, so
     * visitors and accounts both reach signOut.
     */
    override fun invoke() = sessionManager.signOut()
}

internal class SettingsScreenSessionButtonContent(
    private val localizationManager: LocalizationManager,
    private val isVisitorMode: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading isVisitorMode.value during composition makes the label recompose when the state
        // flips: true shows the settings.signin text and false shows settings.signout, both looked
        // up through the localization manager.
        Text(localizationManager.localized(if (isVisitorMode.value) "settings.signin" else "settings.signout"), fontWeight = FontWeight.Bold)
    }
}
