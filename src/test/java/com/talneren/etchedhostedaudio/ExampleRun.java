/*
 * Test helper: starts the example as its main does (through the stand-in loader and the agent's
 * mixins), runs its commands, and returns what they printed. Also writes WAV tones to serve.
 */
package com.talneren.etchedhostedaudio;

import com.talneren.etchedhostedaudio.example.Example;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

final class ExampleRun {
    /** Everything printed since the first run, kept besides the console so threads' late prints are not lost. */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) {
                synchronized (PRINTED) { PRINTED.write(b, off, len); }
                console.write(b, off, len);
            }
        }, true));
    }

    final Example example;
    private int read;

    ExampleRun(Dist dist, Path gameDir) {
        example = new Example(new Minecraft(), FMLLoader.load(dist, gameDir));
        synchronized (PRINTED) { read = PRINTED.size(); }
    }

    /** Runs the commands and returns all printed since the last call. */
    String run(String... commands) throws Exception {
        for (String command : commands) example.run(command);
        synchronized (PRINTED) {
            String out = new String(PRINTED.toByteArray(), read, PRINTED.size() - read);
            read = PRINTED.size();
            return out;
        }
    }

    /** Runs the commands, then ticks until the output holds the text, at most 250 ticks. */
    String until(String text, String... commands) throws Exception {
        StringBuilder seen = new StringBuilder(run(commands));
        for (int tick = 0; tick < 250 && seen.indexOf(text) < 0; tick++) seen.append(run("tick 1"));
        return seen.toString();
    }

    /** A 16-bit mono sine WAV file of the given length. */
    static Path tone(Path dir, String name, double seconds) throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        byte[] pcm = new byte[(int) (8000 * seconds) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        Path file = dir.resolve(name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }
}
