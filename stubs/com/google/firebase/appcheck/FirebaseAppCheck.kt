// Stand-in for firebase-appcheck (not served here): accepts a provider factory and does nothing
// else; no App Check token is ever requested by the app.
package com.google.firebase.appcheck

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    /**
     * Ignored here, unlike the real SDK.
     */
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) = Unit

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance() = instance
    }
}
