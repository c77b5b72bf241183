/*
 * Fetches an HTTPS resource into memory under size, time and request limits, following redirects
 * by hand. One instance shares a 120-second deadline, counted from construction, and a budget of
 * 512 requests across all its get calls. Each call makes up to two attempts of up to five hops
 * each. Only the HTTP status error reaches the caller unchanged; other I/O and runtime failures
 * are replaced with generic messages.
 */
package com.talneren.etchedhostedaudio.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.util.concurrent.TimeUnit;

public final class BoundedHttp implements SoundCloudAudio.Transport {
    private final Proxy proxy; private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
    private int requests;
    public BoundedHttp(Proxy proxy) { this.proxy = proxy; }

    @Override public byte[] get(URI uri, int max) throws IOException {
        // Running out of five redirects also falls through to the second attempt, which starts
        // again from uri.
        for (int attempt = 0; attempt < 2; attempt++) { URI current = uri;
          for (int redirect = 0; redirect <= 4; redirect++) {
            check(); if (++requests > 512) throw new IOException("request budget exceeded");
            // Checked on every hop, so a redirect to a non-HTTPS or credential-bearing URI is
            // refused too.
            if (!"https".equals(current.getScheme()) || current.getUserInfo() != null || current.getHost() == null) throw new IOException("unsafe stream URI");
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) current.toURL().openConnection(proxy); c.setConnectTimeout(5000); c.setReadTimeout(10000);
                // Automatic redirects are off so that each hop is counted against the budget and
                // its URI is checked again.
                c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent", "Minecraft Java/1.21.1"); c.setRequestProperty("Accept", "*/*");
                int status = c.getResponseCode();
                if (status >= 300 && status <= 399) { String next = c.getHeaderField("Location"); if (next == null) throw new IOException("missing redirect location");
                    // Location may be relative and is resolved against the current URI.
                    current = current.resolve(next); continue; }
                // Breaking out of the redirect loop restarts the request from the original URI,
                // not from the last redirect target.
                if (status != 200) {
                    // Retry once on rate limiting or server errors.
                    if (attempt == 0 && (status == 429 || status >= 500)) break;
                    // Any other non-200 status, or a retryable one on the second attempt, ends the
                    // call with its code.
                    throw new Status(status); }
                long length = c.getContentLengthLong();
                if (length > max) throw new IOException("response size limit");
                // With a declared length, exactly that many bytes are read in 16 KiB steps. A body
                // that ends early, or that has even one byte more, fails.
                if (length >= 0) try (InputStream in = c.getInputStream()) { byte[] out = new byte[(int) length];
                    for (int at = 0; at < out.length;) { check(); int n = in.read(out, at, Math.min(16 * 1024, out.length - at)); if (n < 0) throw new IOException("truncated response"); at += n; }
                    if (in.read() >= 0) throw new IOException("response size limit"); return out; }
                // Without a declared length, the body is buffered until it would pass max.
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[16 * 1024]; int n;
                    while ((n = in.read(b)) >= 0) { check(); if (out.size() + n > max) throw new IOException("response size limit"); out.write(b, 0, n); } return out.toByteArray(); }
            } catch (Status e) { throw e; }
            catch (IOException e) { throw new IOException("network request failed"); }
            catch (RuntimeException e) { throw new IOException("malformed stream URI"); }
            finally { if (c != null) c.disconnect(); }
          }
        }
        throw new IOException("redirect or transient retry limit");
    }

    public void check() throws IOException { if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw new IOException("playback deadline exceeded"); }
    /**
     * Callers can act on the code because Status is caught and rethrown ahead of the IOException
     * handler, which would otherwise replace it.
     */
    public static final class Status extends IOException { public final int code; public Status(int code) { super("HTTP " + code); this.code = code; } }
}
