/* Stand-in for Minecraft's block entity: it knows its level and position. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final CommonLevelAccessor level;
    protected final BlockPos worldPosition;

    protected BlockEntity(CommonLevelAccessor level, BlockPos pos) { this.level = level; this.worldPosition = pos; }
    public BlockState getBlockState() { return level.getBlockState(worldPosition); }
}
