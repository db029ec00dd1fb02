/*
 * Stand-in for AudioTrack's native write of 16-bit samples (write(short[], ...)), which Robolectric's
 * ShadowAudioTrack lacks (it answers 0): the samples are handed on as little-endian bytes to the
 * byte write, so ShadowAudioTrack's audio data listeners see them.
 */
package com.garvora.chat.android;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShortWritingAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                                     int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short sample = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
