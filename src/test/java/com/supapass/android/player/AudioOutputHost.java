package com.supapass.android.player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, which plays a track in its own time. Robolectric's takes all the audio
 * at once, so a track would end as soon as it starts: here the playback head moves with the clock
 * while playing, slowed down ten times, so that a test can act while a track plays.
 */
@Implements(AudioTrack.class)
public class AudioOutputHost extends ShadowAudioTrack {
    private static final long SLOWDOWN = 10;

    @RealObject
    private AudioTrack realTrack;
    private long playedNanos;
    private long lastNanos = -1;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        final long now = System.nanoTime();
        if (lastNanos >= 0 && realTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            playedNanos += now - lastNanos;
        }
        lastNanos = now;
        final long playedFrames = playedNanos * realTrack.getSampleRate() / 1000000000L / SLOWDOWN;
        return (int) Math.min(super.getPlaybackHeadPosition(), playedFrames);
    }
}
