/*
 * The example start, the host's part and no more: it loads the mod through the stand-in loader
 * for a client or dedicated-server dist and a game directory, then plays the game for the
 * commands typed on standard input (see README.md). What the sound stand-in plays, the
 * now-playing messages, failures and screens are printed by the stand-ins themselves.
 */
package com.talneren.etchedhostedaudio.example;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.SoundTracker;
import gg.moonflower.etched.common.block.AlbumJukeboxBlock;
import gg.moonflower.etched.common.blockentity.AlbumJukeboxBlockEntity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class Example {
    private final Minecraft minecraft;
    private final List<ModContainer> mods;
    private HttpServer files;

    public Example(Minecraft minecraft, List<ModContainer> mods) {
        this.minecraft = minecraft;
        this.mods = mods;
        minecraft.level = new ClientLevel();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !List.of("client", "server").contains(args[0])) {
            System.err.println("usage: Example client|server <game directory>");
            System.exit(2);
        }
        Minecraft minecraft = new Minecraft();
        Example example = new Example(minecraft, FMLLoader.load(args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER, Path.of(args[1])));
        example.mods.forEach(mod -> System.out.println("loaded " + mod.getModId() + " for " + args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try { example.run(line.trim()); }
            catch (Exception e) { System.out.println("error: " + e); }
        }
        System.exit(0);
    }

    public void run(String line) throws Exception {
        String[] word = line.split("\\s+");
        String rest = word.length > 1 ? line.substring(line.indexOf(word[1], word[0].length())) : "";
        switch (word[0]) {
            case "", "#" -> { }
            case "jukebox" -> {
                BlockPos pos = pos(word);
                AlbumJukeboxBlockEntity jukebox = new AlbumJukeboxBlockEntity(minecraft.level, pos);
                for (int slot = 0; slot + 4 < word.length; slot++) {
                    jukebox.setItem(slot, new ItemStack(Arrays.stream(word[slot + 4].split(","))
                            .map(url -> new TrackData(url, url.substring(url.lastIndexOf('/') + 1))).toList()));
                }
                minecraft.level.setBlock(pos, AlbumJukeboxBlock.state(false), jukebox);
                update(pos, false);
            }
            case "power" -> {
                BlockPos pos = pos(word);
                boolean powered = !minecraft.level.getBlockState(pos).getValue(AlbumJukeboxBlock.POWERED);
                minecraft.level.setBlock(pos, AlbumJukeboxBlock.state(powered), null);
                System.out.println("jukebox at " + pos + " powered: " + powered);
                update(pos, false);
            }
            case "select" -> {
                BlockPos pos = pos(word);
                ((AlbumJukeboxBlockEntity) minecraft.level.getBlockEntity(pos)).setPlayingIndex(Integer.parseInt(word[4]), word.length > 5 ? Integer.parseInt(word[5]) : 0);
                update(pos, true);
            }
            case "tick" -> {
                for (int i = Integer.parseInt(word[1]); i > 0; i--) { minecraft.tick(); Thread.sleep(20); }
            }
            case "leave" -> { minecraft.level = null; System.out.println("left the level"); }
            case "join" -> { minecraft.level = new ClientLevel(); System.out.println("joined a new level"); }
            case "serve" -> {
                files = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), word.length > 2 ? Integer.parseInt(word[2]) : 0),
                        Path.of(word[1]).toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
                files.start();
                System.out.println("serving " + word[1] + " at http://127.0.0.1:" + files.getAddress().getPort() + "/");
            }
            case "unserve" -> { files.stop(0); System.out.println("file server stopped"); }
            case "soundcloud" -> {
                SoundCloudServer site = SoundCloudServer.startForClient(Path.of(word[1]), Path.of(word[2]));
                System.out.println("SoundCloud stand-in at " + site.site() + ", tracks " + site.track("all") + " " + site.track("hls-mp3") + " " + site.track("hls-aac"));
            }
            case "config" -> {
                var factory = mods.stream().flatMap(mod -> mod.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(mod, minecraft.screen)).stream()).findFirst();
                if (factory.isEmpty()) System.out.println("no config screen registered");
                else minecraft.setScreen(factory.get());
            }
            case "type" -> minecraft.screen.type(Integer.parseInt(word[1]), word.length > 2 ? rest.substring(word[1].length()).trim() : "");
            case "click" -> { if (!minecraft.screen.click(rest)) System.out.println("no button " + rest); }
            case "draw" -> {
                if (minecraft.screen == null) System.out.println("no screen open");
                else minecraft.screen.draw();
            }
            default -> System.out.println("unknown command: " + word[0]);
        }
    }

    private static BlockPos pos(String[] word) {
        return new BlockPos(Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3]));
    }

    /** The game's block update: Etched's tracker hears of the jukebox's new state; a selection forces it. */
    private void update(BlockPos pos, boolean force) {
        SoundTracker.playAlbum((AlbumJukeboxBlockEntity) minecraft.level.getBlockEntity(pos), minecraft.level.getBlockState(pos), minecraft.level, pos, force);
    }
}
