/*
 * Stand-in for Minecraft's text field: a value cut to the maximum length. type stands in for a
 * player replacing the whole text, and does nothing while the field is inactive.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class EditBox extends AbstractWidget {
    private int maxLength = 32;
    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(message); }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }
    public String getValue() { return value; }

    public void type(String text) { if (active) setValue(text); }

    @Override protected String describe() { return "[" + getMessage().getString() + ": " + value + "]"; }
}
