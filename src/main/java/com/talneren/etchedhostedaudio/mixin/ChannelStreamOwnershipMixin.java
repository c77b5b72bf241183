/*
 * Hooks the start of the game's Channel.attachBufferStream so that this mod's EngineAudioStream
 * gets attach() called when a channel takes it as its buffer stream.
 */
package com.talneren.etchedhostedaudio.mixin;

import com.talneren.etchedhostedaudio.client.EngineAudioStream;
import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.AudioStream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class ChannelStreamOwnershipMixin {
    @Inject(method = "attachBufferStream", at = @At("HEAD"))
    private void etchedhostedaudio$attach(AudioStream stream, CallbackInfo ci) {
        // Runs before the channel method's own code; any stream that is not an EngineAudioStream
        // is left alone.
        if (stream instanceof EngineAudioStream owned) owned.attach();
    }
}
