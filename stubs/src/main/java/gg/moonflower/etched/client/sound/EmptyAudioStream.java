/* Stand-in for Etched's placeholder stream that a failed sound plays: it holds no PCM. */
package gg.moonflower.etched.client.sound;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.sounds.AudioStream;

public final class EmptyAudioStream implements AudioStream {
    public static final EmptyAudioStream INSTANCE = new EmptyAudioStream();

    private EmptyAudioStream() {}

    @Override public AudioFormat getFormat() { return new AudioFormat(44100, 16, 1, true, false); }
    @Override public ByteBuffer read(int size) { return ByteBuffer.allocate(0); }
    @Override public void close() { }
}
