/* Job 5: an online sound's session forwards progress until cancelled, hands a primed stream out once, and gives the channel ownership. */
package com.talneren.etchedhostedaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.audio.Channel;
import com.talneren.etchedhostedaudio.client.EngineAudioStream;
import com.talneren.etchedhostedaudio.client.PreparedPlayback;
import gg.moonflower.etched.api.sound.AbstractOnlineSoundInstance;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uses the mixin's PreparedPlayback view of an Etched sound instance to prime, cancel and inspect
 * its session against a locally served tone.
 */
class OnlineSessionTest {
    @TempDir Path dir;
    String base;
    final List<String> heard = new ArrayList<>();
    /**
     * Records callback names in arrival order, so a test can compare both which callbacks came and
     * their sequence.
     */
    final DownloadProgressListener listener = new DownloadProgressListener() {
        @Override public void progressStartRequest(Component component) { heard.add("request"); }
        @Override public void progressStartDownload(float size) { heard.add("download"); }
        @Override public void progressStagePercentage(int percentage) { heard.add("percent"); }
        @Override public void progressStartLoading() { heard.add("loading"); }
        @Override public void onSuccess() { heard.add("success"); }
        @Override public void onFail() { heard.add("fail"); }
    };

    /** A PCM source that counts what is read and knows whether it was closed. */
    static final class Pcm implements AudioStream {
        int left = 4000;
        boolean closed;
        @Override public AudioFormat getFormat() { return new AudioFormat(8000, 16, 1, true, false); }
        @Override public ByteBuffer read(int size) { int n = Math.min(size, left); left -= n; return ByteBuffer.allocate(n); }
        @Override public void close() { closed = true; }
    }

    @BeforeEach
    void start() throws Exception {
        ExampleRun.tone(dir, "a.wav", 0.2);
        base = new ExampleRun(Dist.CLIENT, dir.resolve("game")).run("serve " + dir).replaceAll("(?s).*(http://\\S+/).*", "$1");
    }

    private AbstractOnlineSoundInstance sound(String name) {
        // An empty anonymous subclass is enough to get Etched's online loading for the served URL.
        AbstractOnlineSoundInstance sound = new AbstractOnlineSoundInstance(base + name, listener, AudioSource.AudioFileType.BOTH) { };
        sound.resolve(null);
        return sound;
    }

    @Test
    void progressReachesTheListenerUntilTheSessionIsCancelled() throws Exception {
        AbstractOnlineSoundInstance sound = sound("a.wav");
        // Closing the stream right away is enough, since only the progress callbacks are checked.
        sound.getStream(null, sound.getSound(), false).get().close();
        // One load reports request, download, one percentage and success, in that order.
        assertEquals(List.of("request", "download", "percent", "success"), heard);
        ((PreparedPlayback) sound).etchedhostedaudio$cancel();
        heard.clear();
        // After cancel, a new resolve and load must reach the listener with no callbacks at all.
        sound.resolve(null);
        sound.getStream(null, sound.getSound(), false).get().close();
        assertEquals(List.of(), heard);
    }

    @Test
    void primedStreamIsHandedOutOnce() throws Exception {
        AbstractOnlineSoundInstance sound = sound("a.wav");
        Pcm pcm = new Pcm();
        ((PreparedPlayback) sound).etchedhostedaudio$prime(pcm);
        // The primed PCM comes back wrapped as the engine stream on the first call.
        AudioStream first = sound.getStream(null, sound.getSound(), false).get();
        assertInstanceOf(EngineAudioStream.class, first);
        // The one handoff is used up, so the second call opens a fresh stream from the server, and
        // that stream yields data.
        AudioStream second = sound.getStream(null, sound.getSound(), false).get();
        assertNotSame(first, second);
        assertTrue(second.read(1 << 20).hasRemaining());
    }

    @Test
    void channelOwnsAnAttachedStreamButNotAnAbandonedOne() throws Exception {
        AbstractOnlineSoundInstance sound = sound("a.wav");
        Pcm pcm = new Pcm();
        ((PreparedPlayback) sound).etchedhostedaudio$prime(pcm);
        Channel channel = new Channel("owned");
        // Attaching hands the stream to the channel, which then owns it.
        channel.attachBufferStream(sound.getStream(null, sound.getSound(), false).get());
        ((PreparedPlayback) sound).etchedhostedaudio$cancel();
        assertTrue(((PreparedPlayback) sound).etchedhostedaudio$session().cancelled());
        // The session was already handed off, so cancel leaves the stream open.
        assertFalse(pcm.closed);
        assertFalse(channel.pump());
        channel.stop();
        // Only the channel's stop closes the PCM source.
        assertTrue(pcm.closed);

        Pcm abandoned = new Pcm();
        ((PreparedPlayback) sound).etchedhostedaudio$prime(abandoned);
        AudioStream stream = sound.getStream(null, sound.getSound(), false).get();
        ((PreparedPlayback) sound).etchedhostedaudio$cancel();
        // No channel had taken this stream, so cancel closes the primed source itself.
        assertTrue(abandoned.closed);
        Channel late = new Channel("late");
        late.attachBufferStream(stream);
        assertTrue(late.pump());
        // All 4000 bytes are still left, so the late channel read nothing from the closed source.
        assertEquals(4000, abandoned.left);
    }
}
