/*
 * Parses HLS playlists and downloads their audio. parse() accepts only a finished, unencrypted
 * media playlist of plain segments, or a master playlist of variant URIs. audio() fetches a
 * playlist and recurses into the first variant that succeeds. For a media playlist it concatenates
 * the optional init map and all segments into chunked audio data under size caps.
 */
package com.talneren.etchedhostedaudio.audio;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Hls {
    public record Playlist(List<URI> segments, List<URI> variants, URI init) { }

    public static Playlist parse(URI base, byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.UTF_8).strip();
        if (!text.startsWith("#EXTM3U")) throw new IOException("invalid HLS header");
        List<URI> segments = new ArrayList<>(), variants = new ArrayList<>(); boolean variant = false, end = false; URI init = null;
        for (String raw : text.split("\\r?\\n")) { String line = raw.strip();
            // Only an EXT-X-KEY with exactly METHOD=NONE passes; any session key is refused.
            if ((line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:")) && !line.matches("#EXT-X-KEY:METHOD=NONE\\s*"))
                throw new IOException("encrypted HLS unsupported (no keys requested)");
            // The map tag must carry only a quoted URI, and at most one map is allowed.
            if (line.startsWith("#EXT-X-MAP:")) { Matcher m = Pattern.compile("^#EXT-X-MAP:URI=\"([^\"]+)\"$").matcher(line);
                if (!m.matches() || init != null) throw new IOException("unsupported HLS initialization map");
                try { init = SoundCloudAudio.safeUri(base.resolve(m.group(1)).toString()); } catch (RuntimeException e) { throw new IOException("malformed HLS map"); } }
            if (line.startsWith("#EXT-X-BYTERANGE") || line.startsWith("#EXT-X-DISCONTINUITY") || line.startsWith("#EXT-X-GAP"))
                throw new IOException("unsupported HLS container/range/discontinuity");
            // A STREAM-INF tag marks the next URI line as a variant. Other tags, including an
            // accepted map tag, are skipped.
            if (line.startsWith("#EXT-X-STREAM-INF:")) variant = true;
            else if (line.equals("#EXT-X-ENDLIST")) end = true;
            else if (line.isEmpty() || line.startsWith("#")) continue;
            else try { URI uri = base.resolve(line);
                // Relative lines resolve against the playlist URI and must come out as HTTPS with
                // a host and no user info.
                if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IOException("unsafe HLS URI");
                (variant ? variants : segments).add(uri); variant = false; if (segments.size() > 400 || variants.size() > 8) throw new IOException("HLS entry limit"); }
            catch (IllegalArgumentException e) { throw new IOException("malformed HLS URI"); } }
        if (!variants.isEmpty() && !segments.isEmpty()) throw new IOException("mixed HLS playlist");
        // A media playlist needs ENDLIST and at least one segment; a master playlist needs
        // neither.
        if (variants.isEmpty() && (!end || segments.isEmpty())) throw new IOException("non-finite or empty HLS unsupported");
        // A STREAM-INF tag with no URI line after it leaves variant set.
        if (variant) throw new IOException("missing HLS variant");
        return new Playlist(List.copyOf(segments), List.copyOf(variants), init);
    }

    public static byte[] download(URI uri, SoundCloudAudio.Transport http, int depth) throws IOException { return audio(uri, http, depth).toArray(); }
    public static AudioData audio(URI uri, SoundCloudAudio.Transport http, int depth) throws IOException {
        // Allows depths 0 to 2: the top playlist plus two levels of nested variant playlists.
        if (depth > 2) throw new IOException("HLS nesting limit");
        // Playlist text is capped at 1 MiB.
        Playlist p = parse(uri, http.get(uri, 1024 * 1024)); if (!p.variants().isEmpty()) {
            // Use the first variant that downloads successfully.
            for (URI variant : p.variants()) try { return audio(variant, http, depth + 1); } catch (IOException ignored) {}
            throw new IOException("no supported HLS variant"); }
        AudioData.Builder out = new AudioData.Builder();
        // The init map, capped at 1 MiB, comes first and counts toward the total.
        if (p.init() != null) out.add(http.get(p.init(), 1024 * 1024));
        // Each segment may use up to 16 MiB, but no more than what is left of 100 MiB in all.
        // After 95 MiB, for example, the next cap is 5 MiB.
        for (URI segment : p.segments()) { long left = 100L * 1024 * 1024 - out.size();
            if (left <= 0) throw new IOException("response size limit"); out.add(http.get(segment, (int) Math.min(16L * 1024 * 1024, left))); }
        return out.build();
    }
}
