package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.stores.RemoteProfileData

/**
 * The remembered certification callback calls these getters inside its body, so a tap reads the
 * profile, user and pending state current at that moment rather than values from an earlier
 * composition.
 */
@Composable
internal fun ProfileHeroItem(
    profileStore: FirebaseProfileStore,
    presentation: SellerProfilePresentation,
    isCertificationPending: () -> Boolean,
    remoteProfile: () -> RemoteProfileData,
    currentUser: () -> FirebaseUser?,
    isVisitorMode: () -> Boolean,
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
    certFeedback: MutableState<String?>,
    showCertLegalWarning: MutableState<Boolean>,
    context: Context
): @Composable LazyItemScope.() -> Unit = {
    val visitorMode = isVisitorMode()
    val uploadingPhotoKind = profileStore.uploadingPhotoKind
    val pending = isCertificationPending()
    val onEditCoverPhoto = { coverPicker.launch("image/*") }
    val onEditAvatarPhoto = { avatarPicker.launch("image/*") }
    val onEditNickname: () -> Unit = remember {
        { setShowNicknameEditor(showNicknameEditor, true) }
    }
    val onRequestCertification: () -> Unit = remember(
        isCertificationPending,
        remoteProfile,
        currentUser
    ) {
        {
            // Pending is checked again at tap time instead of reusing the composed value, and
            // while a request is pending a tap sets nothing.
            if (!isCertificationPending()) {
                // The full name comes from the remote profile first, then the user's display name,
                // then an empty string, and each field calls remoteProfile() again.
                setCertFullName(certFullName, remoteProfile().fullName ?: currentUser()?.displayName.orEmpty())
                setCertPhone(certPhone, remoteProfile().phone.orEmpty())
                setCertAddress(certAddress, remoteProfile().address.orEmpty())
                setCertCountry(certCountry, remoteProfile().country.orEmpty())
                // The business fields always restart empty, so entries from an earlier request
                // never carry over.
                setCertShopName(certShopName, "")
                setCertBusinessType(certBusinessType, "")
                setCertSiret(certSiret, "")
                setCertWebsite(certWebsite, "")
                setCertInstagram(certInstagram, "")
                setCertMonthlyRev(certMonthlyRev, "")
                setCertYears(certYears, "")
                setCertJustification(certJustification, "")
                // The warning flag is set last, after every form field and the null feedback.
                setCertFeedback(certFeedback, null)
                setShowCertLegalWarning(showCertLegalWarning, true)
            }
        }
    }
    val onDoNotSell = {
        Toast.makeText(context, "Les transactions en ligne ne sont pas encore disponibles dans votre r\u00e9gion.", Toast.LENGTH_LONG).show()
    }
    ProfileHeroCard(
        presentation = presentation,
        onEditCoverPhoto = onEditCoverPhoto,
        onEditAvatarPhoto = onEditAvatarPhoto,
        onEditNickname = onEditNickname,
        isVisitorMode = visitorMode,
        uploadingPhotoKind = uploadingPhotoKind,
        onRequestCertification = onRequestCertification,
        isCertificationPending = pending,
        onDoNotSell = onDoNotSell
    )
}
