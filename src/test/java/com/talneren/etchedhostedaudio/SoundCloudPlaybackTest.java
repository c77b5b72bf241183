/* Job 3: SoundCloud track URLs play through the mod's source lookup; a bad track fails and a full queue is refused. */
package com.talneren.etchedhostedaudio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.moonflower.etched.api.sound.download.SoundSourceManager;
import gg.moonflower.etched.api.sound.source.AudioSource;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SoundCloud site base comes from a system property, so these cases point it at local servers.
 */
class SoundCloudPlaybackTest {
    private static final String SITE = "etchedhostedaudio.soundcloud.site";

    @Test
    void eachTranscodingPlaysAndAMissingTrackFails(@TempDir Path dir) throws Exception {
        Path audio = Path.of(getClass().getResource("/audio").toURI());
        ExampleRun game = new ExampleRun(Dist.CLIENT, dir);
        // The soundcloud command serves the two tone files as a site and prints its address after
        // " at ", which the pattern extracts.
        String site = game.run("soundcloud " + audio.resolve("tone.mp3") + " " + audio.resolve("tone.m4a")).replaceAll("(?s).* at (\\S+),.*", "$1");
        int x = 0;
        // Each track name offers a different transcoding set. Jukebox positions 4, 8 and 12 keep
        // the three loads apart. An attached line with PCM_SIGNED shows decoded PCM reached the
        // channel.
        for (String track : List.of("all", "hls-mp3", "hls-aac")) {
            String url = site + "/etched/" + track;
            assertTrue(game.until("sound: attached " + url, "jukebox " + (x += 4) + " 0 0 " + url).contains("sound: attached " + url + " (PCM_SIGNED"));
        }
        String missing = site + "/etched/missing";
        // A track the site does not know fails with a message that starts with the SoundCloud
        // playback prefix.
        assertTrue(game.until("etched: failed", "jukebox 20 0 0 " + missing).contains("etched: failed " + missing + ": SoundCloud playback: "));
    }

    @Test
    void loadsPastTheWorkersAndTheirQueueAreRefused() throws Exception {
        // The current value is kept so the finally block can restore it, or clear it if it was
        // unset.
        String site = System.getProperty(SITE);
        // A site that takes connections and never answers keeps each load waiting.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // An https base with a host passes safeUri, so these URLs count as track URLs and
            // reach the workers.
            String base = "https://localhost:" + silent.getLocalPort();
            System.setProperty(SITE, base);
            List<CompletableFuture<AudioSource>> loads = new ArrayList<>();
            // Eleven loads are started; the first ten wait on the silent site in the workers and
            // their queue.
            for (int i = 0; i < 11; i++) loads.add(SoundSourceManager.getAudioSource(base + "/etched/t" + i, null, Proxy.NO_PROXY, AudioSource.AudioFileType.FILE));
            CompletableFuture<AudioSource> last = loads.get(10);
            // The eleventh has already failed when it returns, with a message about the full
            // queue.
            assertTrue(last.isCompletedExceptionally() && last.exceptionNow().getMessage().contains("queue full"));
        } finally {
            // Restores the property so later cases see the site they expect.
            if (site == null) System.clearProperty(SITE); else System.setProperty(SITE, site);
        }
    }
}
