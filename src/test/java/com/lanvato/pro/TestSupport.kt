package com.lanvato.pro

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Runs the main looper (where Firebase callbacks land) until [done] holds, or fails after 5 s. */
fun awaitUntil(what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A fresh address, so each test has its own account in the process-wide stand-ins. */
fun newEmail(prefix: String = "user") = "$prefix${UUID.randomUUID().toString().take(8)}@example.com"
