/*
 * Wraps an AudioStream so reads return empty buffers once it is abandoned or closed, and so
 * runtime errors from the delegate surface as IOExceptions. attach and cancel share this object's
 * monitor. A cancel before a successful attach abandons the stream and closes it at once. A cancel
 * after attach only cancels the session. The closed flag makes the delegate close at most once.
 */
package com.talneren.etchedhostedaudio.client;

import com.talneren.etchedhostedaudio.audio.PlaybackSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** Audio stream wrapper that stops reading once it has been abandoned or closed. */
public final class EngineAudioStream implements AudioStream {
    private final AudioStream delegate;
    private final PlaybackSession session;
    private final AudioFormat format;
    private final AtomicBoolean closed = new AtomicBoolean();
    // Guarded by this object's monitor.
    private boolean attached;
    private volatile boolean abandoned;

    public EngineAudioStream(AudioStream delegate, PlaybackSession session) {
        this.delegate = delegate;
        this.session = session;
        // Cached so that getFormat never touches the delegate after it is closed.
        this.format = delegate.getFormat();
    }

    /** Hands the stream over to the engine unless it was already abandoned. */
    public synchronized void attach() {
        // If the stream was already abandoned or the session refuses the handoff, it stays
        // unattached and reads return nothing.
        if (abandoned || !session.handoff()) {
            abandoned = true;
            return;
        }
        attached = true;
    }

    public void cancel() {
        boolean closeNow;
        synchronized (this) {
            closeNow = !attached;
            if (closeNow) abandoned = true;
        }
        session.cancel();
        if (closeNow) PlaybackSession.closeQuietly(this);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        // A zero-length buffer is returned instead of reading further from the delegate.
        if (abandoned || closed.get()) return ByteBuffer.allocate(0);
        try { return delegate.read(size); }
        catch (RuntimeException error) { throw new IOException("Etched audio decoder failed while reading"); }
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first of concurrent callers close the delegate.
        if (!closed.compareAndSet(false, true)) return;
        try { delegate.close(); }
        catch (RuntimeException error) { throw new IOException("Etched audio decoder failed during cleanup"); }
    }
}
