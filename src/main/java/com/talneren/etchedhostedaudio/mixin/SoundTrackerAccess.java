/*
 * Mixin accessor and invoker for SoundTracker's static members: one returns the FAILED_URLS set,
 * the other calls setRecordPlayingNearby for a level and position. The bodies only throw
 * AssertionError because Mixin replaces them when the class loads, so reaching one means the mixin
 * was not applied.
 */
package com.talneren.etchedhostedaudio.mixin;

import gg.moonflower.etched.api.sound.SoundTracker;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CommonLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SoundTracker.class, remap = false)
public interface SoundTrackerAccess {
    @Accessor("FAILED_URLS")
    static Set<String> etchedhostedaudio$failedUrls() { throw new AssertionError(); }

    @Invoker("setRecordPlayingNearby")
    static void etchedhostedaudio$notifyNearby(CommonLevelAccessor level, BlockPos pos, boolean playing) { throw new AssertionError(); }
}
