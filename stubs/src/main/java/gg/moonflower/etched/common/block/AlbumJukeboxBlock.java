/* Stand-in for Etched's album jukebox block and its redstone power property. */
package gg.moonflower.etched.common.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class AlbumJukeboxBlock {
    public static final BooleanProperty POWERED = new BooleanProperty("powered");

    private AlbumJukeboxBlock() {}

    public static BlockState state(boolean powered) { return new BlockState("etched:album_jukebox", Map.of(POWERED, powered)); }
}
