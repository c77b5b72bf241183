/*
 * Implemented by sound instances that AlbumPlayback can prime with a pre-opened stream before
 * playing, cancel, and query for their session.
 */
package com.talneren.etchedhostedaudio.client;

import com.talneren.etchedhostedaudio.audio.PlaybackSession;

import net.minecraft.client.sounds.AudioStream;

/** Callbacks for sound instances whose stream can be prepared before playback starts. */
public interface PreparedPlayback {
    PlaybackSession etchedhostedaudio$session();
    void etchedhostedaudio$prime(AudioStream preopenedStream);
    void etchedhostedaudio$cancel();
}
