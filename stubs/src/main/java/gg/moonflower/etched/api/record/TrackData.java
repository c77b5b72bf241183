/* Stand-in for Etched's track data: the URL a disc plays and its title. */
package gg.moonflower.etched.api.record;

import net.minecraft.network.chat.Component;

public record TrackData(String url, String title) {
    public Component getDisplayName() { return Component.literal(title); }
}
