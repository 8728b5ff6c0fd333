package com.lanvato.pro.managers

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.newEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val session = SessionManager(ApplicationProvider.getApplicationContext())

    @Test
    fun signsInWithEmailAndPasswordAndRefusesAWrongPassword() {
        val email = newEmail()
        session.signInWithEmailPassword(email, "secret1")
        awaitUntil("sign-in") { session.isAuthenticated.value && session.user.value?.email == email }

        session.signOut()
        assertFalse(session.isAuthenticated.value)
        var error: String? = null
        session.signInWithEmailPassword(email, "wrong", onError = { error = it })
        awaitUntil("error") { error != null }
        assertEquals("Veuillez vérifier votre mot de passe et réessayer.", error)
        assertFalse(session.isAuthenticated.value)
    }

    @Test
    fun aBannedProfileIsSignedOutWithTheBanNotice() {
        val email = newEmail("banned")
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword(email, "secret1")
        val uid = auth.currentUser!!.uid
        FirebaseFirestore.getInstance().collection("profiles").document(uid)
            .set(mapOf("accountStatus" to "banned", "banReason" to "Spam"), SetOptions.merge())
        session.signOut()

        session.signInWithEmailPassword(email, "secret1")
        awaitUntil("ban notice") { session.authNotice.value != null }
        assertEquals("Profil banni.\nMotif: Spam", session.authNotice.value)
        awaitUntil("sign-out") { !session.isAuthenticated.value }
        assertNull(auth.currentUser)
    }
}
