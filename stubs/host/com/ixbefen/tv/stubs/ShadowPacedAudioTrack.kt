// Stand-in for the audio device: Robolectric's AudioTrack reports every written frame as played at
// once; this shadow plays them at the sample rate in real time (System.nanoTime, as media3's clock
// does), so ExoPlayer's position advances and a song takes its length to end.
package com.ixbefen.tv.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var real: AudioTrack
    private var startMs = -1L
    private var framesBefore = 0L

    private fun nowMs() = System.nanoTime() / 1_000_000

    private fun elapsedFrames() = framesBefore + if (startMs < 0) 0 else (nowMs() - startMs) * real.sampleRate / 1000

    @Implementation
    override fun getPlaybackHeadPosition(): Int = minOf(super.getPlaybackHeadPosition().toLong(), elapsedFrames()).toInt()

    @Implementation
    override fun play() {
        super.play()
        if (startMs < 0) startMs = nowMs()
    }

    @Implementation
    protected fun native_pause() {
        framesBefore = minOf(super.getPlaybackHeadPosition().toLong(), elapsedFrames())
        startMs = -1
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        framesBefore = 0
        if (startMs >= 0) startMs = nowMs()
    }
}
