/*
 * Gives each Etched online sound instance its own PlaybackSession and lets other code hand it a
 * ready-made stream through PreparedPlayback. prime wraps a stream in an EngineAudioStream tied to
 * the session and stores it, and the next getStream returns that stream once instead of resolving
 * the URL. During normal resolution the download listener is wrapped so the session sees the
 * download, and every stream opened from the cached source goes through session.track. prime,
 * cancel and the getStream hook share the prepared slot, so they lock on the instance.
 */
package com.talneren.etchedhostedaudio.mixin;

import com.talneren.etchedhostedaudio.audio.PlaybackSession;
import com.talneren.etchedhostedaudio.client.EngineAudioStream;
import com.talneren.etchedhostedaudio.client.PlaybackDownloadListener;
import com.talneren.etchedhostedaudio.client.PreparedPlayback;

import gg.moonflower.etched.api.sound.AbstractOnlineSoundInstance;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.client.sound.SoundCache;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractOnlineSoundInstance.class, remap = false)
public abstract class OnlinePlaybackMixin implements PreparedPlayback {
    /**
     * Created with the instance and never replaced, so the listener wrapper, tracked streams and
     * cancel all refer to the same session.
     */
    @Unique private final PlaybackSession etchedhostedaudio$session = new PlaybackSession();
    /**
     * One-shot slot: set by prime, cleared when getStream hands it out or when cancel runs.
     */
    @Unique private AudioStream etchedhostedaudio$prepared;
    /**
     * Unlike the prepared slot, this stays set after getStream takes the stream, so cancel can
     * still reach it; only prime replaces it.
     */
    @Unique private EngineAudioStream etchedhostedaudio$playback;

    @Override
    public PlaybackSession etchedhostedaudio$session() { return etchedhostedaudio$session; }

    @Override
    public synchronized void etchedhostedaudio$prime(AudioStream stream) {
        // Calling prime again replaces both fields with a wrapper around the new stream.
        etchedhostedaudio$playback = new EngineAudioStream(stream, etchedhostedaudio$session);
        etchedhostedaudio$prepared = etchedhostedaudio$playback;
    }

    @Override
    public void etchedhostedaudio$cancel() {
        EngineAudioStream stream;
        // The fields are read and cleared under the lock, but cancel is called after the lock is
        // released, so the lock is not held while the stream or session shuts down.
        synchronized (this) {
            stream = etchedhostedaudio$playback;
            etchedhostedaudio$prepared = null;
        }
        // With a primed stream, the stream's own cancel is used; if prime was never called, the
        // session is cancelled directly.
        if (stream != null) stream.cancel();
        else etchedhostedaudio$session.cancel();
    }

    // Hand out a stream supplied through prime() once, instead of resolving the sound again.
    @Inject(method = "getStream(Lnet/minecraft/client/sounds/SoundBufferLibrary;Lnet/minecraft/client/resources/sounds/Sound;Z)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), cancellable = true)
    private synchronized void etchedhostedaudio$prepared(SoundBufferLibrary loader, Sound sound, boolean loop,
                                                         CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
        // If nothing is primed the hook does nothing, and Etched resolves the sound as usual.
        if (etchedhostedaudio$prepared != null) {
            AudioStream stream = etchedhostedaudio$prepared;
            // Cleared before returning, so a later getStream, for example on a replay, resolves
            // normally instead of getting the same stream object twice.
            etchedhostedaudio$prepared = null;
            cir.setReturnValue(CompletableFuture.completedFuture(stream));
        }
    }

    // Wrap the download listener so the session observes the download.
    @ModifyArg(method = "resolve",
            at = @At(value = "INVOKE", target = "Lgg/moonflower/etched/api/sound/AbstractOnlineSoundInstance$OnlineSound;<init>(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/String;ILgg/moonflower/etched/api/util/DownloadProgressListener;Lgg/moonflower/etched/api/sound/source/AudioSource$AudioFileType;Z)V"),
            index = 3)
    private DownloadProgressListener etchedhostedaudio$listener(DownloadProgressListener listener) {
        // Index 3 is the DownloadProgressListener parameter of the OnlineSound constructor; the
        // original listener is handed to the wrapper together with the session.
        return new PlaybackDownloadListener(etchedhostedaudio$session, listener);
    }

    @Redirect(method = "getStream(Lnet/minecraft/client/sounds/SoundBufferLibrary;Lnet/minecraft/client/resources/sounds/Sound;Z)Ljava/util/concurrent/CompletableFuture;",
            at = @At(value = "INVOKE", target = "Lgg/moonflower/etched/client/sound/SoundCache;getAudioStream(Ljava/lang/String;Lgg/moonflower/etched/api/util/DownloadProgressListener;Lgg/moonflower/etched/api/sound/source/AudioSource$AudioFileType;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<AudioSource> etchedhostedaudio$ownStream(String url, DownloadProgressListener listener, AudioSource.AudioFileType type) {
        // The cache lookup is still made, so the shared AudioSource future stays in SoundCache.
        // Only the source returned to this instance is a new lambda, and each openStream on it
        // opens the cached source and passes the result through session.track.
        return SoundCache.getAudioStream(url, listener, type)
                // Streams opened from the cached source are tracked by this instance's session.
                .thenApply(source -> () -> etchedhostedaudio$session.track(source.openStream()));
    }
}
