/* Stand-in for Minecraft's block position: an immutable x, y, z triple. */
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
    public BlockPos immutable() { return this; }
    public BlockPos above() { return new BlockPos(getX, getY + 1, getZ); }
    @Override public String toString() { return getX + " " + getY + " " + getZ; }
}
