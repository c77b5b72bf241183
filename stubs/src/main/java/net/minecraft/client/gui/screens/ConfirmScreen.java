/* Stand-in for Minecraft's yes/no screen: it shows a title and message and answers the callback. */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Yes"), b -> callback.accept(true)).build());
        addRenderableWidget(Button.builder(Component.literal("No"), b -> callback.accept(false)).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, 70, 0xffffff);
        // The message is drawn as one line here; Minecraft's ConfirmScreen wraps it over several
        // lines to fit the screen width.
        graphics.drawCenteredString(font, message, width / 2, 90, 0xffffff);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
