/* Job 6: a URL whose load failed plays once its server answers. */
package com.talneren.etchedhostedaudio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetryTest {
    @Test
    void failedUrlPlaysOnceTheServerAnswers(@TempDir Path dir) throws Exception {
        // Half a second of 16-bit mono at 8000 Hz gives the 8000 bytes checked at the end.
        ExampleRun.tone(dir, "a.wav", 0.5);
        ExampleRun game = new ExampleRun(Dist.CLIENT, dir.resolve("game"));
        // The port is free at that moment, so nothing answers and the first load fails.
        int port = ExampleRun.freePort();
        String url = "http://127.0.0.1:" + port + "/a.wav";
        assertTrue(game.until("etched: failed", "jukebox 0 0 0 " + url).contains("etched: failed " + url));
        // After the failure, the server starts on that same port and the disc is selected again,
        // which reloads the URL that failed before.
        String out = game.until("sound: ended", "tick 5", "serve " + dir + " " + port, "select 0 0 0 0");
        assertTrue(out.contains("sound: ended " + url + " after 8000 bytes"), out);
    }
}
