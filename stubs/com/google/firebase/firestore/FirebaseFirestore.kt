// Stand-in for firebase-firestore (not served here): one in-process document database behind
// every FirebaseFirestore.getInstance(). Documents are maps held by path; snapshot listeners are
// answered on the main thread when they register and after each write that changes their result.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val lock = Any()
    internal val docs = HashMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch>()
    private val main = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    fun runBatch(function: WriteBatch.Function): Task<Void> {
        val batch = batch()
        function.apply(batch)
        return batch.commit()
    }

    /**
     * Runs once under the lock, without the real SDK's retries on contention.
     */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = synchronized(lock) {
        try {
            val transaction = Transaction(this)
            val result = function.apply(transaction)
            val committed = commit(transaction.writes)
            committed.exception?.let { Tasks.forException(it) } ?: Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Cache settings have no meaning for an in-process database. */
    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) = Unit

    /** Clears the local cache only: the documents (the server's data) stay. */
    fun clearPersistence(): Task<Void> = Tasks.forResult(null)

    /** Applies the writes at once, or none when one fails; then answers the listeners. */
    internal fun commit(writes: List<Write>): Task<Void> = synchronized(lock) {
        val staged = HashMap(docs)
        try {
            writes.forEach { it.applyTo(staged) }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        docs.clear()
        docs.putAll(staged)
        watches.toList().forEach { it.refresh() }
        Tasks.forResult(null)
    }

    internal fun snapshot(ref: DocumentReference) = synchronized(lock) { DocumentSnapshot(ref, docs[ref.path]) }

    internal fun watch(read: () -> Any, deliver: (previous: Any?, current: Any) -> Unit): ListenerRegistration =
        synchronized(lock) { Watch(read, deliver).also { watches += it; it.refresh() } }

    internal inner class Watch(val read: () -> Any, val deliver: (Any?, Any) -> Unit) : ListenerRegistration {
        private var last: Any? = null
        @Volatile private var active = true

        fun refresh() {
            val previous = last
            val current = read()
            if (previous != null && previous == current) return
            last = current
            main.post { if (active) deliver(previous, current) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}
