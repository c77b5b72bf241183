/*
 * Stand-in for Minecraft's screen: init sets the client, font and size, drops the old widgets and
 * lets the screen add new ones; rendering renders them. type, click and draw stand in for a
 * player's typing, clicking and looking: draw prints the screen's name and then what it renders.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private final List<AbstractWidget> widgets = new ArrayList<>();
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) widget.render(graphics);
    }

    public void onClose() { minecraft.setScreen(null); }

    // Types into the field-th text field, counted from 0.
    public void type(int field, String text) {
        widgets.stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).skip(field).findFirst().orElseThrow().type(text);
    }

    // False when no button has that label; an inactive button is found but not pressed.
    public boolean click(String label) {
        Optional<Button> button = widgets.stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label)).findFirst();
        button.ifPresent(Button::click);
        return button.isPresent();
    }

    public void draw() {
        System.out.println(getClass().getSimpleName() + ":");
        render(new GuiGraphics(), 0, 0, 0f);
    }
}
