/*
 * Stand-in for Etched's online sound: resolve makes its OnlineSound for the URL, and getStream
 * opens the cached source of that URL and decodes MP3, Ogg Vorbis or WAV to 16-bit PCM through
 * javax.sound (the served mp3spi and vorbisspi decoders). A failed load remembers the URL in
 * SoundTracker.FAILED_URLS and gives the empty stream.
 */
package gg.moonflower.etched.api.sound;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.client.sound.EmptyAudioStream;
import gg.moonflower.etched.client.sound.SoundCache;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Only resolve, getSound and getStream are implemented; Minecraft's SoundInstance also declares
 * getters for location, source, volume, pitch, position and looping, which this stub leaves out.
 */
public abstract class AbstractOnlineSoundInstance implements SoundInstance {
    private final String url;
    private final DownloadProgressListener progressListener;
    private final AudioSource.AudioFileType type;
    private Sound sound;

    protected AbstractOnlineSoundInstance(String url, DownloadProgressListener progressListener, AudioSource.AudioFileType type) {
        this.url = url;
        this.progressListener = progressListener;
        this.type = type;
    }

    public static boolean failed(String url) { return SoundTracker.FAILED_URLS.contains(url); }

    /**
     * Returns nothing here, while Minecraft's resolve returns the resolved sound events; this stub
     * only builds the OnlineSound for the URL.
     */
    @Override public void resolve(SoundManager manager) {
        sound = new OnlineSound(new ResourceLocation("etched", "online"), url, 16, progressListener, type, true);
    }

    @Override public Sound getSound() { return sound; }

    @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        OnlineSound online = (OnlineSound) sound;
        DownloadProgressListener listener = online.getProgressListener();
        return SoundCache.getAudioStream(online.getURL(), listener, online.getAudioFileType())
                .thenCompose(AudioSource::openStream)
                .thenApply(in -> (AudioStream) new PcmStream(in))
                .handle((stream, error) -> {
                    if (error == null) { listener.onSuccess(); return stream; }
                    Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                    System.out.println("etched: failed " + url + ": " + cause.getMessage());
                    SoundTracker.FAILED_URLS.add(url);
                    listener.onFail();
                    return EmptyAudioStream.INSTANCE;
                });
    }

    @Override public String toString() { return url; }

    /** The sound definition of one online URL, with the listener that hears its download. */
    public static class OnlineSound extends Sound {
        private final String url;
        private final DownloadProgressListener progressListener;
        private final AudioSource.AudioFileType type;

        public OnlineSound(ResourceLocation location, String url, int attenuationDistance, DownloadProgressListener progressListener,
                           AudioSource.AudioFileType type, boolean stream) {
            // The attenuation distance and stream flag are ignored, whereas Minecraft's Sound
            // constructor takes both, along with volume, pitch and weight.
            super(location);
            this.url = url;
            this.progressListener = progressListener;
            this.type = type;
        }

        public String getURL() { return url; }
        public DownloadProgressListener getProgressListener() { return progressListener; }
        public AudioSource.AudioFileType getAudioFileType() { return type; }
    }

    /** Decodes the raw audio to little-endian 16-bit PCM as the channel reads it. */
    private static final class PcmStream implements AudioStream {
        private final AudioInputStream pcm;

        PcmStream(InputStream in) {
            try {
                AudioInputStream coded = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
                AudioFormat from = coded.getFormat();
                pcm = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, from.getSampleRate(), 16,
                        from.getChannels(), from.getChannels() * 2, from.getSampleRate(), false), coded);
            } catch (IOException | UnsupportedAudioFileException e) {
                try { in.close(); } catch (IOException ignored) { }
                throw new UncheckedIOException(new IOException("undecodable audio: " + e.getMessage(), e));
            }
        }

        @Override public AudioFormat getFormat() { return pcm.getFormat(); }

        @Override public ByteBuffer read(int size) throws IOException {
            byte[] bytes = new byte[size];
            int read = pcm.read(bytes, 0, size);
            return ByteBuffer.wrap(bytes, 0, Math.max(read, 0));
        }

        @Override public void close() throws IOException { pcm.close(); }
    }
}
