/* Job 4: album jukebox playback moves on without a gap, follows power and keeps the old sound on failure. */
package com.talneren.etchedhostedaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.moonflower.etched.common.blockentity.AlbumJukeboxBlockEntity;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each case starts a fresh client run that serves three tones from the temporary directory and
 * checks the lines the example prints as sounds attach, end and stop.
 */
class AlbumPlaybackTest {
    @TempDir Path dir;
    ExampleRun game;
    String base;

    @BeforeEach
    void start() throws Exception {
        // Half a second at 8000 Hz with 16-bit samples is 4000 samples, or 8000 bytes of PCM.
        ExampleRun.tone(dir, "a.wav", 0.5);
        ExampleRun.tone(dir, "b.wav", 0.5);
        // Thirty seconds keeps this sound playing while the power, select and leave commands act
        // on it.
        ExampleRun.tone(dir, "long.wav", 30);
        game = new ExampleRun(Dist.CLIENT, dir.resolve("game"));
        // The greedy pattern turns the serve output into just its base URL ending in a slash; if
        // no http URL is printed, the whole output is kept unchanged.
        base = game.run("serve " + dir).replaceAll("(?s).*(http://\\S+/).*", "$1");
    }

    /**
     * Each search starts where the previous part was found, so the parts must appear in the given
     * order; since it starts at that match and not after it, two identical parts in a row both
     * match the same line.
     */
    private static void inOrder(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = out.indexOf(part, at);
            assertTrue(at >= 0, part + " missing in order from:\n" + out);
        }
    }

    @Test
    void playsEachDiscInTurnWithNowPlaying() throws Exception {
        // Waiting for the end of the second disc lets both discs play within a single until call.
        String out = game.until("sound: ended " + base + "b.wav", "jukebox 1 2 3 " + base + "a.wav " + base + "b.wav");
        inOrder(out, "sound: attached " + base + "a.wav", "now playing: a.wav", "sound: ended " + base + "a.wav",
                "sound: attached " + base + "b.wav", "now playing: b.wav");
        // The jukebox's own playAlbum body must not run while this mod's album playback drives the
        // jukebox.
        assertFalse(out.contains("own playAlbum body ran"));
    }

    @Test
    void powerStopsPlaybackAndRestartsIt() throws Exception {
        game.until("sound: attached", "jukebox 1 2 3 " + base + "long.wav");
        // A single power command with no ticks is enough to stop the playing sound.
        assertTrue(game.run("power 1 2 3").contains("sound: stopped " + base + "long.wav"));
        // The second power command at the same position plays the same URL again after some ticks.
        assertTrue(game.until("sound: attached", "power 1 2 3").contains("sound: attached " + base + "long.wav"));
    }

    @Test
    void failedOpenKeepsTheOldSoundAndRestoresTheSelection() throws Exception {
        game.until("sound: attached", "jukebox 1 2 3 " + base + "long.wav " + base + "missing.wav");
        // Selecting index 1 picks the unreachable missing.wav; the five extra ticks give a late
        // stop the chance to show before the checks.
        String out = game.until("etched: failed", "select 1 2 3 1") + game.run("tick 5");
        assertFalse(out.contains("sound: stopped"), out);
        // The jukebox's playing index goes back to 0, the disc that is still sounding.
        assertEquals(0, ((AlbumJukeboxBlockEntity) Minecraft.getInstance().level.getBlockEntity(new BlockPos(1, 2, 3))).getPlayingIndex());
    }

    @Test
    void leavingTheLevelResetsPlayback() throws Exception {
        game.until("sound: attached", "jukebox 1 2 3 " + base + "long.wav");
        // Leaving the level has to stop the sound that is still playing.
        assertTrue(game.until("sound: stopped", "leave").contains("sound: stopped " + base + "long.wav"));
    }
}
