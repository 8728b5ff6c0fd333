// Stand-in for firebase-firestore (not served here): settings and the error type. Cache
// settings are accepted and have no effect on the in-process database.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}

interface LocalCacheSettings

class PersistentCacheSettings private constructor() : LocalCacheSettings {
    class Builder internal constructor() {
        fun build() = PersistentCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class FirebaseFirestoreSettings private constructor(val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cache: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings) = apply { cache = settings }
        fun build() = FirebaseFirestoreSettings(cache)
    }
}
