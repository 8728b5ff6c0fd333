/*
 * Hosts the app's single Compose screen and sets up shared services before any UI is drawn.
 * onCreate runs in a fixed order: splash and edge-to-edge setup, Firebase with an App Check
 * provider, a runtime security check, creation of four managers, Firestore cache settings,
 * notification channels and the launch intent, then setContent. The composition observes the
 * theme, authentication and connectivity flows. It shows either a blocking screen or AppRoot, with
 * a red reconnect banner on top while offline. Intents from launch or onNewIntent become
 * navigation requests on NotificationDeepLinkStore, and the data they carried is then stripped so
 * a later read of the same Intent finds nothing to act on.
 */
package com.lanvato.pro

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings
import com.lanvato.pro.managers.AppTheme
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.NetworkManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.messaging.KoloFirebaseMessagingService
import com.lanvato.pro.ui.navigation.NotificationDeepLinkStore
import com.lanvato.pro.ui.theme.LanvaToTheme

class MainActivity : ComponentActivity() {
    
    /**
     * These lateinit managers are assigned in onCreate before handleLaunchIntent and setContent
     * read them; handleNotificationIntent reads sessionManager, so no intent may be handled before
     * that assignment.
     */
    private lateinit var localizationManager: LocalizationManager
    private lateinit var settingsManager: SettingsManager
    private lateinit var sessionManager: SessionManager
    private lateinit var networkManager: NetworkManager
    /**
     * A non-null value means RuntimeSecurityGuard flagged the device, and the composition then
     * shows SecurityBlockedScreen instead of AppRoot; it is a plain var, not Compose state, so
     * changing it later would not recompose.
     */
    private var securityBlockedReason: String? = null

    /**
     * These are the extra keys read by handleNotificationIntent; whatever builds the notification
     * Intent must use the same names.
     */
    companion object {
        const val EXTRA_NOTIFICATION_TYPE = "type"
        const val EXTRA_NOTIFICATION_SENDER_ID = "senderId"
        const val EXTRA_NOTIFICATION_CONVERSATION_ID = "conversationId"
        const val EXTRA_NOTIFICATION_PRODUCT_ID = "productId"
        const val EXTRA_NOTIFICATION_COMMENT_ID = "commentId"
    }

    /**
     * Channels are created before the launch intent is handled and before any UI is set.
     */
    private fun ensureNotificationChannels() {
        KoloFirebaseMessagingService.ensureChannels(this)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen avant super.onCreate
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Firebase is initialized first because App Check and Firestore below use its default
        // instance; debug builds install the debug provider, release builds Play Integrity.
        FirebaseApp.initializeApp(this)
        val appCheck = FirebaseAppCheck.getInstance()
        if (BuildConfig.DEBUG) {
            appCheck.installAppCheckProviderFactory(
                DebugAppCheckProviderFactory.getInstance()
            )
        } else {
            appCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance()
            )
        }
        // Computed once per onCreate and never updated afterwards, so a block lasts for the life
        // of this activity instance.
        securityBlockedReason = RuntimeSecurityGuard.compromiseReason(this)
        
        // Initialize managers
        localizationManager = LocalizationManager(this)
        settingsManager = SettingsManager(this)
        sessionManager = SessionManager(this)
        networkManager = NetworkManager(this)
        // Activer la persistance Firestore
        val db = FirebaseFirestore.getInstance()
        // Settings are applied right after getInstance because Firestore rejects
        // setFirestoreSettings once the instance has been used.
        val settings = FirebaseFirestoreSettings.Builder()
            .setLocalCacheSettings(PersistentCacheSettings.newBuilder().build())
            .build()
        db.setFirestoreSettings(settings)

        ensureNotificationChannels()
        // Handles the Intent that started the activity; it runs after sessionManager exists
        // because the chat branch reads the current user.
        handleLaunchIntent(intent)
        
