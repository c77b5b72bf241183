/*
 * Decodes AAC audio, either an ADTS stream or a fragmented MP4, into a 16-bit PCM WAV. The first
 * box type in the input picks the path. MP4 input is parsed into frames up front, while ADTS is
 * demultiplexed frame by frame from a stream. Each decoded frame's samples are appended to a
 * chunked builder, and the WAV header is built last, once the total PCM size is known.
 */
package com.talneren.etchedhostedaudio.audio;

import com.talneren.etchedhostedaudio.internal.jaad.SampleBuffer;
import com.talneren.etchedhostedaudio.internal.jaad.aac.Decoder;
import com.talneren.etchedhostedaudio.internal.jaad.adts.ADTSDemultiplexer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class Aac {
    public static byte[] wav(byte[] bytes) throws IOException { return wav(AudioData.of(bytes)).toArray(); }

    public static AudioData wav(AudioData source) throws IOException {
        InputStream in = source.open(); AudioData.Builder pcm = new AudioData.Builder();
        // Decoding is capped at 60 seconds of wall time and, through frames, at 100,000 packets.
        int rate = 0, channels = 0, frames = 0; long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        try {
            // A second, independent stream reads the first eight bytes, so in still starts at
            // offset zero for the ADTS demuxer.
            byte[] head = source.open().readNBytes(8);
            boolean mp4 = head.length == 8 && new String(head, 4, 4, StandardCharsets.US_ASCII).equals("ftyp");
            FragmentedMp4.Audio fragmented = mp4 ? FragmentedMp4.parse(source.contiguous()) : null;
            ADTSDemultiplexer demuxer = mp4 ? null : new ADTSDemultiplexer(in);
            Decoder decoder = mp4 ? Decoder.create(fragmented.config()) : Decoder.create(demuxer.getDecoderInfo());
            Iterator<byte[]> iterator = mp4 ? fragmented.frames().iterator() : null; SampleBuffer buffer = new SampleBuffer();
            // ADTS input is read while the source stream reports unread bytes. An EOF from the
            // demuxer after at least one decoded frame also ends the loop normally.
            while (mp4 ? iterator.hasNext() : in.available() > 0) {
                if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline || ++frames > 100_000) throw new IOException("AAC frame/time limit");
                byte[] packet;
                if (mp4) {
                    packet = iterator.next();
                } else {
                    try { packet = demuxer.readNextFrame(); } catch (EOFException end) { if (rate == 0) throw end; break; }
                }
                // WAV PCM is little-endian, so big-endian output is switched off before the
                // samples are read.
                decoder.decodeFrame(packet, buffer); buffer.setBigEndian(false);
                // The first frame fixes the sample rate and channel count. Every later frame must
                // match them, be mono or stereo and use 16-bit samples.
                if (rate == 0) { rate = buffer.getSampleRate(); channels = buffer.getChannels(); }
                if (buffer.getSampleRate() != rate || buffer.getChannels() != channels || channels < 1 || channels > 2 || buffer.getBitsPerSample() != 16) throw new IOException("unsupported AAC PCM format change");
                byte[] data = buffer.getData();
                // Leaves room for the 44-byte WAV header.
                if (pcm.size() + data.length > 100 * 1024 * 1024 - 44) throw new IOException("decoded PCM size limit");
                pcm.write(data, 0, data.length);
            }
        } catch (IOException e) {
            // Every I/O failure, including the limit checks above, is replaced by this one generic
            // message.
            throw new IOException("AAC data invalid or exceeds limits");
        } catch (RuntimeException e) {
            throw new IOException("AAC decoder rejected container/profile");
        }
        if (frames == 0 || pcm.size() == 0) throw new IOException("empty AAC audio");
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte prefix: 36 header bytes plus the
        // PCM. The 100 MiB cap keeps these int casts from overflowing.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) pcm.size() + 36);
        // Format 1 is plain PCM. For 44,100 Hz stereo the byte rate is 44100 × 2 × 2 = 176,400 and
        // the block align is 4.
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) pcm.size());
        // The PCM chunks are appended after the header without being merged into one array.
        return new AudioData.Builder().add(header.array()).addAll(pcm.build()).build();
    }
}
