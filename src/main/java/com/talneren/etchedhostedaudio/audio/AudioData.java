/*
 * Holds audio bytes as an immutable list of chunks, so large data need not live in one array. The
 * builder gathers small writes into 1 MiB blocks and takes whole arrays as chunks of their own.
 * open() streams across the chunks in order, and toArray() joins them when one array is needed.
 */
package com.talneren.etchedhostedaudio.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class AudioData {
    private static final int BLOCK = 1 << 20;
    private final List<byte[]> chunks; private final long size;
    /**
     * The list is copied but the arrays are shared, so a chunk array changed later by its owner
     * changes this data too.
     */
    private AudioData(List<byte[]> chunks, long size) { this.chunks = List.copyOf(chunks); this.size = size; }

    public static AudioData of(byte[] bytes) { return new AudioData(List.of(bytes), bytes.length); } // No additional copy.
    public long size() { return size; }
    public InputStream open() { return new InputStream() { int chunk, offset; long remaining = size;
        @Override public int read() { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 255; }
        @Override public int read(byte[] out, int off, int len) { Objects.checkFromIndexSize(off, len, out.length);
            // Skips chunks already fully read, including empty ones. A read never crosses a chunk
            // boundary, so it may return fewer bytes than were asked for.
            if (len == 0) return 0; while (chunk < chunks.size() && offset >= chunks.get(chunk).length) { chunk++; offset = 0; }
            if (chunk >= chunks.size()) return -1; byte[] source = chunks.get(chunk); int n = Math.min(len, source.length - offset);
            System.arraycopy(source, offset, out, off, n); offset += n; remaining -= n; return n; }
        @Override public int available() { return (int) Math.min(Integer.MAX_VALUE, remaining); }
    }; }
    /**
     * Returns the sole chunk itself when there is only one, with no copy, so callers must not
     * modify the result.
     */
    byte[] contiguous() throws IOException { return chunks.size() == 1 ? chunks.get(0) : toArray(); }
    public byte[] toArray() throws IOException { if (size > Integer.MAX_VALUE - 8) throw new IOException("audio too large");
        // Unlike contiguous(), a single chunk is cloned here, so the caller owns the returned
        // array.
        if (chunks.size() == 1) return chunks.get(0).clone(); byte[] out = new byte[(int) size]; int at = 0;
        for (byte[] c : chunks) { System.arraycopy(c, 0, out, at, c.length); at += c.length; } return out; }
    public static final class Builder {
        private final List<byte[]> chunks = new ArrayList<>(); private byte[] block; private int used; private long size;
        public long size() { return size; }
        /**
         * Flushes the partial block first so byte order is kept. A non-empty array is stored by
         * reference, not copied.
         */
        public Builder add(byte[] bytes) { flush(); if (bytes.length > 0) { chunks.add(bytes); size += bytes.length; } return this; }
        public Builder addAll(AudioData data) { flush(); chunks.addAll(data.chunks); size += data.size; return this; }
        public Builder write(byte[] bytes, int off, int len) { Objects.checkFromIndexSize(off, len, bytes.length);
            while (len > 0) { if (block == null) { block = new byte[BLOCK]; used = 0; } int n = Math.min(len, BLOCK - used);
                // A full block is flushed at once. Writing 1.5 MiB into an empty builder, for
                // example, yields one full 1 MiB chunk plus a 0.5 MiB partial block.
                System.arraycopy(bytes, off, block, used, n); used += n; off += n; len -= n; size += n; if (used == BLOCK) flush(); }
            return this; }
        /**
         * A partial block is trimmed to its used length; a full block is kept as is.
         */
        private void flush() { if (block != null && used > 0) chunks.add(used == block.length ? block : Arrays.copyOf(block, used));
            block = null; used = 0; }
        public AudioData build() { flush(); return new AudioData(chunks, size); }
    }
}
