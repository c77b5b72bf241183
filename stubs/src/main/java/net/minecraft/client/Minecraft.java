/*
 * Stand-in for Minecraft's client: the level, its renderer, the HUD, the open screen and the
 * sound manager. Work handed over with execute or tell runs on the client thread at the next
 * tick (work queued meanwhile waits for the next one); execute runs at once when already on the client thread. Each tick runs that work, posts
 * NeoForge's client tick event and pumps the sound engine.
 */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Minecraft {
    private static Minecraft instance;
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SoundManager soundManager = new SoundManager();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public ClientLevel level;
    public Screen screen;

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }
    public SoundManager getSoundManager() { return soundManager; }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tell(task);
    }

    public void tell(Runnable task) { tasks.add(task); }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 320, 240);
    }

    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) tasks.remove().run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        soundManager.tick();
    }
}
