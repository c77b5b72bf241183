/* Stand-in for Minecraft's level renderer, holding the jukebox sounds that Etched reads. */
package net.minecraft.client.renderer;

import gg.moonflower.etched.core.mixin.client.render.LevelRendererAccessor;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;

public final class LevelRenderer implements LevelRendererAccessor {
    private final Map<BlockPos, SoundInstance> playingJukeboxSongs = new HashMap<>();

    @Override public Map<BlockPos, SoundInstance> getPlayingJukeboxSongs() { return playingJukeboxSongs; }
}
