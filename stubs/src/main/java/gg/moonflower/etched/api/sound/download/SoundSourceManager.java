/*
 * Stand-in for Etched's source lookup: a plain download of the whole URL into memory, with its
 * progress reported to the listener. Each stream request reopens the downloaded bytes.
 */
package gg.moonflower.etched.api.sound.download;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;

public final class SoundSourceManager {
    private SoundSourceManager() {}

    public static CompletableFuture<AudioSource> getAudioSource(String url, DownloadProgressListener listener, Proxy proxy, AudioSource.AudioFileType type) {
        return CompletableFuture.supplyAsync(() -> {
            System.out.println("etched: downloading " + url);
            try {
                if (listener != null) listener.progressStartRequest(Component.literal("Requesting " + url));
                HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection(proxy);
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                if (listener != null) listener.progressStartDownload(connection.getContentLengthLong() / 1048576f);
                byte[] bytes;
                try (InputStream in = connection.getInputStream()) { bytes = in.readAllBytes(); }
                if (listener != null) listener.progressStagePercentage(100);
                return () -> CompletableFuture.completedFuture(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                throw new UncheckedIOException("download of " + url + " failed: " + e.getMessage(), e);
            }
        });
    }
}
