/* Stand-in for Minecraft's HUD: the now-playing line is printed. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Gui {
    public void setNowPlaying(Component text) { System.out.println("now playing: " + text.getString()); }
}
