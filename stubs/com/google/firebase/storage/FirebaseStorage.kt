// Stand-in for firebase-storage (not served here): objects are files under the app's files dir
// (firebase-storage/<path>); the download URL of an object is its file:// Uri.
package com.google.firebase.storage

import android.app.Application
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File

class FirebaseStorage private constructor(private val root: File) {
    val reference: StorageReference get() = StorageReference(root, "")

    companion object {
        private val shared by lazy {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
            FirebaseStorage(File(app.filesDir, "firebase-storage"))
        }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

class StorageException internal constructor(val errorCode: Int, message: String) : FirebaseException(message) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
        const val ERROR_BUCKET_NOT_FOUND = -13011
        const val ERROR_PROJECT_NOT_FOUND = -13012
        const val ERROR_QUOTA_EXCEEDED = -13013
        const val ERROR_NOT_AUTHENTICATED = -13020
        const val ERROR_NOT_AUTHORIZED = -13021
        const val ERROR_RETRY_LIMIT_EXCEEDED = -13030
        const val ERROR_INVALID_CHECKSUM = -13031
        const val ERROR_CANCELED = -13040
    }
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null
        fun setContentType(contentType: String?) = apply { this.contentType = contentType }
        fun build() = StorageMetadata(contentType)
    }
}

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)

class StorageReference internal constructor(private val root: File, val path: String) {
    private val file get() = File(root, path)
    val name: String get() = path.substringAfterLast('/')

    fun child(pathString: String) =
        StorageReference(root, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * The metadata argument, and its content type with it, is not stored, unlike the real SDK,
     * which keeps it on the uploaded object.
     */
    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): UploadTask = upload(bytes.size.toLong()) { file.writeBytes(bytes) }

    fun putFile(uri: Uri, metadata: StorageMetadata): UploadTask {
        val source = File(requireNotNull(uri.path) { "Not a file Uri: $uri" })
        return upload(source.length()) { source.copyTo(file, overwrite = true) }
    }

    /**
     * The bytes are written synchronously on the calling thread, so the task is already complete
     * when it is returned, while the real upload runs in the background.
     */
    private fun upload(size: Long, write: () -> Unit): UploadTask = UploadTask(
        try {
            file.parentFile?.mkdirs()
            write()
            Tasks.forResult(UploadTask.TaskSnapshot(size, size, this))
        } catch (e: Exception) {
            Tasks.forException(StorageException(StorageException.ERROR_UNKNOWN, e.message ?: "Upload failed"))
        }
    )

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else notFound()

    fun delete(): Task<Void> = if (file.isFile && file.delete()) Tasks.forResult(null) else notFound()

    fun listAll(): Task<ListResult> {
        val children = file.listFiles().orEmpty().sortedBy { it.name }
        return Tasks.forResult(ListResult(
            children.filter { it.isFile }.map { child(it.name) },
            children.filter { it.isDirectory }.map { child(it.name) }
        ))
    }

    private fun <T> notFound(): Task<T> =
        Tasks.forException(StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location: $path"))
}
