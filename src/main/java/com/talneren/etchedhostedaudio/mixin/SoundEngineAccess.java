/*
 * Mixin accessor that exposes SoundEngine's private soundBuffers field, its SoundBufferLibrary, to
 * this mod through a cast of the engine.
 */
package com.talneren.etchedhostedaudio.mixin;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccess {
    @Accessor("soundBuffers")
    SoundBufferLibrary etchedhostedaudio$buffers();
}
