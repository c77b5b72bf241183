/*
 * Stands in for SoundCloud: a local HTTPS server with a self-signed certificate made by the JDK's
 * keytool. It serves track pages whose scripts carry a random client id, the resolve API, each
 * transcoding's stream location, and the media itself: the MP3 whole, the MP3 cut into HLS
 * segments, and a fragmented MP4 AAC cut at its fragments into HLS with an init map. The site is
 * https://localhost:<port>, the API lives under /api and the media come from https://127.0.0.1.
 */
package com.talneren.etchedhostedaudio.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SoundCloudServer implements AutoCloseable {
    // Each track's transcodings, listed in the API's order; the client must rank them itself.
    private static final Map<String, List<String>> TRACKS = Map.of("all", List.of("hls-aac", "hls-mp3", "progressive"), "hls-mp3", List.of("hls-mp3"), "hls-aac", List.of("hls-aac"));
    private final HttpsServer server; private final SSLContext client; private final String id = random(32);
    private final byte[] mp3; private final List<byte[]> mp3Parts = new ArrayList<>(), aacParts = new ArrayList<>(); private final byte[] aacInit;
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());

    private SoundCloudServer(Path mp3, Path fragmentedAac) throws Exception {
        this.mp3 = Files.readAllBytes(mp3); byte[] aac = Files.readAllBytes(fragmentedAac);
        // Three plain byte chunks; joined again they are the MP3 exactly.
        for (int i = 0; i < 3; i++) mp3Parts.add(Arrays.copyOfRange(this.mp3, this.mp3.length * i / 3, this.mp3.length * (i + 1) / 3));
        // The init is everything before the first moof, and each segment runs from a moof to the next.
        List<Integer> moofs = new ArrayList<>(); for (int p = 0; p < aac.length; p += ByteBuffer.wrap(aac, p, 4).getInt()) if (new String(aac, p + 4, 4, StandardCharsets.US_ASCII).equals("moof")) moofs.add(p);
        moofs.add(aac.length); aacInit = Arrays.copyOf(aac, moofs.get(0));
        for (int i = 0; i + 1 < moofs.size(); i++) aacParts.add(Arrays.copyOfRange(aac, moofs.get(i), moofs.get(i + 1)));
        // keytool writes a PKCS12 key pair for localhost and 127.0.0.1, then the files are removed.
        Path dir = Files.createTempDirectory("soundcloud-stub"), store = dir.resolve("server.p12"); String pass = random(16);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "7", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
        String log = new String(keytool.getInputStream().readAllBytes()); if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + log);
        KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, pass.toCharArray()); } Files.delete(store); Files.delete(dir);
        trust.load(null, null); trust.setCertificateEntry("server", keys.getCertificate("server"));
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); km.init(keys, pass.toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tm.init(trust);
        SSLContext context = SSLContext.getInstance("TLS"); context.init(km.getKeyManagers(), null, null);
        client = SSLContext.getInstance("TLS"); client.init(null, tm.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0); server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle); server.setExecutor(Executors.newVirtualThreadPerTaskExecutor()); server.start();
    }

    public static SoundCloudServer start(Path mp3, Path fragmentedAac) throws IOException {
        try { return new SoundCloudServer(mp3, fragmentedAac); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("SoundCloud stand-in failed to start", e); }
    }

    // Starts the server, points the mod's two SoundCloud properties at it and trusts it JVM-wide.
    public static SoundCloudServer startForClient(Path mp3, Path fragmentedAac) throws IOException {
        SoundCloudServer s = start(mp3, fragmentedAac);
        System.setProperty("etchedhostedaudio.soundcloud.site", s.site()); System.setProperty("etchedhostedaudio.soundcloud.api", s.api());
        HttpsURLConnection.setDefaultSSLSocketFactory(s.clientContext().getSocketFactory()); return s;
    }

    public String site() { return "https://localhost:" + server.getAddress().getPort(); }
    public String api() { return site() + "/api"; }
    private String cdn() { return "https://127.0.0.1:" + server.getAddress().getPort() + "/cdn"; }
    // Tracks: all, hls-mp3, hls-aac. Pages also exist for no-client-id, stale-client-id and oversized, and any other name gets a page but no API track.
    public String track(String name) { return site() + "/etched/" + name; }
    public SSLContext clientContext() { return client; }
    // Request paths served so far, in order.
    public List<String> served() { return List.copyOf(served); }
    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange x) {
        try (x) { String path = x.getRequestURI().getPath(); served.add(path); String[] p = path.substring(1).split("/");
            Map<String, String> query = new HashMap<>(); String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
            boolean authorized = id.equals(query.get("client_id"));
            if (path.equals("/assets/vendor.js")) send(x, 200, "text/javascript", "var vendor={version:1};");
            else if (path.equals("/assets/app.js")) send(x, 200, "text/javascript", "var app={api:\"" + api() + "\",client_id:\"" + id + "\"};");
            else if (path.equals("/assets/stale.js")) send(x, 200, "text/javascript", "var app={client_id:\"" + random(32) + "\"};");
            else if (path.equals("/api/resolve")) { String name = TRACKS.keySet().stream().filter(n -> track(n).equals(query.get("url"))).findFirst().orElse(null);
                if (!authorized) error(x, 401); else if (name == null) error(x, 404);
                else send(x, 200, "application/json", "{\"media\":{\"transcodings\":[" + TRACKS.get(name).stream().map(kind -> "{\"url\":\"" + api() + "/media/" + name + "/" + kind
                        + "\",\"format\":{\"protocol\":\"" + (kind.startsWith("hls") ? "hls" : "progressive") + "\",\"mime_type\":\"" + (kind.equals("hls-aac") ? "audio/mp4; codecs=\\\"mp4a.40.2\\\"" : "audio/mpeg") + "\"}}").collect(Collectors.joining(",")) + "]}}"); }
            else if (p.length == 4 && p[0].equals("api") && p[1].equals("media") && TRACKS.getOrDefault(p[2], List.of()).contains(p[3])) {
                if (!authorized) error(x, 403);
                else send(x, 200, "application/json", "{\"url\":\"" + cdn() + "/" + p[2] + (p[3].equals("progressive") ? "/tone.mp3" : p[3].equals("hls-mp3") ? "/mp3/playlist.m3u8" : "/aac/playlist.m3u8") + "\"}"); }
            else if (p.length >= 3 && p[0].equals("cdn") && TRACKS.containsKey(p[1])) media(x, path.substring(("/cdn/" + p[1] + "/").length()));
            else if (p.length == 2 && p[0].equals("etched")) page(x, p[1]);
            else error(x, 404);
        } catch (IOException ignored) { } // The client hung up, as it does past its size caps.
    }

    private void media(HttpExchange x, String file) throws IOException {
        Matcher m = Pattern.compile("(mp3|aac)/(?:playlist\\.m3u8|(\\d{1,3})\\.(mp3|m4s))").matcher(file); boolean mp3 = file.startsWith("mp3/");
        List<byte[]> parts = mp3 ? mp3Parts : aacParts; int index = m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : -1;
        if (file.equals("tone.mp3")) send(x, 200, "audio/mpeg", this.mp3);
        else if (file.equals("aac/init.mp4")) send(x, 200, "audio/mp4", aacInit);
        else if (index >= 0 && index < parts.size() && m.group(3).equals(mp3 ? "mp3" : "m4s")) send(x, 200, mp3 ? "audio/mpeg" : "audio/mp4", parts.get(index));
        else if (!m.matches() || index >= 0) error(x, 404);
        else { StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:" + (mp3 ? 3 : 7) + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
            if (!mp3) m3u8.append("#EXT-X-MAP:URI=\"init.mp4\"\n");
            for (int i = 0; i < parts.size(); i++) m3u8.append("#EXTINF:1.0,\n").append(i).append(mp3 ? ".mp3\n" : ".m4s\n");
            send(x, 200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString()); }
    }

    // The page links a vendor script and, after it, the app script that holds the client id.
    private void page(HttpExchange x, String name) throws IOException {
        String scripts = switch (name) { case "no-client-id" -> "<script crossorigin src=\"/assets/vendor.js\"></script>";
            case "stale-client-id" -> "<script crossorigin src=\"/assets/stale.js\"></script>";
            default -> "<script crossorigin src=\"/assets/vendor.js\"></script>\n<script crossorigin src=\"" + site() + "/assets/app.js\"></script>"; };
        if (!name.equals("oversized")) { send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>" + name + "</title></head><body>\n" + scripts + "\n</body></html>\n"); return; }
        // 4 MiB sent chunked, with no declared length, so only the client's running count can stop it.
        x.sendResponseHeaders(200, 0); byte[] pad = new byte[64 * 1024]; Arrays.fill(pad, (byte) ' ');
        for (int i = 0; i < 64; i++) x.getResponseBody().write(pad);
    }

    private static void error(HttpExchange x, int code) throws IOException { send(x, code, "application/json", "{\"error\":{\"code\":" + code + "}}"); }
    private static void send(HttpExchange x, int code, String type, String body) throws IOException { send(x, code, type, body.getBytes(StandardCharsets.UTF_8)); }
    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(code, body.length); x.getResponseBody().write(body);
    }
    private static String random(int length) { SecureRandom r = new SecureRandom(); StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(r.nextInt(62))); return s.toString(); }
}