        setContent {
            // collectAsState recomposes this content on each theme or authentication emission.
            val currentTheme by settingsManager.currentTheme.collectAsState()
            val isAuthenticated by sessionManager.isAuthenticated.collectAsState()
            
            // SYSTEM follows the device's dark mode setting, read again on each recomposition.
            val darkTheme = when (currentTheme) {
                AppTheme.DARK -> true
                AppTheme.LIGHT -> false
                AppTheme.SYSTEM -> isSystemInDarkTheme()
            }
            
            LanvaToTheme(darkTheme = darkTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // This value drives the offline banner drawn over the content below.
                    val isConnected by networkManager.isConnected().collectAsState()

                    // With the Unit key this runs once when the content enters composition,
                    // requesting an immediate connectivity check.
                    LaunchedEffect(Unit) {
                        networkManager.checkNow()
                    }
                    
                    Box(modifier = Modifier.fillMaxSize()) {
                        if (securityBlockedReason != null) {
                            // The !! holds because the property is only assigned in onCreate,
                            // before setContent.
                            SecurityBlockedScreen(securityBlockedReason!!)
                        } else {
                            AppRoot(
                                localizationManager = localizationManager,
                                settingsManager = settingsManager,
                                sessionManager = sessionManager,
                                isAuthenticated = isAuthenticated
                            )
                        }

                        // The banner is declared after the main content in the Box, so it is drawn
                        // on top; statusBarsPadding keeps its text clear of the status bar under
                        // edge-to-edge.
                        if (!isConnected) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color.Red.copy(alpha = 0.9f))
                                    .padding(horizontal = 12.dp, vertical = 6.dp)
                                    .statusBarsPadding(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Pas de connexion - Reconnexion...",
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(end = 8.dp)
                                )
                                // A manual retry calls the same check as the launch effect.
                                Button(
                                    onClick = { networkManager.checkNow() },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.White.copy(alpha = 0.2f)
                                    ),
                                    modifier = Modifier.height(24.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
                                ) {
                                    Text("RECONNECTER", color = Color.White)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * setIntent makes getIntent return the new Intent, which is then handled like a launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    private fun handleLaunchIntent(intent: Intent?) {
        // Both handlers run on every Intent, product link first, so an Intent carrying both a
        // product URI and chat extras issues two navigation requests.
        handleProductDeepLink(intent)
        handleNotificationIntent(intent)
    }

    private fun handleProductDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "lanvato" || data.host != "product") return

        val productId = data.pathSegments.firstOrNull()?.trim().orEmpty()
        if (productId.isNotEmpty()) {
            NotificationDeepLinkStore.openProduct(productId)
        }

        // Consume the data URI.
        intent.data = null
    }

    private fun handleNotificationIntent(intent: Intent?) {
        val launchIntent = intent ?: return
        // A missing type becomes "" and returns early, leaving every extra in place.
        val type = launchIntent.getStringExtra(EXTRA_NOTIFICATION_TYPE)?.trim().orEmpty()

        // On ne traite QUE les messages de discussion
        if (type != "chat_message") return

        // Each extra is trimmed and null becomes "", so the emptiness checks cover both absent and
        // blank values.
        val senderId = launchIntent.getStringExtra(EXTRA_NOTIFICATION_SENDER_ID)?.trim().orEmpty()
        val conversationId = launchIntent.getStringExtra(EXTRA_NOTIFICATION_CONVERSATION_ID)?.trim().orEmpty()
        val productId = launchIntent.getStringExtra(EXTRA_NOTIFICATION_PRODUCT_ID)?.trim().orEmpty()
        val commentId = launchIntent.getStringExtra(EXTRA_NOTIFICATION_COMMENT_ID)?.trim().orEmpty()

        // senderId takes priority; conversationId is only used when no sender is given.
        if (senderId.isNotEmpty()) {
            // On passe l'ID de l'expéditeur directement pour déclencher la navigation
            NotificationDeepLinkStore.openMessage(senderId)
        } else if (conversationId.isNotEmpty()) {
            // The conversation id is split on underscores, and the first non-blank part that
            // differs from the current user is the peer. For user "u1", "u1_u2" gives "u2". With
            // no signed-in user the id is "" and the first part, "u1", is taken; if every part
            // equals the user, nothing opens.
            val currentUserId = sessionManager.user.value?.uid.orEmpty()
            val peerId = conversationId.split("_")
                .firstOrNull { it.isNotBlank() && it != currentUserId }
                .orEmpty()
            if (peerId.isNotEmpty()) {
                NotificationDeepLinkStore.openMessage(peerId)
            }
        }

        // Consommer les extras de l'intent
        launchIntent.removeExtra(EXTRA_NOTIFICATION_TYPE)
        launchIntent.removeExtra(EXTRA_NOTIFICATION_SENDER_ID)
        launchIntent.removeExtra(EXTRA_NOTIFICATION_CONVERSATION_ID)
        launchIntent.removeExtra(EXTRA_NOTIFICATION_PRODUCT_ID)
        launchIntent.removeExtra(EXTRA_NOTIFICATION_COMMENT_ID)
        // productId was read before the extras were removed, so this still fires; it follows any
        // openMessage call, so a chat notification with a product id sends both requests, message
        // first, with commentId possibly "".
        if (productId.isNotEmpty()) NotificationDeepLinkStore.openProduct(productId, commentId)
    }
}
