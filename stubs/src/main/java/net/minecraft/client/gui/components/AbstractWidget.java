/*
 * Stand-in for Minecraft's widget: a message and an active flag. Rendering prints one line,
 * marked when the widget is inactive.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    private final Component message;

    protected AbstractWidget(Component message) { this.message = message; }

    public Component getMessage() { return message; }

    public void render(GuiGraphics graphics) { System.out.println("  " + describe() + (active ? "" : " (inactive)")); }

    protected abstract String describe();
}
