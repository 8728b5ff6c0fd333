/*
 * Checks that signing in through the session manager refuses a profile marked banned. The account
 * is created through Firebase Auth, its profile is flagged with a ban reason, and the session is
 * signed out. Signing in again then has to produce a notice built from the reason and end with no
 * current Auth user. Both waits run the main looper, where the Firebase callbacks land.
 */
package com.lanvato.pro.managers

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.newEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val session = SessionManager(ApplicationProvider.getApplicationContext())

    @Test
    fun aBannedProfileIsSignedOutWithTheBanNotice() {
        val email = newEmail("banned")
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword(email, "secret1")
        val uid = auth.currentUser!!.uid
        // Merge adds the ban status and reason without replacing the rest of the profile document.
        FirebaseFirestore.getInstance().collection("profiles").document(uid)
            .set(mapOf("accountStatus" to "banned", "banReason" to "Spam"), SetOptions.merge())
        // Signs out first, so the ban has to be caught by the manager's own sign-in rather than by
        // the session already open from the direct Auth call above.
        session.signOut()

        session.signInWithEmailPassword(email, "secret1")
        awaitUntil("ban notice") { session.authNotice.value != null }
        // The notice carries a fixed French prefix, a line break, then the stored ban reason.
        assertEquals("Profil banni.\nMotif: Spam", session.authNotice.value)
        awaitUntil("sign-out") { !session.isAuthenticated.value }
        assertNull(auth.currentUser)
    }
}
