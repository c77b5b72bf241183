/* Stand-in for Etched's accessor of the level renderer's playing jukebox sounds. */
package gg.moonflower.etched.core.mixin.client.render;

import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;

public interface LevelRendererAccessor {
    Map<BlockPos, SoundInstance> getPlayingJukeboxSongs();
}
