/* Stand-in for Minecraft's boolean block state property. */
package net.minecraft.world.level.block.state.properties;

public record BooleanProperty(String name) { }
