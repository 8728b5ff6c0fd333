/*
 * Tracks whether the app has a signed-in Firebase user, a visitor session or neither, and exposes
 * that state to the UI as StateFlows. Each time Firebase reports a signed-in user, the listener
 * registers the messaging token and then runs the profile checks in a fixed chain: a ban check,
 * then the one-year inactivity check. Only if neither check forces a sign-out does it clear any
 * pending deletion and stamp the last activity. Every check reads and writes the same "profiles"
 * document, keyed by uid, and every sign-out, whether asked for or forced, goes through signOut.
 */
package com.lanvato.pro.managers

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lanvato.pro.messaging.FcmTokenRegistrar
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionManager(context: Context) {

    private val appContext = context.applicationContext
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * 365 days in milliseconds, 365 × 24 × 60 × 60 × 1000 = 31,536,000,000, compared strictly
     * against the gap since the last recorded activity.
     */
    private val inactivityThresholdMs = 365L * 24 * 60 * 60 * 1000

    /**
     * Seeded from the cached Firebase user, so a returning user starts authenticated before the
     * listener fires; visitor mode also sets it true, so it means past the login screen, not
     * holding a Firebase account.
     */
    private val _isAuthenticated = MutableStateFlow(auth.currentUser != null)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    private val _isVisitorMode = MutableStateFlow(false)
    val isVisitorMode: StateFlow<Boolean> = _isVisitorMode.asStateFlow()

    private val _user = MutableStateFlow<FirebaseUser?>(auth.currentUser)
    val user: StateFlow<FirebaseUser?> = _user.asStateFlow()

    // Message shown to the user after a forced sign-out, such as a ban.
    private val _authNotice = MutableStateFlow<String?>(null)
    val authNotice: StateFlow<String?> = _authNotice.asStateFlow()

    init {
        // Firebase calls this listener once on registration and again on every sign-in or
        // sign-out, so the profile checks run for each such event.
        auth.addAuthStateListener { firebaseAuth ->
            val firebaseUser = firebaseAuth.currentUser
            _user.value = firebaseUser
            if (firebaseUser != null) {
                _isAuthenticated.value = true
                _isVisitorMode.value = false
                FcmTokenRegistrar.sync(appContext, firebaseUser.uid)
                // Order matters: a banned user is signed out before any inactivity or reactivation
                // write, and a pending deletion is cancelled only when neither check forced a
                // sign-out, so signing in again reactivates a deactivated account.
                enforceBanPolicyIfNeeded(firebaseUser.uid) { banned ->
                    if (!banned) {
                        enforceInactivityDeletionIfNeeded(firebaseUser.uid) { forced ->
                            if (!forced) {
                                cancelPendingDeletionIfNeeded(firebaseUser.uid)
                                touchLastActiveIfNeeded(firebaseUser.uid)
                            }
                        }
                    }
                }
            } else if (!_isVisitorMode.value) {
                _isAuthenticated.value = false
            }
        }
    }

    fun signInWithCredential(
        credential: AuthCredential,
        onSuccess: (() -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null
    ) {
        auth.signInWithCredential(credential)
            .addOnSuccessListener {
                _isAuthenticated.value = true
                _isVisitorMode.value = false
                onSuccess?.invoke()
            }
            .addOnFailureListener { error ->
                onError?.invoke(error)
            }
    }

    fun signInWithEmailPassword(
        email: String,
        password: String,
        onError: ((String) -> Unit)? = null
    ) {
        // Clears a ban notice left by an earlier forced sign-out before the new attempt.
        _authNotice.value = null
        val cleanEmail = email.trim()
        if (cleanEmail.isEmpty() || password.isEmpty()) {
            onError?.invoke("Saisissez email et mot de passe.")
            return
        }
        // Only failures are handled here; on success the auth listener updates the flags and runs
        // the profile checks. A non-Firebase exception yields an empty code and so the generic
        // message, and invalid emails are grouped with unknown users.
        auth.signInWithEmailAndPassword(cleanEmail, password)
            .addOnFailureListener { error ->
                val code = (error as? FirebaseAuthException)?.errorCode.orEmpty()
                val message = when (code) {
                    "ERROR_USER_NOT_FOUND",
                    "ERROR_INVALID_EMAIL" ->
                        "Vous n'avez pas de compte. Veuillez continuer avec \uf8ff ou Google pour vous connecter ou vous inscrire."
                    "ERROR_WRONG_PASSWORD",
                    "ERROR_INVALID_CREDENTIAL" ->
                        "Veuillez vérifier votre mot de passe et réessayer."
                    else ->
                        "Connexion email impossible pour le moment. Utilisez \uf8ff ou Google."
                }
                onError?.invoke(message)
            }
    }

    /**
     * Touches no Firebase state; it relies on the listener's else branch keeping the authenticated
     * flag true while visitor mode is on.
     */
    fun continueAsVisitor() {
        _isAuthenticated.value = true
        _isVisitorMode.value = true
    }

    /**
     * A null user leaves all state unchanged, and unlike the auth listener this path runs no ban
     * or inactivity check.
     */
    fun handleAuthResult(user: FirebaseUser?) {
        if (user != null) {
            _user.value = user
            _isAuthenticated.value = true
            _isVisitorMode.value = false
            FcmTokenRegistrar.sync(appContext, user.uid)
        }
    }

    fun signOut() {
        // The install token is removed while the uid is still readable, before auth.signOut clears
        // the current user.
        auth.currentUser?.uid?.let { uid ->
            FcmTokenRegistrar.removeInstallToken(appContext, uid)
        }
        // Clears the locally cached Firestore data; the returned task's result is not checked.
        db.clearPersistence()
        auth.signOut()
        _isAuthenticated.value = false
        _isVisitorMode.value = false
        _user.value = null
    }

    fun clearAuthNotice() {
        _authNotice.value = null
    }

    fun requestAccountDeletion(onDone: (Exception?) -> Unit) {
        // With no current user it reports success with null and writes nothing.
        val uid = _user.value?.uid ?: run {
            onDone(null)
            return
        }
        val now = Date()
        // Deletion is scheduled 30 × 86,400,000 = 2,592,000,000 ms after the device clock's now;
        // the merge keeps the profile's other fields.
        val deleteAfter = Date(now.time + 30L * 24L * 60L * 60L * 1000L)
        db.collection("profiles").document(uid)
            .set(
                mapOf(
                    "accountStatus" to "deactivated",
                    "deletionRequestedAt" to Timestamp(now),
                    "deleteAfterAt" to Timestamp(deleteAfter),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .addOnCompleteListener { task ->
                if (task.isSuccessful) signOut()
                // Signs out only after a successful write, and onDone gets the task's exception,
                // or null on success.
                onDone(task.exception)
            }
    }

    /**
     * Reactivates when the status is "deactivated" in any letter case or any deleteAfterAt value
     * exists, setting "active" and deleting both deletion timestamps; read and write failures are
     * ignored.
     */
    private fun cancelPendingDeletionIfNeeded(uid: String) {
        db.collection("profiles").document(uid).get()
            .addOnSuccessListener { snap ->
                val status = snap.getString("accountStatus")?.lowercase().orEmpty()
                val hasPending = snap.get("deleteAfterAt") != null
                if (status == "deactivated" || hasPending) {
                    db.collection("profiles").document(uid)
                        .set(
                            mapOf(
                                "accountStatus" to "active",
                                "deletionRequestedAt" to FieldValue.delete(),
                                "deleteAfterAt" to FieldValue.delete(),
                                "updatedAt" to FieldValue.serverTimestamp()
                            ),
                            SetOptions.merge()
                        )
                }
            }
    }

    /**
     * Last activity falls back from lastActiveAt to updatedAt to createdAt, and with none of them
     * the current time is used, so such a profile is never judged inactive. For example,
     * lastActiveAt 366 days ago gives a gap above 31,536,000,000 ms, so the profile is deactivated
     * with deleteAfterAt set to now. A read failure reports false, letting the chain go on to
     * reactivation.
     */
    private fun enforceInactivityDeletionIfNeeded(uid: String, onDone: (Boolean) -> Unit) {
        db.collection("profiles").document(uid).get()
            .addOnSuccessListener { snap ->
                val lastActiveTs = snap.getTimestamp("lastActiveAt")
                    ?: snap.getTimestamp("updatedAt")
                    ?: snap.getTimestamp("createdAt")
                val lastActiveMs = lastActiveTs?.toDate()?.time ?: System.currentTimeMillis()
                val inactiveTooLong = (System.currentTimeMillis() - lastActiveMs) > inactivityThresholdMs

                if (!inactiveTooLong) {
                    onDone(false)
                    return@addOnSuccessListener
                }

                db.collection("profiles").document(uid)
                    .set(
                        mapOf(
                            "accountStatus" to "deactivated",
                            "deletionReason" to "inactive_1y",
                            "deletionRequestedAt" to Timestamp.now(),
                            "deleteAfterAt" to Timestamp.now(),
                            "updatedAt" to FieldValue.serverTimestamp()
                        ),
                        SetOptions.merge()
                    )
                    .addOnCompleteListener {
                        // Runs on completion whether or not the write succeeded, so the user is
                        // signed out either way.
                        signOut()
                        onDone(true)
                    }
            }
            .addOnFailureListener { onDone(false) }
    }

    /**
     * update, unlike a merged set, fails if the profile document does not exist, and that failure
     * is not observed here.
     */
    private fun touchLastActiveIfNeeded(uid: String) {
        db.collection("profiles").document(uid)
            .update(
                mapOf(
                    "lastActiveAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
    }

    /**
     * Only the status "banned", in any letter case, triggers the sign-out; a read failure counts
     * as not banned.
     */
    private fun enforceBanPolicyIfNeeded(uid: String, onDone: (Boolean) -> Unit) {
        db.collection("profiles").document(uid).get()
            .addOnSuccessListener { snap ->
                val status = snap.getString("accountStatus")?.lowercase().orEmpty()
                if (status != "banned") {
                    onDone(false)
                    return@addOnSuccessListener
                }

                val reason = snap.getString("banReason")?.trim().orEmpty()
                // The notice is set before signOut, which does not clear it, so the UI can still
                // show it after the forced sign-out.
                _authNotice.value = if (reason.isNotEmpty()) {
                    "Profil banni.\nMotif: $reason"
                } else {
                    "Profil banni."
                }
                signOut()
                onDone(true)
            }
            .addOnFailureListener { onDone(false) }
    }
}
