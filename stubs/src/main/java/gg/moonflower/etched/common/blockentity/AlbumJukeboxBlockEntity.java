/*
 * Stand-in for Etched's album jukebox block entity: nine disc slots, the playing slot and track.
 * recalculatePlayingIndex points the selection at the next disc when its slot holds none and
 * reports whether that changed the selection.
 */
package gg.moonflower.etched.common.blockentity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AlbumJukeboxBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[9];
    private int playingIndex = -1;
    private int track;

    public AlbumJukeboxBlockEntity(CommonLevelAccessor level, BlockPos pos) {
        super(level, pos);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public int getPlayingIndex() { return playingIndex; }
    public int getTrack() { return track; }

    public void setPlayingIndex(int index, int track) {
        this.playingIndex = index;
        this.track = track;
    }

    public void stopPlaying() { setPlayingIndex(-1, 0); }

    public boolean recalculatePlayingIndex(boolean force) {
        if (!getItem(playingIndex).isEmpty()) return force;
        int before = playingIndex;
        setPlayingIndex(nextDisc(playingIndex), 0);
        return force || playingIndex != before;
    }

    /** Moves to the disc's next track, or to the first track of the next disc. */
    public void next() {
        if (track + 1 < getItem(playingIndex).tracks().size()) setPlayingIndex(playingIndex, track + 1);
        else setPlayingIndex(nextDisc(playingIndex), 0);
    }

    private int nextDisc(int after) {
        for (int i = 1; i <= items.length; i++) {
            int slot = Math.floorMod(after + i, items.length);
            if (!items[slot].isEmpty()) return slot;
        }
        return -1;
    }
}
