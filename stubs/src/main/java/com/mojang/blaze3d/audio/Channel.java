/*
 * Stand-in for Minecraft's OpenAL channel: it owns the attached stream, reads one tick's worth of
 * its PCM (a twentieth of a second) per tick, counts the bytes, and closes the stream when it stops.
 */
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import net.minecraft.client.sounds.AudioStream;

public final class Channel {
    private final String name;
    private AudioStream stream;
    private long bytes;
    private boolean stopped;

    public Channel(String name) { this.name = name; }

    public void attachBufferStream(AudioStream stream) {
        if (stopped) { close(stream); return; }
        this.stream = stream;
        System.out.println("sound: attached " + name + " (" + stream.getFormat() + ")");
    }

    /** Reads one tick of audio; true once the stream has ended or failed. */
    public boolean pump() {
        if (stream == null) return false;
        int frame = Math.max(1, stream.getFormat().getFrameSize());
        try {
            for (long tick = bytes + Math.max(frame, (long) (stream.getFormat().getFrameRate() / 20) * frame); bytes < tick; ) {
                ByteBuffer buffer = stream.read((int) (tick - bytes));
                if (!buffer.hasRemaining()) return end("ended " + name + " after " + bytes + " bytes of PCM");
                bytes += buffer.remaining();
            }
            return false;
        } catch (IOException e) {
            return end("failed " + name + " after " + bytes + " bytes of PCM: " + e.getMessage());
        }
    }

    private boolean end(String message) {
        System.out.println("sound: " + message);
        stopped = true;
        close(stream);
        return true;
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        if (stream == null) return;
        System.out.println("sound: stopped " + name + " after " + bytes + " bytes of PCM");
        close(stream);
    }

    private static void close(AudioStream stream) {
        try { stream.close(); } catch (IOException ignored) { }
    }
}
