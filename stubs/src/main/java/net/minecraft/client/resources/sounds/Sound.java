/* Stand-in for Minecraft's sound definition: the location of the sound it plays. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) { this.location = location; }
    public ResourceLocation getLocation() { return location; }
}
