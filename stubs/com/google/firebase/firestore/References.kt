// Stand-in for firebase-firestore (not served here): document and collection references and
// queries over the in-process database (equality, in, array-contains, order, limit).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.security.SecureRandom

private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
private val random = SecureRandom()

internal fun newId() = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.snapshot(this))
    // The source is ignored, so CACHE still reads the full data. Firestore fails a CACHE read when
    // the document is not cached.
    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write.Set(path, data, false)))
    // Any SetOptions is treated as a plain merge of the whole map. With Firestore,
    // SetOptions.mergeFields writes only the named fields.
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = db.commit(listOf(Write.Set(path, data, true)))
    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write.Update(path, data)))
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        db.batch().update(this, field, value, *moreFieldsAndValues).commit()
    fun delete(): Task<Void> = db.commit(listOf(Write.Delete(path)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ db.snapshot(this) }) { _, current -> listener.onEvent(current as DocumentSnapshot, null) }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}

class FieldPath private constructor() {
    companion object {
        private val DOCUMENT_ID = FieldPath()

        @JvmStatic
        fun documentId(): FieldPath = DOCUMENT_ID
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val max: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(test: (DocumentSnapshot) -> Boolean) = Query(db, collectionPath, filters + test, order, max)

    fun whereEqualTo(field: String, value: Any?) = resolve(value, null).let { v -> where { sameValue(it.get(field), v) } }
    fun whereEqualTo(fieldPath: FieldPath, value: Any?) = where { it.id == value }
    fun whereIn(field: String, values: List<Any?>) = values.map { resolve(it, null) }.let { vs -> where { doc -> vs.any { sameValue(doc.get(field), it) } } }
    fun whereIn(fieldPath: FieldPath, values: List<Any?>) = where { it.id in values }
    fun whereArrayContains(field: String, value: Any) =
        resolve(value, null).let { v -> where { doc -> (doc.get(field) as? List<*>).orEmpty().any { sameValue(it, v) } } }
    fun orderBy(field: String) = orderBy(field, Direction.ASCENDING)
    fun orderBy(field: String, direction: Direction) = Query(db, collectionPath, filters, field to direction, max)
    fun limit(limit: Long) = Query(db, collectionPath, filters, order, limit)

    internal fun run(): QuerySnapshot = synchronized(db.lock) {
        val prefix = "$collectionPath/"
        var rows = db.docs.entries
            .filter { (path, _) -> path.startsWith(prefix) && path.indexOf('/', prefix.length) < 0 }
            .map { (path, data) -> QueryDocumentSnapshot(DocumentReference(db, path), data) }
            .filter { doc -> filters.all { it(doc) } }
            .sortedBy { it.id }
        order?.let { (field, direction) ->
            rows = rows.filter { it.get(field) != null }.sortedWith { a, b -> compareStored(a.get(field), b.get(field)) }
            if (direction == Direction.DESCENDING) rows = rows.reversed()
        }
        max?.let { rows = rows.take(it.toInt()) }
        QuerySnapshot(rows, emptyList())
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())
    fun get(source: Source): Task<QuerySnapshot> = get()

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ run().documents }) { previous, current ->
            val before = (previous as List<*>?).orEmpty().filterIsInstance<QueryDocumentSnapshot>().associateBy { it.id }
            val after = (current as List<*>).filterIsInstance<QueryDocumentSnapshot>()
            val changes = after.mapIndexedNotNull { i, doc ->
                val old = before[doc.id]
                when {
                    old == null -> DocumentChange(DocumentChange.Type.ADDED, doc, -1, i)
                    // Both indices are the document's current position. Firestore gives oldIndex
                    // as its position in the previous snapshot.
                    old != doc -> DocumentChange(DocumentChange.Type.MODIFIED, doc, i, i)
                    else -> null
                }
            } + before.values.filter { old -> after.none { it.id == old.id } }
                .map { DocumentChange(DocumentChange.Type.REMOVED, it, -1, -1) }
            listener.onEvent(QuerySnapshot(after, changes), null)
        }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    val id: String get() = collectionPath.substringAfterLast('/')
    val path: String get() = collectionPath

    fun document(): DocumentReference = document(newId())
    fun document(documentPath: String) = DocumentReference(db, "$collectionPath/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        return ref.set(data).exception?.let { Tasks.forException(it) } ?: Tasks.forResult(ref)
    }
}

private fun rank(v: Any?) = when (v) {
    null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5
}

internal fun sameValue(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

@Suppress("UNCHECKED_CAST")
internal fun compareStored(a: Any?, b: Any?): Int = when {
    rank(a) != rank(b) -> rank(a) - rank(b)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is Comparable<*> -> (a as Comparable<Any>).compareTo(b as Any)
    else -> 0
}
