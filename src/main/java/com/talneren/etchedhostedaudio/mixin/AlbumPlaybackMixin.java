/*
 * Replaces Etched's album jukebox playback. Each call to SoundTracker.playAlbum is forwarded, with
 * every argument unchanged, to AlbumPlayback.play, and then the original method is stopped before
 * its body runs.
 */
package com.talneren.etchedhostedaudio.mixin;

import com.talneren.etchedhostedaudio.client.AlbumPlayback;

import gg.moonflower.etched.api.sound.SoundTracker;
import gg.moonflower.etched.common.blockentity.AlbumJukeboxBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SoundTracker.class, remap = false)
public abstract class AlbumPlaybackMixin {
    @Inject(method = "playAlbum", at = @At("HEAD"), cancellable = true)
    private static void etchedhostedaudio$handoff(AlbumJukeboxBlockEntity jukebox, BlockState state,
                                                  CommonLevelAccessor level, BlockPos pos,
                                                  boolean force, CallbackInfo ci) {
        // Album playback is handled by AlbumPlayback; Etched's own implementation is skipped.
        AlbumPlayback.play(jukebox, state, level, pos, force);
        // Cancelling at HEAD means none of Etched's playAlbum code executes, so only AlbumPlayback
        // starts sound for the jukebox.
        ci.cancel();
    }
}
