package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.managers.AppLanguage
import com.lanvato.pro.managers.AppTheme
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.stores.RemoteProfileData

/** The profile's card: cover and avatar with their edit buttons, name, badge and certification. */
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
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(presentation.nickname, fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.weight(1f))
            if (!isVisitorMode) {
                EditCoverButton(onEditCoverPhoto, uploadingPhotoKind)
                EditAvatarButton(uploadingPhotoKind, onEditAvatarPhoto)
            }
        }
        Box(Modifier.background(presentation.badgeColor, RoundedCornerShape(50))) { BadgeTitleText(presentation) }
        if (!isVisitorMode) {
            TextButton(onClick = onEditNickname, enabled = presentation.canEditNickname) { Text("Modifier le pseudo") }
            if (!presentation.isCertified) {
                Button(onClick = onRequestCertification, enabled = !isCertificationPending) { CertificationButtonContent(isCertificationPending) }
            }
            TextButton(onClick = onDoNotSell) { Text("Payer en ligne") }
        }
    }
}

/** The settings list's certification and profile card item. */
internal class SettingsScreenSellerCertificationItem(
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
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val feedback = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(certFeedback.value) }
        ProfileHeroItem(
            profileStore, presentation, { isCertificationPending.value }, { remoteProfile.value ?: RemoteProfileData() },
            { currentUser.value }, { isVisitorMode.value }, coverPicker, avatarPicker, showNicknameEditor, certFullName, certPhone,
            certAddress, certCountry, certShopName, certBusinessType, certSiret, certWebsite, certInstagram, certMonthlyRev, certYears,
            certJustification, feedback, showCertLegalWarning, context
        )(scope)
    }
}

/** The settings list's profile item: the lists, personal information and public id. */
internal class SettingsScreenProfileItem(
    private val presentation: SellerProfilePresentation,
    private val remoteProfile: State<RemoteProfileData?>,
    private val catalogProducts: State<List<Product>>,
    private val marketplaceListings: State<List<Product>>,
    private val isVisitorMode: State<Boolean>,
    private val activeList: MutableState<ProfileListDestination>,
    private val showIdentityEditor: MutableState<Boolean>,
    private val showPublicIdEditor: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val open = ActiveListSetter(activeList)
        Column {
            TextButton(onClick = CatalogueClick(open)) { Text("Ma vitrine (${catalogProducts.value.size})") }
            TextButton(onClick = MyListingsClick(open)) { Text("Mes annonces (${marketplaceListings.value.size})") }
            TextButton(onClick = SoldClick(open)) { Text("Articles vendus") }
            TextButton(onClick = FollowersClick(open)) { Text("Followers (${presentation.followerCount})") }
            TextButton(onClick = FollowingClick(open)) { Text("Abonnements (${presentation.followingCount})") }
            TextButton(onClick = WishlistClick(open)) { Text("Mes souhaits (${presentation.wishlistCount})") }
            TextButton(onClick = HistoryClick(open)) { Text("Historique") }
            TextButton(onClick = HiddenClick(open)) { Text("Articles masqués") }
            TextButton(onClick = BlockedClick(open)) { Text("Comptes bloqués") }
            if (!isVisitorMode.value) {
                TextButton(onClick = OpenIdentityClick(OpenIdentityEditor(showIdentityEditor))) { Text("Informations personnelles") }
                TextButton(onClick = OpenPublicIdClick(OpenPublicIdEditor(showPublicIdEditor)), enabled = presentation.canEditPublicId) {
                    Text("ID public : @${remoteProfile.value?.publicId.orEmpty()}")
                }
            }
        }
    }
}

/** The settings list's notifications item: hiding what notifications say. */
internal class SettingsScreenNotificationsItem(
    private val isVisitorMode: State<Boolean>,
    private val hideSensitiveNotifications: MutableState<Boolean>,
    private val settingsManager: SettingsManager,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Masquer le contenu des notifications", Modifier.weight(1f))
            Switch(
                checked = hideSensitiveNotifications.value,
                enabled = !isVisitorMode.value,
                onCheckedChange = {
                    hideSensitiveNotifications.value = it
                    settingsManager.setHideSensitiveNotificationBody(it)
                }
            )
        }
    }
}

/** The settings list's app item: language, theme, help, about and contacting the developer. */
internal class SettingsScreenAppItem(
    private val localizationManager: LocalizationManager,
    private val settingsManager: SettingsManager,
    private val onNavigateToHelp: () -> Unit,
    private val onNavigateToAbout: () -> Unit,
    private val currentLanguage: State<AppLanguage>,
    private val currentTheme: State<AppTheme>,
    private val isVisitorMode: State<Boolean>,
    private val showContactDeveloper: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column {
            Text(localizationManager.localized("settings.language"), fontWeight = FontWeight.SemiBold)
            Row { AppLanguage.entries.forEach { TextButton(onClick = { localizationManager.setLanguage(it) }, enabled = it != currentLanguage.value) { Text(it.name) } } }
            Text(localizationManager.localized("settings.theme"), fontWeight = FontWeight.SemiBold)
            Row { AppTheme.entries.forEach { TextButton(onClick = { settingsManager.setTheme(it) }, enabled = it != currentTheme.value) { Text(it.name) } } }
            TextButton(onClick = onNavigateToHelp) { Text(localizationManager.localized("settings.help")) }
            TextButton(onClick = onNavigateToAbout) { Text("À propos") }
            if (!isVisitorMode.value) TextButton(onClick = { showContactDeveloper.value = true }) { Text(localizationManager.localized("about.contact_dev")) }
        }
    }
}

/** The session button: a visitor goes to sign in, an account signs out. */
internal class SettingsScreenSessionButtonClick(private val sessionManager: SessionManager) : () -> Unit {
    override fun invoke() = sessionManager.signOut()
}

internal class SettingsScreenSessionButtonContent(
    private val localizationManager: LocalizationManager,
    private val isVisitorMode: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(localizationManager.localized(if (isVisitorMode.value) "settings.signin" else "settings.signout"), fontWeight = FontWeight.Bold)
    }
}
