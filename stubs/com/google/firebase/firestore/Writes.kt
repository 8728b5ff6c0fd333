// Stand-in for firebase-firestore (not served here): the writes of the in-process database
// (set, set-merge, update with dotted paths, delete), batches and transactions, and the
// FieldValue sentinels they resolve.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import java.util.Date

internal sealed class Write(val path: String) {
    abstract fun applyTo(docs: MutableMap<String, Map<String, Any?>>)

    class Set(path: String, private val data: Map<String, Any?>, private val merge: Boolean) : Write(path) {
        override fun applyTo(docs: MutableMap<String, Map<String, Any?>>) {
            // A FieldValue.delete() in data is silently dropped here even without merge, while the
            // real SDK rejects it with IllegalArgumentException outside update() and set() with
            // merge.
            docs[path] = mergeInto(if (merge) docs[path].orEmpty() else emptyMap(), data)
        }
    }

    class Update(path: String, private val fields: Map<String, Any?>) : Write(path) {
        override fun applyTo(docs: MutableMap<String, Map<String, Any?>>) {
            val old = docs[path] ?: throw FirebaseFirestoreException(
                "No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
            )
            var doc = old
            fields.forEach { (field, value) -> doc = setAt(doc, field.split('.'), value) }
            docs[path] = doc
        }
    }

    class Delete(path: String) : Write(path) {
        override fun applyTo(docs: MutableMap<String, Map<String, Any?>>) {
            docs.remove(path)
        }
    }
}

/** Deep merge: nested maps merge key by key, other values replace. */
private fun mergeInto(old: Map<String, Any?>, new: Map<*, *>): Map<String, Any?> {
    val out = LinkedHashMap(old)
    new.forEach { (k, v) ->
        val key = k.toString()
        val previous = out[key]
        when {
            v === FieldValue.Delete -> out.remove(key)
            v is Map<*, *> -> out[key] = mergeInto(previous as? Map<String, Any?> ?: emptyMap(), v)
            else -> out[key] = resolve(v, previous)
        }
    }
    return out
}

private fun setAt(doc: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
    val out = LinkedHashMap(doc)
    val key = path.first()
    if (path.size > 1) {
        out[key] = setAt(out[key] as? Map<String, Any?> ?: emptyMap(), path.drop(1), value)
    } else if (value === FieldValue.Delete) {
        out.remove(key)
    } else {
        out[key] = resolve(value, out[key])
    }
    return out
}

/** A value as stored: sentinels resolved against the old value, whole numbers as Long. */
internal fun resolve(value: Any?, old: Any?): Any? = when (value) {
    is FieldValue -> value.resolve(old)
    is Map<*, *> -> mergeInto(emptyMap(), value)
    is List<*> -> value.map { resolve(it, null) }
    is Array<*> -> value.map { resolve(it, null) }
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    else -> value
}

abstract class FieldValue internal constructor() {
    internal abstract fun resolve(old: Any?): Any?

    internal object Delete : FieldValue() {
        override fun resolve(old: Any?) = null
    }

    private object ServerTimestamp : FieldValue() {
        /**
         * Resolves to the device clock at the moment the write is applied, not to server time as
         * in the real SDK.
         */
        override fun resolve(old: Any?) = Timestamp.now()
    }

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        /**
         * Only the old list is checked, so arrayUnion("a", "a") on an empty list gives [a, a],
         * while the real union also skips repeats among its own arguments and gives [a].
         */
        override fun resolve(old: Any?) = (old as? List<*>).orEmpty().let { list -> list + elements.filter { it !in list } }
    }

    private class ArrayRemove(val elements: List<Any?>) : FieldValue() {
        override fun resolve(old: Any?) = (old as? List<*>).orEmpty().filter { it !in elements }
    }

    private class Increment(val by: Number) : FieldValue() {
        override fun resolve(old: Any?): Any = when {
            // Long plus Long wraps around on overflow here, while the real increment saturates at
            // Long.MAX_VALUE or Long.MIN_VALUE.
            old is Long && by is Long -> old + by
            old is Number -> old.toDouble() + by.toDouble()
            else -> by
        }
    }

    companion object {
        @JvmStatic fun delete(): FieldValue = Delete
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map { resolve(it, null) })
        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.map { resolve(it, null) })
        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
        @JvmStatic fun increment(d: Double): FieldValue = Increment(d)
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

private fun fieldPairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
    val fields = linkedMapOf(field to value)
    more.toList().chunked(2).forEach { (k, v) -> fields[k.toString()] = v }
    return fields
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write.Set(ref.path, data, false) }
    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions) = apply { writes += Write.Set(ref.path, data, true) }
    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write.Update(ref.path, data) }
    fun update(ref: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?) =
        apply { writes += Write.Update(ref.path, fieldPairs(field, value, moreFieldsAndValues)) }
    fun delete(ref: DocumentReference) = apply { writes += Write.Delete(ref.path) }
    /**
     * The batch stays usable after commit, so the same writes can be committed again, while the
     * real WriteBatch throws IllegalStateException on any use after commit().
     */
    fun commit(): Task<Void> = db.commit(writes.toList())

    fun interface Function {
        fun apply(batch: WriteBatch)
    }
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    /**
     * Reads the committed state at once, with no check that reads come before writes, while the
     * real transaction fails a get() made after a write.
     */
    fun get(ref: DocumentReference): DocumentSnapshot = db.snapshot(ref)
    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write.Set(ref.path, data, false) }
    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions) = apply { writes += Write.Set(ref.path, data, true) }
    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write.Update(ref.path, data) }
    fun update(ref: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?) =
        apply { writes += Write.Update(ref.path, fieldPairs(field, value, moreFieldsAndValues)) }
    fun delete(ref: DocumentReference) = apply { writes += Write.Delete(ref.path) }

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }
}
