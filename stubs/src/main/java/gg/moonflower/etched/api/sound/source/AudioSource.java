/* Stand-in for Etched's audio source: something that opens the raw audio bytes of a URL. */
package gg.moonflower.etched.api.sound.source;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface AudioSource {
    CompletableFuture<InputStream> openStream();

    /** What a disc accepts: plain audio files, streams, or both. */
    enum AudioFileType {
        FILE, STREAM, BOTH;

        public boolean isFile() { return this != STREAM; }
    }
}
