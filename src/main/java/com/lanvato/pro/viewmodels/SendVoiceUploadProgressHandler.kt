/*
 * Turns upload snapshots into a fraction from 0 to 1 for the shared progress state; for example,
 * 750 of 1000 bytes gives 0.75.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.storage.UploadTask

internal class SendVoiceUploadProgressHandler(private val viewModel: MessagesViewModel) : (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        val total = snapshot.totalByteCount
        // A zero or unknown total is skipped, avoiding a division by zero and keeping the last
        // value.
        if (total > 0L) {
            viewModel._mediaUploadProgress.value = snapshot.bytesTransferred.toDouble() / total
        }
    }
}
