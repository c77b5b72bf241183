/*
 * Stand-in for Etched's record helpers: a disc's tracks, the online sound for one track (none for
 * a URL that failed before), and whether the now-playing message may show.
 */
package gg.moonflower.etched.api.record;

import gg.moonflower.etched.api.sound.AbstractOnlineSoundInstance;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.CommonLevelAccessor;

public final class PlayableRecord {
    private PlayableRecord() {}

    public static List<TrackData> getTracks(RegistryAccess registries, ItemStack stack) { return stack.tracks(); }

    public static Optional<SoundInstance> createBlockSound(ItemStack stack, CommonLevelAccessor level, BlockPos pos, int track) {
        if (track < 0 || track >= stack.tracks().size()) return Optional.empty();
        String url = stack.tracks().get(track).url();
        if (AbstractOnlineSoundInstance.failed(url)) return Optional.empty();
        return Optional.of(new AbstractOnlineSoundInstance(url, new Printing(url), AudioSource.AudioFileType.BOTH) { });
    }

    /** The client shows record messages only while a level is loaded. */
    public static boolean canShowMessage(double x, double y, double z) { return Minecraft.getInstance().level != null; }

    /** Prints the download progress of one URL, as Etched's HUD would show it. */
    private record Printing(String url) implements DownloadProgressListener {
        @Override public void progressStartRequest(Component component) { System.out.println("download: " + component.getString()); }
        @Override public void progressStartDownload(float size) { }
        @Override public void progressStagePercentage(int percentage) { }
        @Override public void progressStartLoading() { }
        @Override public void onSuccess() { System.out.println("download: ready " + url); }
        @Override public void onFail() { System.out.println("download: failed " + url); }
    }
}
