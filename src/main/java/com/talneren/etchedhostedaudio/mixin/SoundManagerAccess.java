/*
 * Mixin accessor that reads SoundManager's private soundEngine field, so this mod can reach the
 * engine from the sound manager.
 */
package com.talneren.etchedhostedaudio.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccess {
    @Accessor("soundEngine")
    SoundEngine etchedhostedaudio$engine();
}
