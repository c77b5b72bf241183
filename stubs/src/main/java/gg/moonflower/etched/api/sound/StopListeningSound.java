/*
 * Stand-in for Etched's wrapper sound that runs a callback when the engine stops the sound, at
 * its end or by a stop call, unless stopListening was called first.
 */
package gg.moonflower.etched.api.sound;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;

public final class StopListeningSound implements SoundInstance {
    private final SoundInstance source;
    private volatile Runnable listener;

    private StopListeningSound(SoundInstance source, Runnable listener) { this.source = source; this.listener = listener; }

    public static StopListeningSound create(SoundInstance source, Runnable listener) { return new StopListeningSound(source, listener); }

    public void stopListening() { listener = null; }

    /** Called by the engine once the sound has stopped. */
    public void stopped() {
        Runnable run = listener;
        listener = null;
        if (run != null) run.run();
    }

    @Override public void resolve(SoundManager manager) { source.resolve(manager); }
    @Override public Sound getSound() { return source.getSound(); }
    @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) { return source.getStream(buffers, sound, looping); }
    @Override public String toString() { return source.toString(); }
}
