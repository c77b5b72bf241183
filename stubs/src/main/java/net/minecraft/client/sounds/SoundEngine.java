/*
 * Stand-in for Minecraft's sound engine. play gives the sound a channel at once, then attaches
 * the stream that the sound supplies on the client thread; each tick pumps every channel, and a
 * channel whose stream ended is released. A StopListeningSound hears when its sound stops.
 */
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import gg.moonflower.etched.api.sound.StopListeningSound;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundManager manager;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, Channel> channels = new LinkedHashMap<>();

    SoundEngine(SoundManager manager) { this.manager = manager; }

    void play(SoundInstance sound) {
        sound.resolve(manager);
        Channel channel = new Channel(sound.toString());
        channels.put(sound, channel);
        sound.getStream(soundBuffers, sound.getSound(), false).whenComplete((stream, error) -> Minecraft.getInstance().execute(() -> {
            if (error != null) System.out.println("sound: failed " + sound + ": " + error.getMessage());
            if (channels.get(sound) == channel && stream != null) channel.attachBufferStream(stream);
            else if (stream != null) try { stream.close(); } catch (java.io.IOException ignored) { }
        }));
    }

    boolean isActive(SoundInstance sound) { return channels.containsKey(sound); }

    void stop(SoundInstance sound) {
        Channel channel = channels.remove(sound);
        if (channel != null) release(sound, channel);
    }

    void tick() {
        for (SoundInstance sound : List.copyOf(channels.keySet())) {
            Channel channel = channels.get(sound);
            if (channel != null && channel.pump()) { channels.remove(sound); release(sound, channel); }
        }
    }

    private void release(SoundInstance sound, Channel channel) {
        channel.stop();
        if (sound instanceof StopListeningSound listening) listening.stopped();
    }
}
