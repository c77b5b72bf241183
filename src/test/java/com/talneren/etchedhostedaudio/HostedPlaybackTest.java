/*
 * Jobs 2 and 7: the config screen saves a loopback prefix; after a restart a file under it plays
 * through the cache and plays again from the cache file, other URLs go to Etched, and the screen
 * clears unused files after confirmation.
 */
package com.talneren.etchedhostedaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talneren.etchedhostedaudio.audio.HostedAudio;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every run shares one game directory, so settings saved in one run are read by the next run made
 * there.
 */
class HostedPlaybackTest {
    @TempDir Path dir;

    /**
     * Drives the config screen: field 0 takes the prefix and field 1 the budget of 512 MiB. The
     * ticks let the screen's async settings load and save finish. The second run on the same
     * directory then acts as the restart, because HostedAudio applies saved settings only at the
     * next configure.
     */
    private String configure(String prefix) throws Exception {
        ExampleRun game = new ExampleRun(Dist.CLIENT, dir.resolve("game"));
        String out = game.run("config", "draw", "tick 5", "draw", "type 0 " + prefix, "type 1 512", "click Save", "draw", "tick 5", "draw");
        new ExampleRun(Dist.CLIENT, dir.resolve("game"));
        return out;
    }

    @Test
    void hostedFilePlaysThroughTheCacheAndAgainFromIt() throws Exception {
        Files.createDirectories(dir.resolve("files/music"));
        ExampleRun.tone(dir.resolve("files/music"), "a.wav", 0.5);
        ExampleRun.tone(dir.resolve("files"), "other.wav", 0.5);
        // The file server runs in a separate run with its own unused directory, so it can be
        // stopped and restarted while the game keeps its state.
        ExampleRun files = new ExampleRun(Dist.CLIENT, dir.resolve("unused"));
        String base = files.run("serve " + dir.resolve("files")).replaceAll("(?s).*(http://\\S+/).*", "$1");
        // Only URLs under music/ match the prefix, so a.wav goes through the cache and other.wav
        // does not.
        configure(base + "music/");
        assertEquals("enabled", HostedAudio.state());

        ExampleRun game = new ExampleRun(Dist.CLIENT, dir.resolve("game"));
        String out = game.until("sound: ended", "jukebox 0 0 0 " + base + "music/a.wav");
        // 8000 bytes is the whole 0.5-second tone, and no downloading line means Etched's own
        // download path was not used.
        assertTrue(out.contains("sound: ended " + base + "music/a.wav after 8000 bytes"), out);
        assertFalse(out.contains("etched: downloading"));
        assertEquals(1, HostedAudio.status().get().completedFiles());
        // With the server stopped, the second play can only come from the completed cache file.
        files.run("unserve");
        out = game.until("sound: ended", "select 0 0 0 0");
        assertTrue(out.contains("sound: ended " + base + "music/a.wav after 8000 bytes"), out);
        files.run("serve " + dir.resolve("files") + " " + base.replaceAll(".*:(\\d+)/", "$1"));
        // other.wav lies outside the music/ prefix, so Etched downloads it itself.
        out = game.until("sound: ended", "jukebox 5 0 0 " + base + "other.wav");
        assertTrue(out.contains("etched: downloading " + base + "other.wav"), out);
    }

    @Test
    void screenLoadsRefusesSavesAndClears() throws Exception {
        // The screen shows Invalid for this prefix, and nothing is written because save is never
        // reached.
        String out = configure("http://example.com/music/");
        assertTrue(out.contains("Invalid"), out);
        assertFalse(Files.exists(dir.resolve("game/config/etchedhostedaudio.properties")));

        ExampleRun game = new ExampleRun(Dist.CLIENT, dir.resolve("game"));
        // "lots" is not a number and is shown as Invalid; 300 passes the 100 MiB minimum and is
        // saved.
        out = game.run("config", "tick 5", "draw", "type 0 http://127.0.0.1:1/a/", "type 1 lots", "click Save", "draw",
                "type 1 300", "click Save", "draw", "tick 5", "draw");
        // No valid settings were in effect at start, so no cache is in use and the status shows
        // zeros.
        assertTrue(out.contains("Saved settings take effect after a restart.") && out.contains("Cache: 0 files, 0.0 MiB, 0 downloading"), out);
        assertTrue(out.contains("Invalid") && out.contains("Saved;"), out);
        assertTrue(Files.readString(dir.resolve("game/config/etchedhostedaudio.properties")).contains("cacheMiB=300"));

        Path cached = dir.resolve("game/etchedhostedaudio/cache");
        game = new ExampleRun(Dist.CLIENT, dir.resolve("game"));
        // No closes the confirmation without clearing, Yes clears, and Done closes the screen.
        out = game.run("config", "tick 5", "click Clear unused cache", "draw", "click No", "tick 5", "draw",
                "click Clear unused cache", "click Yes", "tick 5", "draw", "click Done", "draw");
        assertTrue(out.contains("Delete every cached file not playing now?"), out);
        // Nothing was ever cached in this directory, so none of the files is removed.
        assertTrue(out.contains("Removed 0 cached files."), out);
        assertTrue(out.contains("no screen open"), out);
        // Clearing removes files but leaves the cache directory itself.
        assertTrue(Files.isDirectory(cached));
    }
}
