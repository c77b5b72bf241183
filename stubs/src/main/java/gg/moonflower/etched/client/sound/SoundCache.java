/*
 * Stand-in for Etched's source cache: one shared source future per URL, kept in a guava cache,
 * including futures that failed.
 */
package gg.moonflower.etched.client.sound;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import gg.moonflower.etched.api.sound.download.SoundSourceManager;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import java.net.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class SoundCache {
    private static final Cache<String, CompletableFuture<AudioSource>> SOURCE_CACHE = CacheBuilder.newBuilder().maximumSize(64).build();

    private SoundCache() {}

    public static CompletableFuture<AudioSource> getAudioStream(String url, DownloadProgressListener listener, AudioSource.AudioFileType type) {
        try {
            return SOURCE_CACHE.get(url, () -> SoundSourceManager.getAudioSource(url, listener, Proxy.NO_PROXY, type));
        } catch (ExecutionException e) {
            return CompletableFuture.failedFuture(e.getCause());
        }
    }
}
