/*
 * One playback attempt of a sound instance. The engine may take its stream at most once (handoff),
 * and only while the session is live. cancel closes every stream the session tracks and every one
 * that is opened after it, unless the engine already took ownership through handoff; then the
 * channel closes its own stream.
 */
package com.talneren.etchedhostedaudio.audio;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class PlaybackSession {
    // Guarded by this object's monitor.
    private final List<InputStream> streams = new ArrayList<>();
    private boolean handedOff;
    private volatile boolean cancelled;

    /** True for the first call on a live session, false afterwards and after cancel. */
    public synchronized boolean handoff() {
        if (cancelled || handedOff) return false;
        handedOff = true;
        return true;
    }

    public void cancel() {
        List<InputStream> open;
        synchronized (this) {
            if (cancelled) return;
            cancelled = true;
            open = handedOff ? List.of() : List.copyOf(streams);
            streams.clear();
        }
        open.forEach(PlaybackSession::closeQuietly);
    }

    public boolean cancelled() { return cancelled; }

    /** Remembers the opened stream; one that arrives after cancel is closed at once. */
    public CompletableFuture<InputStream> track(CompletableFuture<InputStream> opening) {
        return opening.thenApply(stream -> {
            boolean late;
            synchronized (this) {
                late = cancelled;
                if (!late) streams.add(stream);
            }
            if (late) closeQuietly(stream);
            return stream;
        });
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) { }
    }
}
