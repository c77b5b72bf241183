/*
 * Stand-in for Etched's client sound tracker: the URLs whose load failed, the nearby-record
 * notice, and Etched's own album playback, which announces itself when its body runs.
 */
package gg.moonflower.etched.api.sound;

import gg.moonflower.etched.common.blockentity.AlbumJukeboxBlockEntity;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class SoundTracker {
    /** A failed URL is not played again until it is removed; the online sound adds to it. */
    static final Set<String> FAILED_URLS = ConcurrentHashMap.newKeySet();

    private SoundTracker() {}

    private static void setRecordPlayingNearby(CommonLevelAccessor level, BlockPos pos, boolean playing) {
        System.out.println("etched: record playing near " + pos + ": " + playing);
    }

    public static void playAlbum(AlbumJukeboxBlockEntity jukebox, BlockState state, CommonLevelAccessor level, BlockPos pos, boolean force) {
        System.out.println("etched: own playAlbum body ran at " + pos);
        setRecordPlayingNearby(level, pos, jukebox.recalculatePlayingIndex(force));
    }
}
