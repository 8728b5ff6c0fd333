// Stand-in for firebase-firestore (not served here): snapshots of documents and queries read
// from the in-process database, with the typed getters the app calls.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists() = fields != null

    /** A field's value; a dotted path reads inside maps. */
    operator fun get(field: String): Any? =
        field.split('.').fold(fields as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }

    private inline fun <reified T> typed(field: String): T? = when (val v = get(field)) {
        null -> null
        is T -> v
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.simpleName}, but a ${v.javaClass.simpleName}")
    }

    fun getString(field: String): String? = typed(field)
    fun getBoolean(field: String): Boolean? = typed(field)
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()
    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()
    fun getTimestamp(field: String): Timestamp? = typed(field)

    /**
     * Equality covers only the reference and the field values, while the real DocumentSnapshot
     * also compares its Firestore instance and its snapshot metadata.
     */
    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.fields == fields
    override fun hashCode() = reference.hashCode() * 31 + fields.hashCode()
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any> get() = super.data!!
}

class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs
    val isEmpty: Boolean get() = docs.isEmpty()
    fun size() = docs.size
    override fun iterator() = docs.iterator()
}

class DocumentChange internal constructor(
    val type: Type,
    val document: QueryDocumentSnapshot,
    val oldIndex: Int,
    val newIndex: Int
) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
