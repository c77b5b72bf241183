/* Stand-in for Minecraft's block state: a block name and its boolean properties. */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class BlockState {
    public static final BlockState AIR = new BlockState("air", Map.of());
    private final String block;
    private final Map<BooleanProperty, Boolean> values;

    public BlockState(String block, Map<BooleanProperty, Boolean> values) { this.block = block; this.values = Map.copyOf(values); }
    /**
     * Minecraft also treats cave_air and void_air as air.
     */
    public boolean isAir() { return block.equals("air"); }
    public boolean hasProperty(BooleanProperty property) { return values.containsKey(property); }
    public Boolean getValue(BooleanProperty property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("no property " + property.name() + " on " + block);
        return values.get(property);
    }
    /**
     * Minecraft throws for an absent property; here it is added.
     */
    public BlockState setValue(BooleanProperty property, Boolean value) {
        Map<BooleanProperty, Boolean> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }
}
