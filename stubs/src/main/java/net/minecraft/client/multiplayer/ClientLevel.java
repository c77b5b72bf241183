/* Stand-in for Minecraft's client level: block states and block entities by position. */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientLevel implements CommonLevelAccessor {
    private final RegistryAccess registries = new RegistryAccess();
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> entities = new HashMap<>();

    @Override public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, BlockState.AIR); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return entities.get(pos); }
    @Override public RegistryAccess registryAccess() { return registries; }

    public void setBlock(BlockPos pos, BlockState state, BlockEntity entity) {
        states.put(pos, state);
        // A null entity keeps the old one; Minecraft removes a block entity when its block
        // changes.
        if (entity != null) entities.put(pos, entity);
    }
}
