package com.lanvato.pro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Runs the main looper (where Firebase callbacks land) until [done] holds, or fails after 5 s. */
fun awaitUntil(what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    // The condition is checked before each idle, so one that already holds returns without running
    // the looper.
    while (!done()) {
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        // Idling runs the work queued on the main looper. The short sleep gives work from other
        // threads time to post to it.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Scrolls the list that holds [text] to it (lazy items off screen aren't composed yet); nothing when no list has it. */
fun SemanticsNodeInteractionsProvider.reveal(text: String) {
    // Tries each scrollable list in turn and stops at the first that can scroll to the text. Lists
    // that fail are skipped without error.
    val lists = onAllNodes(hasScrollToNodeAction())
    (0 until lists.fetchSemanticsNodes().size).firstOrNull { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
}

/** Scrolls to [text] and taps it. */
fun SemanticsNodeInteractionsProvider.tap(text: String) {
    // Without this scroll, onNodeWithText fails on a lazy item that is not composed yet.
    reveal(text)
    onNodeWithText(text).performClick()
}

/** What [activity]'s window shows (captureToImage times out under Robolectric). */
fun drawWindow(activity: Activity): Bitmap {
    val view = activity.window.decorView
    // The window must be laid out first, since createBitmap throws on a zero width or height.
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/**
 * Robolectric gives each test its own data dir, but FileProvider keeps the roots it read first in a
 * static cache: forgetting them lets this test's app share files from its own cache dir.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** A fresh address, so each test has its own account in the process-wide stand-ins. */
fun newEmail(prefix: String = "user") = "$prefix${UUID.randomUUID().toString().take(8)}@example.com"

/** Signs a fresh (or the given) email account in through the Auth stand-in. */
fun signIn(email: String = newEmail()): FirebaseUser {
    val auth = FirebaseAuth.getInstance()
    auth.signInWithEmailAndPassword(email, "secret1")
    // Read right after the call without waiting on its task, so this relies on the sign-in having
    // taken effect already.
    return auth.currentUser!!
}

fun setProfile(uid: String, vararg fields: Pair<String, Any>) {
    // Merges the fields into the profile document and leaves its other fields as they are.
    FirebaseFirestore.getInstance().collection("profiles").document(uid).set(mapOf(*fields), SetOptions.merge())
}

/** An active marketplace listing as the sell flow stores it; returns its id. */
fun addProduct(sellerId: String, title: String, category: String = "Électronique", price: Double = 10.0, status: String = "active"): String {
    // document() with no path picks a new id up front, so the stored "id" field matches the
    // document's own id.
    val ref = FirebaseFirestore.getInstance().collection("products").document()
    ref.set(
        mapOf(
            "id" to ref.id, "title" to title, "description" to "", "price" to price, "currency" to "USD",
            "imageUrls" to listOf<String>(), "category" to category, "city" to "Kinshasa", "sellerId" to sellerId,
            "status" to status, "showInMarketplace" to true, "createdAt" to Timestamp.now()
        )
    )
    return ref.id
}
