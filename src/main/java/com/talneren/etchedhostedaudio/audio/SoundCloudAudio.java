/*
 * Loads a SoundCloud track page URL as audio. The client id is scraped from the scripts the track
 * page links, the track is resolved through the API, and one transcoding is picked: progressive
 * MP3 first, then HLS MP3, then HLS AAC, which is decoded to a WAV. The site and API bases come
 * from system properties, read on every call, so a local stand-in can take SoundCloud's place.
 */
package com.talneren.etchedhostedaudio.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SoundCloudAudio {
    public interface Transport { byte[] get(URI uri, int max) throws IOException; }
    // Fetch caps: the track page, each script, each API answer and a progressive file.
    private static final int PAGE = 2 << 20, SCRIPT = 8 << 20, JSON = 1 << 20, AUDIO = 100 << 20;
    private static final Pattern SCRIPT_SRC = Pattern.compile("<script\\b[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern CLIENT_ID = Pattern.compile("client_id[\"']?\\s*[:=]\\s*[\"']?([A-Za-z0-9_-]{16,64})");

    private static URI site() { return safeUri(System.getProperty("etchedhostedaudio.soundcloud.site", "https://soundcloud.com")); }
    private static String api() { return System.getProperty("etchedhostedaudio.soundcloud.api", "https://api-v2.soundcloud.com"); }

    // An HTTPS URL on the site's host and port whose path is /user/track, with an optional slash.
    public static boolean matches(String url) {
        try { URI u = safeUri(url), s = site();
            return u.getHost().equalsIgnoreCase(s.getHost()) && u.getPort() == s.getPort() && u.getRawPath().matches("/[^/]+/[^/]+/?");
        } catch (RuntimeException e) { return false; }
    }

    public static AudioData load(String url, Proxy proxy) throws IOException {
        if (!matches(url)) throw new IOException("not a SoundCloud track URL");
        BoundedHttp http = new BoundedHttp(proxy);
        try { String id = URLEncoder.encode(clientId(http, safeUri(url)), StandardCharsets.UTF_8);
            JsonObject track = json(http, api() + "/resolve?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&client_id=" + id), pick = null;
            // Rank 0 is progressive MP3, 1 HLS MP3, 2 HLS AAC; anything else is skipped.
            int rank = 3;
            for (JsonElement e : track.getAsJsonObject("media").getAsJsonArray("transcodings")) { JsonObject t = e.getAsJsonObject(), f = t.getAsJsonObject("format");
                String protocol = f.get("protocol").getAsString(), mime = f.get("mime_type").getAsString().split(";")[0].strip();
                int r = mime.equals("audio/mpeg") ? protocol.equals("progressive") ? 0 : protocol.equals("hls") ? 1 : 3 : protocol.equals("hls") && mime.matches("audio/(mp4|aac)") ? 2 : 3;
                if (r < rank) { rank = r; pick = t; } }
            if (pick == null) throw new IOException("no playable SoundCloud transcoding");
            // The transcoding URL answers with the actual stream location.
            String stream = pick.get("url").getAsString();
            URI location = safeUri(json(http, stream + (stream.contains("?") ? "&" : "?") + "client_id=" + id).get("url").getAsString());
            return rank == 0 ? AudioData.of(http.get(location, AUDIO)) : rank == 1 ? Hls.audio(location, http, 0) : Aac.wav(Hls.audio(location, http, 0));
        } catch (RuntimeException e) { throw new IOException("malformed SoundCloud response"); }
    }

    // Tries the page's scripts last first, as the app script with the id follows the vendor ones.
    private static String clientId(BoundedHttp http, URI page) throws IOException {
        List<String> scripts = new ArrayList<>(); Matcher m = SCRIPT_SRC.matcher(text(http.get(page, PAGE))); while (m.find()) scripts.add(m.group(1));
        for (String src : scripts.reversed()) { Matcher id = CLIENT_ID.matcher(text(http.get(safeUri(page.resolve(src).toString()), SCRIPT))); if (id.find()) return id.group(1); }
        throw new IOException("no SoundCloud client id found");
    }

    private static JsonObject json(BoundedHttp http, String uri) throws IOException { return JsonParser.parseString(text(http.get(safeUri(uri), JSON))).getAsJsonObject(); }
    private static String text(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }

    // URI.create throws IllegalArgumentException for malformed text, as this does for unsafe URIs.
    public static URI safeUri(String text) {
        URI uri = URI.create(text);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null) throw new IllegalArgumentException("unsafe URI");
        return uri;
    }
}
