/* Stand-in for Minecraft's drawing context: each drawn text is printed as one indented line. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class GuiGraphics {
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { print(text); }
    public void drawString(Font font, Component text, int x, int y, int color) { print(text); }
    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) { print(text); }

    private static void print(Component text) { System.out.println("  " + text.getString()); }
}
