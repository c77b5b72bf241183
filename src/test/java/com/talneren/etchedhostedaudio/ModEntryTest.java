/* Job 1: the mod entry configures hosted audio and registers the screen and tick on the client only. */
package com.talneren.etchedhostedaudio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One case covers both sides, so the client and server behaviour is checked with the same
 * settings.
 */
class ModEntryTest {
    @Test
    void clientDistConfiguresAndRegistersWhileServerDistDoesNeither(@TempDir Path dir) throws Exception {
        // Both sides get the same valid settings, so only the dist decides whether hosted audio is
        // configured.
        for (String side : new String[] {"server", "client"}) {
            Files.createDirectories(dir.resolve(side + "/config"));
            Files.writeString(dir.resolve(side + "/config/etchedhostedaudio.properties"), "prefixes=http://127.0.0.1:1/\ncacheMiB=512\n");
        }
        ExampleRun server = new ExampleRun(Dist.DEDICATED_SERVER, dir.resolve("server"));
        assertTrue(server.run("config").contains("no config screen registered"));
        // No cache directory means configure never opened a ProgressiveCache on the server.
        assertFalse(Files.exists(dir.resolve("server/etchedhostedaudio/cache")));

        ExampleRun client = new ExampleRun(Dist.CLIENT, dir.resolve("client"));
        // The directory exists because the client configure opened the cache from the valid
        // settings.
        assertTrue(Files.isDirectory(dir.resolve("client/etchedhostedaudio/cache")));
        assertTrue(client.run("config", "draw").contains("Etched Hosted Audio"));
        // The album tick runs on each client tick: leaving the level stops the jukebox.
        ExampleRun.tone(dir, "a.wav", 5);
        String base = client.run("serve " + dir).replaceAll("(?s).*(http://\\S+/).*", "$1");
        // A five-second tone is still playing when the leave command follows.
        client.until("sound: attached", "jukebox 0 0 0 " + base + "a.wav");
        // The sound stops on leaving only if the registered listener runs the album tick on each
        // client tick.
        assertTrue(client.until("sound: stopped", "leave").contains("sound: stopped " + base + "a.wav"));
    }
}
