/* Rules of a playback session: one handoff, and cancel closes what the engine does not own. */
package com.talneren.etchedhostedaudio.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

/**
 * A session lets its stream go to the engine through handoff() only once. Before that, it keeps
 * every stream future passed to track() and closes each one on cancel, whether the future
 * completes before or after the cancel.
 */
class PlaybackSessionTest {
    /**
     * It only records close() and keeps the stream open, so a test can check whether the session
     * closed it.
     */
    static final class Tracked extends ByteArrayInputStream {
        boolean closed;
        Tracked() { super(new byte[1]); }
        @Override public void close() { closed = true; }
    }

    @Test
    void handsOffOnceAndNeverAfterCancel() {
        PlaybackSession session = new PlaybackSession();
        assertTrue(session.handoff());
        // A second handoff is refused even though nothing was cancelled.
        assertFalse(session.handoff());
        PlaybackSession cancelled = new PlaybackSession();
        cancelled.cancel();
        assertTrue(cancelled.cancelled());
        assertFalse(cancelled.handoff());
    }

    @Test
    void cancelClosesTrackedAndLaterStreamsUnlessHandedOff() {
        PlaybackSession session = new PlaybackSession();
        Tracked early = new Tracked();
        Tracked late = new Tracked();
        CompletableFuture<InputStream> pending = new CompletableFuture<>();
        session.track(CompletableFuture.completedFuture(early));
        // One future is already done and one is still pending when cancel runs.
        session.track(pending);
        session.cancel();
        assertTrue(early.closed);
        // Completing after the cancel still closes the stream, so a late fetch is not left open.
        pending.complete(late);
        assertTrue(late.closed);

        PlaybackSession owned = new PlaybackSession();
        Tracked playing = new Tracked();
        owned.track(CompletableFuture.completedFuture(playing));
        // After handoff the engine owns the stream, so cancel must leave it open.
        owned.handoff();
        owned.cancel();
        assertFalse(playing.closed);
        // A null stream is allowed here; the test passes only if this does not throw.
        PlaybackSession.closeQuietly(null);
    }
}
