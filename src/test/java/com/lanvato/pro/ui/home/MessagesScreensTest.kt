/*
 * Runs the Messages pane, the notifications list and the voice recorder against Firebase, with two
 * accounts A and B per test. aContactsB has A send B a first message and clears the local message
 * database. It then signs in as B and returns A's view model, so a test can watch what reaches A
 * while the UI acts as B. Tests open A's thread and reply, delete, block, report, record or send a
 * photo, then check A's messages, Firestore or B's screen. The voice tests replace MediaRecorder
 * with a shadow whose stop either throws or writes 2,048 bytes.
 */
package com.lanvato.pro.ui.home

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.ShadowDeviceMediaRecorder
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.db.MessagesDatabaseHelper
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.ui.navigation.NotificationDeepLinkStore
import com.lanvato.pro.ui.navigation.NotificationTapHandler
import com.lanvato.pro.ui.navigation.Screen
import com.lanvato.pro.viewmodels.HomeViewModel
import com.lanvato.pro.viewmodels.MessagesViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessagesScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val localization = LocalizationManager(app)
    /**
     * Six random characters appended to nicknames and texts, so lookups match only this test's
     * data.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    /**
     * Both addresses are fixed per test instance, so each later signIn with one of them returns to
     * the same account.
     */
    private val emailA = newEmail("a")
    private val emailB = newEmail("b")

    /** A contacts B with a first message; then the app runs as B, on B's own phone. */
    private fun aContactsB(text: String): Pair<MessagesViewModel, String> {
        val b = signIn(emailB).uid
        setProfile(b, "nickname" to "Bea$tag")
        val a = signIn(emailA).uid
        setProfile(a, "nickname" to "Andre$tag")
        // openConversation(b) selects a thread with B. The wait makes sure it is selected before
        // the draft is set and sent.
        val vmA = MessagesViewModel(app).apply { start(a); openConversation(b) }
        awaitUntil("thread") { vmA.selectedConversation.value?.peerId == b }
        vmA.setDraftMessage(text)
        vmA.sendMessage()
        awaitUntil("sent") { vmA.conversations.value.any { it.lastMessage == text } }
        // Clears the local database, so B's side starts with nothing cached from A's run and must
        // load the thread from Firestore.
        MessagesDatabaseHelper(app).clearAll()
        signIn(emailB)
        // A's view model is still listening, so it sees whatever B's UI sends back. A's uid comes
        // with it.
        return vmA to a
    }

    /** B's Messages pane with A's thread opened from the list. */
    private fun openThreadOnBsPhone() {
        // B's pane gets a fresh MessagesViewModel for B's account, which is now the current Auth
        // user.
        compose.setContent { RealtimeMessagesPane(MessagesViewModel(app), FirebaseAuth.getInstance().currentUser, false, HomeViewModel(), SessionManager(app), localization) }
        waitForText("Andre$tag")
        // Tapping A's nickname in the conversation list opens the thread.
        compose.onNodeWithText("Andre$tag").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theThreadOpensAtItsNewestMessageAndAReplyQuotesItThenEndsAndNotifiesTheSender() {
        val (vmA, a) = aContactsB("Bonjour $tag")
        val b = FirebaseAuth.getInstance().currentUser!!.uid
        // Older messages than fit on the screen, read already.
        (1..25).forEach { n ->
            FirebaseFirestore.getInstance().collection("messages").add(
                mapOf("conversationId" to listOf(a, b).sorted().joinToString("_"), "senderId" to a, "receiverId" to b, "participants" to listOf(a, b).sorted(),
                    "text" to "Ligne $n", "kind" to "text", "isRead" to true, "sentAt" to Timestamp(Date(System.currentTimeMillis() - 60_000L + n)))
            )
        }
        // The 25 added lines are dated about a minute back and marked read. So "Bonjour" stays the
        // newest message and the only unread one, hence "1 non lu" below.
        val vmB = MessagesViewModel(app)
        compose.setContent { RealtimeMessagesPane(vmB, FirebaseAuth.getInstance().currentUser, false, HomeViewModel(), SessionManager(app), localization) }
        waitForText("Andre$tag")
        compose.onNodeWithText("1 non lu").assertExists()
        compose.onNodeWithText("Andre$tag").performClick()
        waitForText("Bonjour $tag")
        // A long press opens the message's actions. Choosing Répondre there makes the reply quote
        // this message.
        compose.onNodeWithText("Bonjour $tag").performTouchInput { longClick() }
        compose.onNodeWithText("Répondre").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Oui, toujours $tag")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        // A's side must receive the reply with replyToText set to the quoted message.
        awaitUntil("reply") { vmA.messages.value.any { it.text == "Oui, toujours $tag" && it.replyToText == "Bonjour $tag" } }
        waitForText("Oui, toujours $tag")
        compose.onNodeWithText("Oui, toujours $tag").assertIsDisplayed()
        // After sending, the quoted-message preview above the input is gone.
        compose.onNodeWithText("Répondre : Bonjour $tag").assertDoesNotExist()
        val notifications = FirebaseFirestore.getInstance().collection("profiles").document(a).collection("notifications")
        // The reply also writes a notification of type "message" under A's profile, with the reply
        // text as its body.
        awaitUntil("notified") { notifications.whereEqualTo("type", "message").get().result.documents.any { it.getString("body") == "Oui, toujours $tag" } }
    }

    @Test
    fun deletingTheConversationRemovesItsMessagesUnderEveryIdField() {
        val (_, a) = aContactsB("Ancien $tag")
        val b = FirebaseAuth.getInstance().currentUser!!.uid
        // The conversation id joins the two uids in sorted order, so both sides compute the same
        // id.
        val conversation = listOf(a, b).sorted().joinToString("_")
        val messages = FirebaseFirestore.getInstance().collection("messages")
        // Adds one message under each other spelling of the conversation id field, with the field
        // name as its text. Deleting must clear all three spellings, as the final wait checks.
        listOf("conversationID", "conversationSlug").forEach { field ->
            messages.add(mapOf(field to conversation, "senderId" to a, "receiverId" to b, "participants" to listOf(a, b).sorted(), "text" to field, "sentAt" to Timestamp.now()))
        }
        openThreadOnBsPhone()
        compose.onNodeWithContentDescription("Actions").performClick()
        compose.onNodeWithText("Supprimer la discussion").performClick()
        awaitUntil("deleted") { listOf("conversationId", "conversationID", "conversationSlug").all { messages.whereEqualTo(it, conversation).get().result.isEmpty } }
    }

    @Test
    fun blockingThePeerHidesTheConversationAndOnlyAddsThemToTheBlockListUntilAnUnblockBringsItBack() {
        val (_, a) = aContactsB("Salut $tag")
        val b = FirebaseAuth.getInstance().currentUser!!.uid
        // B follows A first, so the test can show that blocking leaves the following list as it
        // was.
        setProfile(b, "following" to listOf(a))
        val vm = MessagesViewModel(app)
        compose.setContent { RealtimeMessagesPane(vm, FirebaseAuth.getInstance().currentUser, false, HomeViewModel(), SessionManager(app), localization) }
        fun block() {
            waitForText("Andre$tag")
            compose.onNodeWithText("Andre$tag").performClick()
            compose.onNodeWithContentDescription("Actions").performClick()
            compose.onNodeWithText("Bloquer l'utilisateur").performClick()
            // Blocking hides the conversation from the list, so the wait ends when A's nickname is
            // gone.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Andre$tag").fetchSemanticsNodes().isEmpty() }
        }
        block()
        val profile = FirebaseFirestore.getInstance().collection("profiles").document(b).get().result
        // blockedUsers gains A, while following still holds A.
        assertEquals(listOf(listOf(a), listOf(a)), listOf(profile.get("blockedUsers"), profile.get("following")))
        // The Profile's blocked users list unblocks through its own store.
        FirebaseProfileStore().apply { observeProfile(FirebaseAuth.getInstance().currentUser, false) }.unblockUser(a) {}
        // block() starts by waiting for A's nickname. So it first proves the profile store's
        // unblock brought the conversation back, then blocks again.
        block()
        compose.runOnIdle { vm.unblockUser(a) } // the thread menu's "Débloquer"
        // After the view model's unblock, the conversation is listed again.
        waitForText("Andre$tag")
    }

    @Test
    fun reportingThePeerFilesAUserReportAndSaysSo() {
        val (_, a) = aContactsB("Arnaque ? $tag")
        openThreadOnBsPhone()
        compose.onNodeWithContentDescription("Actions").performClick()
        compose.onNodeWithText("Signaler l'utilisateur").performClick()
        waitForText("Signalement envoyé.")
        // single() fails unless exactly one report targets A.
        val report = FirebaseFirestore.getInstance().collection("reports").whereEqualTo("targetUserId", a).get().result.documents.single()
        // The report is stored as a user report from the messages screen, pending, with B's email
        // as reporter.
        assertEquals(listOf("user", "messages", "en_attente", emailB), listOf("targetType", "sourceScreen", "status", "reporterEmail").map(report::getString))
    }

    @Test
    fun aFollowNotificationIsListedAndItsTapOpensTheFollowersProfile() {
        val sellerEmail = newEmail("seller")
        val seller = signIn(sellerEmail).uid
        setProfile(seller, "nickname" to "Boutique$tag")
        // A second account follows the seller. This writes a notification under the seller's
        // profile, which the next wait checks for.
        val follower = signIn().uid
        HomeViewModel().followOrUnfollowSeller(seller, currentlyFollowing = false)
        val notifications = FirebaseFirestore.getInstance().collection("profiles").document(seller).collection("notifications")
        awaitUntil("notified") { !notifications.get().result.isEmpty }
        // Back on the seller's account, whose notifications the screen lists.
        signIn(sellerEmail)
        val messages = MessagesViewModel(app)
        compose.setContent {
            // Two destinations: the notifications screen sits on Messages' route, and Home's route
            // shows a plain "home" text, so the test can see where the tap navigates.
            val nav = rememberNavController()
            val user = remember { mutableStateOf(FirebaseAuth.getInstance().currentUser) }
            NavHost(nav, startDestination = Screen.Messages.route) {
                composable(Screen.Messages.route) {
                    NotificationsScreen(localization, SessionManager(app), onOpenNotificationTarget = NotificationTapHandler(nav, messages, user))
                }
                composable(Screen.Home.route) { Text("home") }
            }
        }
        waitForText("Nouvel abonné")
        compose.onNodeWithText("Nouvel abonné").performClick()
        waitForText("home")
        // The tap leaves the follower's id in NotificationDeepLinkStore as the seller profile to
        // open.
        assertEquals(follower, NotificationDeepLinkStore.sellerToOpen.value)
    }

    @Test
    @Config(shadows = [ShadowDeviceMediaRecorder::class])
    fun aVoiceNoteWithNoAudioIsRefusedAndTheMicrophoneReleased() {
        aContactsB("Vocal ? $tag")
        // Without the microphone permission the pane would not start recording at all.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The counter is static and shared by every test in the process, so it is reset before
        // counting.
        ShadowDeviceMediaRecorder.released = 0
        openThreadOnBsPhone()
        waitForText("Vocal ? $tag")
        compose.onNodeWithContentDescription("Vocal").performClick()
        compose.onNodeWithContentDescription("Vocal").performClick() // the device's stop fails: nothing captured
        // Because stop threw, the pane reports the recording as too short instead of sending it.
        waitForText("Enregistrement trop court.")
        compose.runOnIdle { AndroidVoiceRecorder(app).apply { start(); cancel() } } // a cancel whose stop fails
        // Two releases: one for the pane's recording and one for the direct cancel. Both come
        // after stop threw.
        assertEquals(2, ShadowDeviceMediaRecorder.released)
    }

    /** A recorder whose microphone captures: stopping leaves audio in the file it writes. */
    @Implements(MediaRecorder::class)
    class ShadowCapturingMediaRecorder : ShadowMediaRecorder() {
        /**
         * Runs the parent stop, then writes 2,048 zero bytes to the output path. The sent file
         * then has a size the test can check.
         */
        @Implementation
        override fun stop() = super.stop().also { File(outputPath).writeBytes(ByteArray(2_048)) }
    }

    @Test
    @Config(shadows = [ShadowCapturingMediaRecorder::class])
    fun aThreeSecondVoiceNoteReachesThePeerWithItsDurationAndNotifiesThem() {
        val (vmA, a) = aContactsB("Vocal $tag")
        // The permission must be granted before the first Vocal tap starts recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openThreadOnBsPhone()
        waitForText("Vocal $tag")
        compose.onNodeWithContentDescription("Vocal").performClick()
        // SystemClock.sleep under Robolectric advances the clock by 3 s, which the note's duration
        // is taken from.
        SystemClock.sleep(3_000)
        compose.onNodeWithContentDescription("Vocal").performClick()
        // A's side must see a voice message lasting 3 s whose local media file holds exactly the
        // 2,048 bytes the shadow wrote.
        awaitUntil("voice") { vmA.messages.value.any { it.kind == "voice" && it.audioDurationSec?.toInt() == 3 && File(Uri.parse(it.mediaUrl).path!!).length() == 2_048L } }
        val notifications = FirebaseFirestore.getInstance().collection("profiles").document(a).collection("notifications")
        // The notification body names B's nickname and says a voice message was sent.
        awaitUntil("notified") { !notifications.whereEqualTo("body", "Bea$tag vous a envoyé un message vocal.").get().result.isEmpty }
    }

    @Test
    fun theNotificationsListFollowsTheUserItWasLastAskedFor() {
        val a = signIn().uid
        val b = signIn().uid
        // Observes A, then refreshes and observes B. The list must end up following B, the user
        // asked for last.
        val store = NotificationsStore().apply { observe(a); refresh(b); observe(b) }
        FirebaseFirestore.getInstance().collection("profiles").document(b).collection("notifications")
            .add(mapOf("title" to "Pour B $tag", "body" to "Bonjour", "type" to "follow", "createdAt" to Timestamp.now()))
        // B's notification is added only after the store was switched, so it can only arrive
        // through the listener for B.
        awaitUntil("B's notification") { store.notifications.value.any { it.title == "Pour B $tag" } }
        // stop ends the store's listening, so it does not keep running into the next test.
        store.stop()
    }

    /** The device's photo picker, answering one picked picture. */
    private val picker = object : ActivityResultRegistryOwner {
        // Whatever contract is launched, onLaunch writes a 6 by 6 PNG into the cache dir and
        // answers at once with that file's Uri.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                val file = File(app.cacheDir, "chat-photo.png")
                file.outputStream().use { Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                dispatchResult(requestCode, Uri.fromFile(file))
            }
        }
    }

    @Test
    fun aPhotoAndAnEmojiReactionReachTheSender() {
        val (vmA, _) = aContactsB("Photo ? $tag")
        val vmB = MessagesViewModel(app)
        compose.setContent {
            // Providing this owner makes the pane's picker launch go to the registry above instead
            // of a real activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                RealtimeMessagesPane(vmB, FirebaseAuth.getInstance().currentUser, false, HomeViewModel(), SessionManager(app), localization)
            }
        }
        waitForText("Andre$tag")
        compose.onNodeWithText("Andre$tag").performClick()
        waitForText("Photo ? $tag")
        compose.onNodeWithContentDescription("Photo").performClick()
        // A must receive an image message that carries a media URL.
        awaitUntil("photo") { vmA.messages.value.any { it.kind == "image" && it.mediaUrl != null } }

        compose.onNodeWithText("Photo ? $tag").performTouchInput { longClick() }
        // The heart emoji offered after the long press reacts to A's message.
        compose.onNodeWithText("❤️").performClick()
        // A's copy of the message must list the heart among its reactions.
        awaitUntil("reaction") { vmA.messages.value.any { it.text == "Photo ? $tag" && it.reactions?.values?.contains("❤️") == true } }
    }
}
