/*
 * Extracts the AAC decoder configuration and raw AAC frames from a fragmented MP4 byte array.
 * init() walks the moov tree for the single AAC sample entry's config in esds and the track id and
 * default sample size in trex. parse() then reads each top-level moof with its adjacent mdat to
 * slice out frames in order. The shared fields carry init's results into the fragment pass, so
 * init must run first.
 */
package com.talneren.etchedhostedaudio.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class FragmentedMp4 {
    public record Audio(byte[] config, List<byte[]> frames) { }
    /**
     * start is where the 8-byte header begins, data is where the payload begins, and end is one
     * past the last byte.
     */
    record Box(String type, int start, int data, int end) { }
    private final byte[] bytes; private byte[] config; private int trackId; private int defaultSize;
    private FragmentedMp4(byte[] bytes) { this.bytes = bytes; }
    public static Audio parse(byte[] bytes) throws IOException { return new FragmentedMp4(bytes).parse(); }

    private int readInt(int offset) throws IOException { if (offset < 0 || offset + 4 > bytes.length) throw new IOException("truncated MP4 field");
        return ByteBuffer.wrap(bytes, offset, 4).getInt(); }
    private List<Box> boxes(int start, int end) throws IOException { List<Box> out = new ArrayList<>(); int p = start;
        while (p < end) { if (p + 8 > end) throw new IOException("truncated MP4 box"); int size = readInt(p);
            // Sizes below 8 are refused, so the 64-bit and to-end-of-file size forms are
            // unsupported. A box may not extend past its parent.
            if (size < 8 || (long) p + size > end) throw new IOException("unsupported MP4 box size"); String type = new String(bytes, p + 4, 4, StandardCharsets.US_ASCII);
            if (Set.of("senc", "saiz", "saio", "sinf", "encv", "enca", "pssh").contains(type)) throw new IOException("encrypted MP4 unsupported");
            out.add(new Box(type, p, p + 8, p + size)); p += size; if (out.size() > 100_000) throw new IOException("MP4 box count limit"); } return out; }

    private void init(List<Box> boxes, int depth) throws IOException {
        if (depth > 12) throw new IOException("MP4 nesting limit");
        for (Box b : boxes) { switch (b.type) {
            case "moov", "trak", "mdia", "minf", "stbl", "mvex" -> init(boxes(b.data, b.end), depth + 1);
            // Skips the 4 version/flags bytes to read the entry count, then lists the entries that
            // follow it.
            case "stsd" -> { if (readInt(b.data + 4) != 1) throw new IOException("multiple MP4 sample descriptions unsupported"); init(boxes(b.data + 8, b.end), depth + 1); }
            // Children start after the 28 bytes of fixed sample entry fields. A second AAC entry
            // after a config has been found is refused.
            case "mp4a" -> { if (config != null) throw new IOException("multiple AAC tracks unsupported"); init(boxes(b.data + 28, b.end), depth + 1); }
            case "esds" -> descriptors(b.data + 4, b.end, 0);
            // trex payload: version/flags, the track id at +4, then the description index and
            // duration, and the default sample size at +16.
            case "trex" -> { if (trackId != 0) throw new IOException("multiple MP4 tracks unsupported"); trackId = readInt(b.data + 4); defaultSize = readInt(b.data + 16); }
            default -> {}
        } }
    }

    private void descriptors(int start, int end, int depth) throws IOException {
        if (depth > 4) throw new IOException("MP4 descriptor nesting limit");
        for (int p = start; p < end;) { int tag = bytes[p++] & 255, len = 0, count = 0;
            // Descriptor length: up to four 7-bit groups.
            while (true) { if (p >= end || ++count > 4) throw new IOException("invalid AAC descriptor"); int part = bytes[p++] & 255;
                // Each byte adds seven bits while its top bit is set. For example, 0x81 0x05 gives
                // (1 << 7) | 5 = 133.
                len = (len << 7) | (part & 127); if ((part & 128) == 0) break; }
                // next bounds this descriptor's body. The branches below require tag 0x04 to start
                // with object type 0x40 and 13 fixed bytes, and take one tag 0x05 body of 2 to 64
                // bytes as the config. Other tags are skipped.
                int next = p + len; if (len < 0 || next > end) throw new IOException("truncated AAC descriptor");
            // ES descriptor: two ID bytes, then a flags byte whose bits add optional fields. Flag
            // 0x80 adds two bytes, 0x40 a length-prefixed string and 0x20 two bytes; nested
            // descriptors follow.
            if (tag == 0x03) { if (len < 3) throw new IOException("invalid ES descriptor"); int flags = bytes[p + 2] & 255, q = p + 3;
                if ((flags & 0x80) != 0) q += 2; if ((flags & 0x40) != 0) { if (q >= next) throw new IOException("invalid ES URL"); q += 1 + (bytes[q] & 255); }
                if ((flags & 0x20) != 0) q += 2; if (q > next) throw new IOException("invalid ES descriptor flags"); descriptors(q, next, depth + 1); }
            else if (tag == 0x04) { if (len < 13 || (bytes[p] & 255) != 0x40) throw new IOException("non-AAC MP4 unsupported"); descriptors(p + 13, next, depth + 1); }
            else if (tag == 0x05) { if (len < 2 || len > 64 || config != null) throw new IOException("invalid AAC decoder config"); config = Arrays.copyOfRange(bytes, p, next); }
            p = next; }
    }

    private Audio parse() throws IOException {
        List<Box> top = boxes(0, bytes.length); init(top, 0);
        if (config == null || trackId == 0) throw new IOException("missing fragmented AAC initialization");
        List<byte[]> frames = new ArrayList<>();
        for (int index = 0; index < top.size(); index++) { Box moof = top.get(index); if (!moof.type.equals("moof")) continue;
            Box mdat = index + 1 < top.size() ? top.get(index + 1) : null; if (mdat == null || !mdat.type.equals("mdat"))
                throw new IOException("MP4 fragment missing adjacent mdat");
            // Samples come only from the mdat right after this moof, and each fragment starts from
            // the trex default sample size.
            int cursor = mdat.data, size = defaultSize; List<Box> trafs = boxes(moof.data, moof.end).stream().filter(b -> b.type.equals("traf")).toList();
            if (trafs.size() != 1) throw new IOException("multi-track MP4 fragment unsupported");
            for (Box b : boxes(trafs.get(0).data, trafs.get(0).end)) {
                // tfhd must name the trex track and must not set flag 1, an explicit base offset.
                // Flags 2 and 8 skip four-byte fields, and flag 16 overrides the default sample
                // size for this fragment.
                if (b.type.equals("tfhd")) { int flags = readInt(b.data) & 0xffffff, id = readInt(b.data + 4); int p = b.data + 8;
                    if (id != trackId || (flags & 1) != 0) throw new IOException("unsupported MP4 fragment base/track");
                    if ((flags & 2) != 0) p += 4; if ((flags & 8) != 0) p += 4; if ((flags & 16) != 0) { size = readInt(p); p += 4; } if (p > b.end) throw new IOException("truncated tfhd"); }
                else if (b.type.equals("trun")) { int flags = readInt(b.data) & 0xffffff, count = readInt(b.data + 4), p = b.data + 8;
                    if (count < 1 || count > 100_000) throw new IOException("MP4 sample count limit");
                    // Flag 1 gives a data offset from the start of the moof; because the mdat is
                    // adjacent, an offset of moof size + 8 lands on the mdat payload. Without that
                    // flag the cursor keeps its place.
                    if ((flags & 1) != 0) { cursor = moof.start + readInt(p); p += 4; } if ((flags & 4) != 0) p += 4;
                    // Per-sample fields follow flag bits 0x100 duration, 0x200 size, 0x400 flags
                    // and 0x800 composition offset, each four bytes; only size is read.
                    for (int n = 0; n < count; n++) { if ((flags & 0x100) != 0) p += 4; int sz = size; if ((flags & 0x200) != 0) { sz = readInt(p); p += 4; }
                        // Each sample must be 1 to 65,536 bytes and lie inside this mdat's
                        // payload, with at most 100,000 frames in all.
                        if ((flags & 0x400) != 0) p += 4; if ((flags & 0x800) != 0) p += 4; if (p > b.end || sz < 1 || sz > 65536 || cursor < mdat.data || (long) cursor + sz > mdat.end || frames.size() >= 100_000) throw new IOException("invalid MP4 sample bounds");
                        frames.add(Arrays.copyOfRange(bytes, cursor, cursor + sz)); cursor += sz; } }
            }
            // The samples must cover the mdat payload exactly.
            if (cursor != mdat.end) throw new IOException("unconsumed MP4 media bytes"); }
        if (frames.isEmpty()) throw new IOException("empty fragmented AAC"); return new Audio(config, List.copyOf(frames));
    }
}
