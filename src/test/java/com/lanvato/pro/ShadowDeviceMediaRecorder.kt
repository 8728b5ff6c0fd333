package com.lanvato.pro

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * A recording with nothing captured, for the one test that applies it: stop() throws, as a phone's
 * does when it has captured nothing. Counts the recorders released.
 */
@Implements(MediaRecorder::class)
class ShadowDeviceMediaRecorder : ShadowMediaRecorder() {
    companion object {
        @JvmStatic
        var released = 0
    }

    @Implementation
    override fun stop(): Unit = throw RuntimeException("stop failed: no audio captured")

    @Implementation
    override fun release() {
        super.release()
        // Counted only after the shadow's own release returns, so a release that throws leaves the
        // count unchanged.
        released++
    }
}
