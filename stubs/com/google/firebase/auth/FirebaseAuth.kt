// Stand-in for firebase-auth (not served here; no sign-in server exists): a plain sign-in
// stand-in. An email is registered with its password the first time it signs in; after that a
// wrong password is refused. A credential signs in the account it names. Auth-state listeners
// are called on the main thread when added and on each change.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** What a sign-in provider hands over: the account it vouches for. */
open class AuthCredential(val provider: String, internal val email: String, internal val name: String?)

class AuthResult internal constructor(val user: FirebaseUser)

class GetTokenResult internal constructor(val claims: Map<String, Any>)

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long, val lastSignInTimestamp: Long)

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    val isEmailVerified: Boolean,
    val metadata: FirebaseUserMetadata?
) {
    /**
     * Custom claims per account: the emails the system property "lanvato.auth.admins" lists
     * (comma-separated) carry admin = true; no account has claims by default.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        // forceRefresh is ignored and the property is read on every call, so claims change at
        // once. Firebase returns the cached token's claims unless a refresh is forced.
        val admins = System.getProperty("lanvato.auth.admins").orEmpty().split(',').map { it.trim().lowercase() }
        val isAdmin = email != null && email.lowercase() in admins
        return Tasks.forResult(GetTokenResult(if (isAdmin) mapOf("admin" to true) else emptyMap()))
    }

    fun delete(): Task<Void> = FirebaseAuth.getInstance().deleteAccount(this)
}

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String?)

    private val accounts = HashMap<String, Account>()
    private val listeners = mutableListOf<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners += listener }
        main.post { if (synchronized(listeners) { listener in listeners }) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners -= listener }
    }

    /**
     * Tasks here are returned already complete. Firebase completes them later, after a server
     * round trip.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        val key = email.trim().lowercase()
        if (!EMAIL.matches(key)) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."))
        }
        // An unknown email is signed up here. Firebase Auth instead fails sign-in for an account
        // that does not exist.
        val account = accounts.getOrPut(key) { Account(newUser(key, null, verified = false), password) }
        if (account.password != password) {
            return Tasks.forException(FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."))
        }
        signedIn(account.user)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(accounts) {
        val key = credential.email.trim().lowercase()
        if (!EMAIL.matches(key)) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The credential names no account."))
        }
        val account = accounts.getOrPut(key) { Account(newUser(key, credential.name, verified = true), null) }
        signedIn(account.user)
    }

    fun signOut() = changeUser(null)

    internal fun deleteAccount(user: FirebaseUser): Task<Void> {
        synchronized(accounts) { accounts.values.removeAll { it.user.uid == user.uid } }
        if (currentUser?.uid == user.uid) changeUser(null)
        return Tasks.forResult(null)
    }

    private fun newUser(email: String, name: String?, verified: Boolean) = System.currentTimeMillis().let { now ->
        FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email, name, null, verified,
            FirebaseUserMetadata(now, now))
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        changeUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        synchronized(listeners) { listeners.toList() }.forEach { listener ->
            main.post { if (synchronized(listeners) { listener in listeners }) listener.onAuthStateChanged(this) }
        }
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
