/* Stand-in for Minecraft's font: the stand-in drawing prints text, so it measures nothing. */
package net.minecraft.client.gui;

public final class Font {
}
