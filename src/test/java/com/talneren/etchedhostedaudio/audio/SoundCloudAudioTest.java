/*
 * Rules of SoundCloud loading against the local stand-in: which transcoding is chosen and how
 * each kind becomes audio, that a page without a client id fails, which URIs are refused, that a
 * size cap ends a fetch, and the API's errors for an unknown track or a wrong client id.
 */
package com.talneren.etchedhostedaudio.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talneren.etchedhostedaudio.example.SoundCloudServer;
import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoundCloudAudioTest {
    static SoundCloudServer server;
    static byte[] mp3;

    @BeforeAll
    static void start() throws Exception {
        Path audio = Path.of(SoundCloudAudioTest.class.getResource("/audio").toURI());
        mp3 = Files.readAllBytes(audio.resolve("tone.mp3"));
        server = SoundCloudServer.startForClient(audio.resolve("tone.mp3"), audio.resolve("tone.m4a"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static AudioData load(String name) throws IOException {
        return SoundCloudAudio.load(server.track(name), Proxy.NO_PROXY);
    }

    @Test
    void progressiveMp3IsChosenOverHls() throws Exception {
        // The API lists HLS AAC and HLS MP3 before progressive; only the whole file is fetched.
        assertArrayEquals(mp3, load("all").toArray());
        assertEquals(List.of("/cdn/all/tone.mp3"), server.served().stream().filter(p -> p.startsWith("/cdn/all/")).toList());
    }

    @Test
    void hlsMp3SegmentsAreJoined() throws Exception {
        assertArrayEquals(mp3, load("hls-mp3").toArray());
    }

    @Test
    void hlsAacDecodesToPcmWav() throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(load("hls-aac").toArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        // 16-bit PCM at 44.1 kHz lasting about the tone's 3 seconds (JAAD may put mono out as two channels).
        assertEquals(1, wav.getShort(20));
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(3.0, (double) wav.getInt(40) / wav.getInt(28), 0.1);
    }

    @Test
    void pageWithoutClientIdFails() {
        assertEquals("no SoundCloud client id found", assertThrows(IOException.class, () -> load("no-client-id")).getMessage());
    }

    @Test
    void onlyHttpsTrackUrlsAreAccepted() {
        for (String bad : List.of("http://example.com/a", "https:///a", "https://user@example.com/a", "https://example.com/a b", "example.com/a"))
            assertThrows(IllegalArgumentException.class, () -> SoundCloudAudio.safeUri(bad), bad);
        assertEquals(URI.create("https://example.com/a?b"), SoundCloudAudio.safeUri("https://example.com/a?b"));
        // Track pages are /user/track on the site's host and port.
        assertTrue(SoundCloudAudio.matches(server.track("all")));
        for (String other : List.of(server.site() + "/all", server.site() + "/etched/all/x", server.track("all").replace("localhost", "127.0.0.1"), server.track("all").replace("https", "http")))
            assertFalse(SoundCloudAudio.matches(other), other);
    }

    @Test
    void fetchPastItsSizeCapFails() {
        // The page is sent chunked, with no length, and runs to 4 MiB, past any sane page cap.
        assertFalse(assertThrows(IOException.class, () -> load("oversized")) instanceof BoundedHttp.Status);
    }

    @Test
    void unknownTrackAndWrongClientIdAreApiErrors() {
        assertEquals(404, assertInstanceOf(BoundedHttp.Status.class, assertThrows(IOException.class, () -> load("missing"))).code);
        assertEquals(401, assertInstanceOf(BoundedHttp.Status.class, assertThrows(IOException.class, () -> load("stale-client-id"))).code);
    }
}
