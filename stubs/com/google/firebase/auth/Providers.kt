// Stand-in for firebase-auth's credential providers (no sign-in server exists here): a provider's
// credential names the account it vouches for by its id token, here the account's email.
package com.google.firebase.auth

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google.com", idToken.orEmpty(), null)
}

class OAuthProvider private constructor() {
    class CredentialBuilder internal constructor(private val providerId: String) {
        private var idToken: String? = null
        fun setIdToken(idToken: String) = apply { this.idToken = idToken }
        fun build(): AuthCredential = AuthCredential(providerId, idToken.orEmpty(), null)
    }

    companion object {
        @JvmStatic
        fun newCredentialBuilder(providerId: String) = CredentialBuilder(providerId)
    }
}
