/*
 * Takes over Etched's source lookup for two kinds of URL. A hosted file URL, only when the
 * requested type is a file, gets an already-completed source that opens HostedAudio on each stream
 * request. A SoundCloud URL is loaded on a small private worker pool. Any other URL returns
 * without setting a value, so Etched's own getAudioSource runs.
 */
package com.talneren.etchedhostedaudio.mixin;

import com.talneren.etchedhostedaudio.audio.AudioData;
import com.talneren.etchedhostedaudio.audio.HostedAudio;
import com.talneren.etchedhostedaudio.audio.SoundCloudAudio;

import gg.moonflower.etched.api.sound.download.SoundSourceManager;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Resolves hosted files and SoundCloud URLs ourselves and passes everything else through.
@Mixin(value = SoundSourceManager.class, remap = false)
public abstract class SoundSourceManagerMixin {
    // Small bounded daemon pool for SoundCloud resolution; excess requests are rejected.
    @Unique
    private static final ThreadPoolExecutor etchedhostedaudio$workers = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            task -> {
                // With both threads busy and eight tasks queued, an eleventh concurrent request is
                // refused by AbortPolicy.
                Thread thread = new Thread(task, "Etched Hosted Audio IO");
                // Daemon threads, so a worker cannot keep the JVM running at shutdown.
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * require = 1 makes mixin application fail if getAudioSource cannot be matched, rather than
     * silently losing the hook.
     */
    @Inject(method = "getAudioSource", at = @At("HEAD"), cancellable = true, require = 1)
    private static void etchedhostedaudio$resolve(String url, DownloadProgressListener listener, Proxy proxy,
                                                  AudioSource.AudioFileType type,
                                                  CallbackInfoReturnable<CompletableFuture<AudioSource>> cir) {
        if (type.isFile() && HostedAudio.matches(url)) {
            // No network work happens here; the URL is opened with the caller's proxy each time
            // the source's stream is requested.
            cir.setReturnValue(CompletableFuture.completedFuture(() -> HostedAudio.open(url, proxy)));
            return;
        }
        // The hosted check comes first, so a file-type URL that matches both checks is treated as
        // hosted.
        if (!SoundCloudAudio.matches(url)) return;
        try {
            cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
                try {
                    // The listener may be null, so the progress message is optional.
                    if (listener != null) listener.progressStartRequest(Component.literal("Preparing SoundCloud audio"));
                    AudioData audio = SoundCloudAudio.load(url, proxy);
                    // The SoundCloud load runs once per resolution, and each stream request
                    // reopens from the loaded AudioData.
                    return () -> CompletableFuture.completedFuture(audio.open());
                } catch (Exception e) {
                    // Only the message is kept and the cause is null; throwing this makes the
                    // returned future complete exceptionally.
                    throw new CompletionException("SoundCloud playback: " + e.getMessage(), null);
                }
            }, etchedhostedaudio$workers));
        } catch (RejectedExecutionException e) {
            // supplyAsync throws at submit time when both threads and the queue are full, so the
            // caller gets an already-failed future instead of an exception.
            cir.setReturnValue(CompletableFuture.failedFuture(
                    new IOException("SoundCloud playback queue full; retry later")));
        }
    }
}
