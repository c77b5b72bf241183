/*
 * Rules of hosted audio settings and start-up: what the settings refuse, that saved settings take
 * effect at the next configure, the state words, and which URLs an enabled cache refuses.
 */
package com.talneren.etchedhostedaudio.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test calls configure(dir, dir) on the static HostedAudio, so each test first sets up a
 * properties file or a held cache under its own fresh temp directory, then checks state(),
 * settings(), matches() and the futures that configure leaves behind. A state only changes at a
 * configure call, so saving settings, editing the file or freeing a cache must come before the
 * configure that should see it.
 */
class HostedAudioTest {
    private static final String LOCAL = "http://127.0.0.1:8080/music/";

    @TempDir
    Path dir;

    @Test
    void settingsRefuseWhatTheCacheWouldRefuse() {
        // Plain HTTP off loopback, a prefix not ending in /, and a budget under the 100 MiB file cap.
        assertThrows(IllegalArgumentException.class, () -> new HostedSettings("http://example.com/a/", 512));
        // The same HTTPS host is refused only because the prefix lacks its trailing slash.
        assertThrows(IllegalArgumentException.class, () -> new HostedSettings("https://example.com/a", 512));
        // An empty prefix list is allowed, so only the 99 MiB budget, one under the cap, causes
        // this refusal.
        assertThrows(IllegalArgumentException.class, () -> new HostedSettings("", 99));
        // Whitespace and commas both separate prefixes; empty text means none.
        assertEquals(List.of(URI.create("https://example.com/a/"), URI.create(LOCAL)),
                new HostedSettings(" https://example.com/a/,\n" + LOCAL + " ", 100).prefixes());
        // 100 is the smallest budget accepted, the file cap itself.
        assertEquals(List.of(), new HostedSettings("", 100).prefixes());
    }

    @Test
    void savedSettingsApplyAtNextConfigure() throws Exception {
        // A fresh directory has no properties file, so configure falls back to no prefixes and 512
        // MiB, which leaves the cache disabled.
        HostedAudio.configure(dir, dir);
        assertEquals("disabled", HostedAudio.state());
        assertEquals(new HostedSettings("", 512), HostedAudio.settings().get());
        assertEquals(0, HostedAudio.status().get().completedFiles());
        assertFalse(HostedAudio.matches(LOCAL + "a.mp3"));

        // get() waits for the write, yet the running state stays disabled until the next configure
        // reads it.
        HostedAudio.save(new HostedSettings(LOCAL, 200)).get();
        assertEquals("disabled", HostedAudio.state());
        HostedAudio.configure(dir, dir);
        assertEquals("enabled", HostedAudio.state());
        assertEquals(new HostedSettings(LOCAL, 200), HostedAudio.settings().get());
        assertTrue(HostedAudio.matches(LOCAL + "a.mp3"));
        // A further start closes the previous cache first, so its directory lock is free again.
        HostedAudio.configure(dir, dir);
        assertEquals("enabled", HostedAudio.state());
        // A cache just started over an empty directory has no unused files to remove.
        assertEquals(0, HostedAudio.clearUnused().get());
    }

    @Test
    void enabledCacheRefusesOtherUrls() throws Exception {
        // Writing the properties file by hand, with only prefixes set, is enough to enable the
        // cache.
        Files.writeString(dir.resolve("etchedhostedaudio.properties"), "prefixes=" + LOCAL + "\n");
        HostedAudio.configure(dir, dir);
        assertEquals("enabled", HostedAudio.state());
        // Each of these three URLs differs from a good one in one part only: the path, then the
        // port, then the extension.
        assertFalse(HostedAudio.matches("http://127.0.0.1:8080/other/a.mp3"));
        assertFalse(HostedAudio.matches("http://127.0.0.1:9090/music/a.mp3"));
        assertFalse(HostedAudio.matches(LOCAL + "a.txt"));
        // The refusal reaches open's caller as a failed future, so get() throws ExecutionException
        // rather than open throwing itself.
        assertThrows(ExecutionException.class, () -> HostedAudio.open(LOCAL + "a.txt", Proxy.NO_PROXY).get());
    }

    @Test
    void failsOnBadSettingsOrHeldCache() throws Exception {
        Path file = dir.resolve("etchedhostedaudio.properties");
        // A budget that is not a number makes configure record a failure, and the futures below
        // fail with it.
        Files.writeString(file, "cacheMiB=lots\n");
        HostedAudio.configure(dir, dir);
        assertEquals("failed", HostedAudio.state());
        assertThrows(ExecutionException.class, () -> HostedAudio.settings().get());
        assertFalse(HostedAudio.matches(LOCAL + "a.mp3"));
        assertThrows(ExecutionException.class, () -> HostedAudio.clearUnused().get());

        Files.writeString(file, "prefixes=" + LOCAL + "\n");
        // 100L << 20 is 104,857,600 bytes, 100 MiB, the least allowed budget; this cache holds the
        // directory that configure needs until the try block closes it.
        try (ProgressiveCache held = new ProgressiveCache(dir.resolve("etchedhostedaudio/cache"), List.of(), 100L << 20)) {
            HostedAudio.configure(dir, dir);
            assertEquals("failed", HostedAudio.state());
            assertThrows(ExecutionException.class, () -> HostedAudio.open(LOCAL + "a.mp3", Proxy.NO_PROXY).get());
        }
        // Once the held cache is closed, the same file now configures cleanly.
        HostedAudio.configure(dir, dir);
        assertEquals("enabled", HostedAudio.state());
    }
}
