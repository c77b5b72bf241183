/*
 * Stand-in for Minecraft's item stack, reduced to what the album jukebox reads: a disc is a stack
 * holding its tracks, and the empty stack holds none.
 */
package net.minecraft.world.item;

import gg.moonflower.etched.api.record.TrackData;
import java.util.List;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(List.of());
    private final List<TrackData> tracks;

    public ItemStack(List<TrackData> tracks) { this.tracks = List.copyOf(tracks); }
    public List<TrackData> tracks() { return tracks; }
    public boolean isEmpty() { return tracks.isEmpty(); }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(tracks); }
    public static boolean matches(ItemStack a, ItemStack b) { return a.tracks.equals(b.tracks); }
}
