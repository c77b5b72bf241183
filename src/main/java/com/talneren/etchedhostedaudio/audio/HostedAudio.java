/*
 * Static entry to hosted audio for the mod start, the source lookup mixin and the config screen.
 * configure reads the settings file from the config directory and opens one ProgressiveCache
 * under the game directory, closing the one a previous start opened. Saved settings take effect
 * at the next configure. The state word is unconfigured, disabled (no prefixes), failed (bad
 * settings file or cache not opened) or enabled; only enabled has a cache to match and open URLs.
 */
package com.talneren.etchedhostedaudio.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.slf4j.LoggerFactory;

public final class HostedAudio {
    // Volatile: the screen, the render loop and Etched's download threads read them.
    private static volatile Path settingsFile;
    private static volatile ProgressiveCache cache;
    private static volatile String state = "unconfigured";

    private HostedAudio() {}

    public static synchronized void configure(Path configDir, Path gameDir) {
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
            cache = null;
        }
        settingsFile = configDir.resolve("etchedhostedaudio.properties");
        try {
            HostedSettings settings = read(settingsFile);
            List<URI> prefixes = settings.prefixes();
            if (prefixes.isEmpty()) {
                state = "disabled";
                return;
            }
            cache = new ProgressiveCache(gameDir.resolve("etchedhostedaudio/cache"), prefixes,
                    Math.multiplyExact(settings.cacheMiB(), 1024L * 1024L));
            state = "enabled";
        } catch (Exception e) {
            // Covers an unreadable or invalid settings file and a cache that could not open.
            state = "failed";
            LoggerFactory.getLogger("Etched hosted audio").warn("Hosted audio disabled: {}", e.toString());
        }
    }

    public static String state() {
        return state;
    }

    public static boolean matches(String url) {
        ProgressiveCache c = cache;
        return c != null && c.matches(url);
    }

    public static CompletableFuture<InputStream> open(String url, Proxy proxy) {
        ProgressiveCache c = cache;
        return c != null ? c.open(url, proxy) : CompletableFuture.failedFuture(new IOException("Hosted audio is " + state));
    }

    /** With no cache in use, the usage line shows an empty cache. */
    public static CompletableFuture<ProgressiveCache.Status> status() {
        ProgressiveCache c = cache;
        return c != null ? c.status() : CompletableFuture.completedFuture(new ProgressiveCache.Status(0, 0, 0, 0));
    }

    public static CompletableFuture<Integer> clearUnused() {
        ProgressiveCache c = cache;
        return c != null ? c.clearUnused() : CompletableFuture.failedFuture(new IOException("Hosted audio is " + state));
    }

    /** The stored settings, read off the client thread; fails when unconfigured or the file is bad. */
    public static CompletableFuture<HostedSettings> settings() {
        Path file = settingsFile;
        return CompletableFuture.supplyAsync(() -> {
            try {
                return read(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static CompletableFuture<?> save(HostedSettings settings) {
        Path file = settingsFile;
        return CompletableFuture.runAsync(() -> {
            Properties p = new Properties();
            p.setProperty("prefixes", settings.allowedPrefixes());
            p.setProperty("cacheMiB", Long.toString(settings.cacheMiB()));
            try {
                Files.createDirectories(file.getParent());
                try (Writer out = Files.newBufferedWriter(file)) {
                    p.store(out, "Etched Hosted Audio, read at game start");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    // A missing file gives the defaults: no prefixes and 512 MiB.
    private static HostedSettings read(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                p.load(in);
            }
        }
        return new HostedSettings(p.getProperty("prefixes", ""), Long.parseLong(p.getProperty("cacheMiB", "512")));
    }
}
