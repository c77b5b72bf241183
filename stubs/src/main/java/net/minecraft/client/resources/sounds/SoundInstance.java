/*
 * Stand-in for Minecraft's sound instance with NeoForge's getStream hook: the engine resolves it,
 * then asks it for its stream.
 */
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;

public interface SoundInstance {
    void resolve(SoundManager manager);
    Sound getSound();
    CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping);
}
