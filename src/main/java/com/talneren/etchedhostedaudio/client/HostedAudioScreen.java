/*
 * Settings screen for hosted audio: an allowed-prefixes field, a cache budget in MiB, and a
 * cache-clear button. Settings load asynchronously the first time the screen initialises, and
 * saving and clearing are also asynchronous. Their callbacks switch to the client thread through
 * minecraft.execute, then update the message and button states. The loaded and busy flags decide
 * which controls are enabled. The usage line comes from HostedAudio.status() and is refreshed on
 * each init and after clearing.
 */
package com.talneren.etchedhostedaudio.client;

import com.talneren.etchedhostedaudio.audio.HostedAudio;
import com.talneren.etchedhostedaudio.audio.HostedSettings;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class HostedAudioScreen extends Screen {
    private final Screen parent;
    private EditBox prefixes;
    private EditBox budget;
    private Button save;
    private Button clear;
    private String prefixText = "";
    /**
     * Shown until the stored settings load. The text fields are mirrored here so that init can
     * rebuild the widgets without losing values.
     */
    private String budgetText = "512";
    private Component message = text("loading");
    private Component usage = text("loading");
    private boolean loaded;
    private boolean busy;
    private int left;
    private int top;
    private int panelWidth;

    public HostedAudioScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("etchedhostedaudio.config." + key, args);
    }

    @Override
    protected void init() {
        // init runs again on resize; typed values are saved before the widgets are recreated.
        if (prefixes != null) {
            prefixText = prefixes.getValue();
            budgetText = budget.getValue();
        }
        // Capped at 360 with a 12-pixel margin on each side; for example, a screen width of 300
        // gives a panel width of 276 and a left edge of 12.
        panelWidth = Math.min(360, width - 24);
        left = (width - panelWidth) / 2;
        // Centres a roughly 220-pixel panel, but keeps at least 36 pixels at the top for the title
        // drawn at top - 24.
        top = Math.max(36, (height - 220) / 2);

        prefixes = addRenderableWidget(new EditBox(font, left, top + 28, panelWidth, 20, text("prefixes")));
        prefixes.setMaxLength(8192);
        prefixes.setValue(prefixText);

        budget = addRenderableWidget(new EditBox(font, left, top + 78, 100, 20, text("budget")));
        // Five characters allows budgets up to 99999.
        budget.setMaxLength(5);
        budget.setValue(budgetText);

        clear = addRenderableWidget(Button.builder(text("clear"), button ->
            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                // The screen returns here whether or not the user confirmed; the cache is cleared
                // only on confirm.
                minecraft.setScreen(this);
                if (confirmed) clearCache();
            }, text("clear"), text("confirm")))
        ).bounds(left, top + 135, panelWidth, 20).build());

        save = addRenderableWidget(Button.builder(text("save"), button -> saveSettings())
            .bounds(left, top + 182, panelWidth / 2 - 3, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
            .bounds(left + panelWidth / 2 + 3, top + 182, panelWidth / 2 - 3, 20).build());

        buttons();
        // Loading happens once per screen instance; later inits reuse the values preserved above.
        if (!loaded) {
            HostedAudio.settings().whenComplete((settings, error) -> minecraft.execute(() -> {
                // loaded is set even on error, so the fields and save button become usable with
                // their current values.
                loaded = true;
                if (error == null) {
                    prefixText = settings.allowedPrefixes();
                    budgetText = Long.toString(settings.cacheMiB());
                    prefixes.setValue(prefixText);
                    budget.setValue(budgetText);
                    message = text("restart");
                } else message = text("loadFailed");
                buttons();
            }));
        }
        refresh();
    }

    private void buttons() {
        prefixes.active = budget.active = loaded && !busy;
        save.active = loaded && !busy;
        // Clearing depends only on the HostedAudio state, not on whether settings have loaded.
        clear.active = !busy && HostedAudio.state().equals("enabled");
    }

    private void refresh() {
        HostedAudio.status().whenComplete((status, error) -> minecraft.execute(() -> {
            // Bytes become MiB with one decimal; for example, 1572864 bytes is shown as 1.5.
            usage = error == null
                ? text("usage", status.completedFiles(),
                    String.format(Locale.ROOT, "%.1f", status.completedBytes() / (1024.0d * 1024.0d)),
                    status.pendingDownloads())
                : text("ioFailed");
        }));
    }

    private void saveSettings() {
        HostedSettings settings;
        try {
            // parseLong throws NumberFormatException, which is an IllegalArgumentException, so a
            // non-numeric budget shows the invalid message, as does any IllegalArgumentException
            // from the HostedSettings constructor.
            settings = new HostedSettings(prefixes.getValue(), Long.parseLong(budget.getValue()));
        } catch (IllegalArgumentException e) {
            message = text("invalid");
            return;
        }
        // Disables every control until the save completes, so no second save or clear can start
        // meanwhile.
        busy = true;
        message = text("saving");
        buttons();
        HostedAudio.save(settings).whenComplete((result, error) -> minecraft.execute(() -> {
            busy = false;
            message = text(error == null ? "saved" : "ioFailed");
            buttons();
        }));
    }

    private void clearCache() {
        busy = true;
        message = text("clearing");
        buttons();
        HostedAudio.clearUnused().whenComplete((count, error) -> minecraft.execute(() -> {
            busy = false;
            message = error == null ? text("cleared", count) : text("ioFailed");
            // Refreshes the usage line so it reflects the cleared cache.
            refresh();
            buttons();
        }));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, top - 24, 0xffffff);
        graphics.drawString(font, text("prefixes"), left, top + 14, 0xffffff);
        graphics.drawString(font, text("budget"), left, top + 64, 0xffffff);
        graphics.drawString(font, text("state." + HostedAudio.state()), left + 112, top + 84, 0xaad9ca);
        graphics.drawWordWrap(font, usage, left, top + 111, panelWidth, 0xcccccc);
        graphics.drawWordWrap(font, message, left, top + 160, panelWidth, 0xcccccc);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
