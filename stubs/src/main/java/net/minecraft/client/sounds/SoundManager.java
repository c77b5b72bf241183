/* Stand-in for Minecraft's sound manager: it hands every call to its engine. */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine(this);

    public void play(SoundInstance sound) { soundEngine.play(sound); }
    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }
    public void stop(SoundInstance sound) { soundEngine.stop(sound); }
    public void tick() { soundEngine.tick(); }
}
