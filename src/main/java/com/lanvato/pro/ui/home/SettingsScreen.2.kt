package com.lanvato.pro.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

/**
 * All draft and form fields below live only in this composable's remembered state and are lost
 * when it leaves composition.
 */
@Composable
fun SettingsScreen(
    vendor: com.lanvato.pro.data.model.Vendor?,
    localNotifPref: com.lanvato.pro.data.ui.LocalNotifPreference,
    certRequests: List<VendorCertRequest>,
    onLocalNotifPreferenceChange: (com.lanvato.pro.data.ui.LocalNotifPreference) -> Unit,
    onNotificationsToggle: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onSubmitAddress: (String) -> Unit,
    onSubmitPublicId: (String) -> Unit,
    onSnackbar: (String) -> Unit,
    onLogout: () -> Unit,
    onChangePassword: () -> Unit,
    onUploadPhoto: (String, () -> Unit) -> Unit,
    onSubmitCertification: (VendorCertRequestPayload, () -> Unit) -> Unit,
    onNavigateToChangelog: () -> Unit,
    onNavigateToWalkthrough: () -> Unit,
    onSubmitContact: (String, String, String, String, String?, () -> Unit) -> Unit,
    adminObjectivesEnabled: Boolean,
    onAdminObjectivesToggle: (Boolean) -> Unit
) {
    var addressDraft by remember { mutableStateOf("") }
    var publicIdDraft by remember { mutableStateOf("") }
    var showContactDeveloper by remember { mutableStateOf(false) }
    var isDeveloperAdmin by remember { mutableStateOf(false) }
    // "general" is the preselected contact category before the user picks one.
    var contactCategory by remember { mutableStateOf("general") }
    var contactSubject by remember { mutableStateOf("") }
    var contactMessage by remember { mutableStateOf("") }
    var contactFeedback by remember { mutableStateOf("") }
    // Seeded from localNotifPref.hidePrices only on first composition, because remember has no
    // key, so a later localNotifPref passed in does not reset it.
    var hideSensitiveNotifications by remember { mutableStateOf(localNotifPref.hidePrices) }

    // --- Certification form state ---
    var showCertificationForm by remember { mutableStateOf(false) }
    // Legal warning confirmation state
    var showCertLegalWarning by remember { mutableStateOf(false) }

    var passportPhotoUri by remember { mutableStateOf<android.net.Uri?>(null) }

    // Holds a URI separately from passportPhotoUri and starts as null, so setting it leaves the
    // chosen photo unchanged.
    var tempCameraUri by remember { mutableStateOf<android.net.Uri?>(null) }

    var certShopName by remember { mutableStateOf("") }
    var certFullName by remember { mutableStateOf("") }
    var certPhone by remember { mutableStateOf("") }
    var certAddress by remember { mutableStateOf("") }
    // These certification defaults are preset choice keys, so the form starts with country,
    // business type, revenue range and years already selected.
    var certCountry by remember { mutableStateOf("DRC") }
    var certBusinessType by remember { mutableStateOf("physical_shop") }
    var certSiret by remember { mutableStateOf("") }
    var certWebsite by remember { mutableStateOf("") }
    var certInstagram by remember { mutableStateOf("") }
    var certMonthlyRev by remember { mutableStateOf("500-1k_usd") }
    var certYears by remember { mutableStateOf("1-3_years") }
    var certJustification by remember { mutableStateOf("") }
    var certFeedback by remember { mutableStateOf("") }
    // Starts false on every new composition of this screen; it is not restored from certRequests.
    var certIsSubmitting by remember { mutableStateOf(false) }
    // True while one of the vendor's certification requests is still awaiting review
    val isCertificationPending by rememberUpdatedState(certRequests.any { it.status == "pending" })
    var hasRccm by remember { mutableStateOf(false) }
}
