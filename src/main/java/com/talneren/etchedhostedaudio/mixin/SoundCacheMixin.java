/*
 * Lets a URL whose earlier load failed be loaded again. Before SoundCache.getAudioStream runs, a
 * cached source future that finished exceptionally is removed, so the method's own lookup misses
 * and starts a fresh resolution.
 */
package com.talneren.etchedhostedaudio.mixin;

import com.google.common.cache.Cache;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.client.sound.SoundCache;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SoundCache.class, remap = false)
public abstract class SoundCacheMixin {
    /**
     * Shadow of SoundCache's static cache, which maps a URL to its shared source future.
     */
    @Shadow @Final private static Cache<String, CompletableFuture<AudioSource>> SOURCE_CACHE;

    // Drop a failed cached source for the URL so this request resolves it again.
    @Inject(method = "getAudioStream", at = @At("HEAD"))
    private static void etchedhostedaudio$retryFailedSource(String url, DownloadProgressListener listener,
                                                            AudioSource.AudioFileType type,
                                                            CallbackInfoReturnable<CompletableFuture<AudioSource>> cir) {
        CompletableFuture<AudioSource> previous = SOURCE_CACHE.getIfPresent(url);
        // The two-argument remove deletes the entry only while it still maps to that failed
        // future, so a replacement stored by another thread in between is kept. Futures that are
        // still pending or completed normally stay cached.
        if (previous != null && previous.isCompletedExceptionally()) SOURCE_CACHE.asMap().remove(url, previous);
    }
}
