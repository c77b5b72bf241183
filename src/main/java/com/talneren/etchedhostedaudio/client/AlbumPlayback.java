/*
 * Drives client-side album jukebox playback with one Slot per block position, and starts the next
 * sound before the old one is stopped. play() reads the disc and track from the jukebox. For
 * sounds that implement PreparedPlayback, it opens the audio stream asynchronously and, back on
 * the client thread, checks that the request is still current before committing. Other sounds are
 * committed at once. commit() wraps the sound so that its end advances to the next disc, stores it
 * in the level renderer's jukebox map, and only then stops the old sound. tick() drops every slot
 * when the client level changes, and drops any slot whose block entity was replaced.
 */
package com.talneren.etchedhostedaudio.client;

import com.talneren.etchedhostedaudio.audio.PlaybackSession;
import com.talneren.etchedhostedaudio.mixin.SoundEngineAccess;
import com.talneren.etchedhostedaudio.mixin.SoundManagerAccess;
import com.talneren.etchedhostedaudio.mixin.SoundTrackerAccess;

import gg.moonflower.etched.api.record.PlayableRecord;
import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.AbstractOnlineSoundInstance;
import gg.moonflower.etched.api.sound.StopListeningSound;
import gg.moonflower.etched.client.sound.EmptyAudioStream;
import gg.moonflower.etched.common.block.AlbumJukeboxBlock;
import gg.moonflower.etched.common.blockentity.AlbumJukeboxBlockEntity;
import gg.moonflower.etched.core.mixin.client.render.LevelRendererAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-side continuation of Etched's local album jukebox playback. */
public final class AlbumPlayback {
    private static final Logger LOGGER = LoggerFactory.getLogger("Etched album playback");
    /**
     * Keyed by immutable position. An entry is removed when its jukebox is powered, has no playing
     * index, or no longer matches the block entity at that position.
     */
    private static final Map<BlockPos, Slot> SLOTS = new HashMap<>();
    /**
     * The level the slots belong to; tick() compares it with the client's level and resets
     * everything when they differ.
     */
    private static ClientLevel world;

    private AlbumPlayback() {}

    /**
     * pending is a request whose stream is still opening, and active is the request currently
     * playing. revision is bumped by each new request from play(), so advance callbacks from older
     * sounds can tell that they are stale.
     */
    private static final class Slot {
        final AlbumJukeboxBlockEntity jukebox;
        final BlockPos pos;
        Request pending;
        Request active;
        long revision;

        Slot(AlbumJukeboxBlockEntity jukebox, BlockPos pos) {
            this.jukebox = jukebox;
            this.pos = pos.immutable();
        }
    }

    /**
     * Snapshots the disc index, track and a copy of the disc at creation, so restoreSelection can
     * later check that the jukebox still holds the same disc. playing is set by commit to the
     * wrapped sound.
     */
    private static final class Request {
        final SoundInstance source;
        final int index;
        final int track;
        final ItemStack disc;
        SoundInstance playing;

        Request(SoundInstance source, AlbumJukeboxBlockEntity jukebox, int track) {
            this.source = source;
            this.index = jukebox.getPlayingIndex();
            this.track = track;
            this.disc = jukebox.getItem(index).copy();
        }
    }

    /**
     * The level renderer's map from jukebox positions to playing sounds; commit and stop keep the
     * entry for each slot pointing at the current sound.
     */
    private static Map<BlockPos, SoundInstance> records() {
        return ((LevelRendererAccessor) Minecraft.getInstance().levelRenderer).getPlayingJukeboxSongs();
    }

    public static void play(AlbumJukeboxBlockEntity jukebox, BlockState state, CommonLevelAccessor level, BlockPos pos, boolean force) {
        Minecraft client = Minecraft.getInstance();
        // Runs first so that slots from an old level, or for replaced block entities, are cleared
        // before one is reused here.
        tick();
        if (level != client.level || !state.hasProperty(AlbumJukeboxBlock.POWERED)) return;
        Slot slot = SLOTS.computeIfAbsent(pos.immutable(), p -> new Slot(jukebox, p));
        // Redstone power stops playback and discards the slot entirely.
        if (state.getValue(AlbumJukeboxBlock.POWERED)) {
            stop(slot);
            jukebox.stopPlaying();
            SLOTS.remove(pos);
            return;
        }
        // A forced call (the auto-advance from commit) skips this, so it plays even when
        // recalculatePlayingIndex(false) returns false.
        if (!force && !jukebox.recalculatePlayingIndex(false)) return;
        // A negative playing index means there is no disc to play.
        if (jukebox.getPlayingIndex() < 0) {
            stop(slot);
            SLOTS.remove(pos);
            return;
        }

        ItemStack disc = jukebox.getItem(jukebox.getPlayingIndex());
        List<TrackData> tracks = PlayableRecord.getTracks(level.registryAccess(), disc);
        // An out-of-range track falls back to the first one; for example, getTrack() of 5 on a
        // disc with 3 tracks plays track 0.
        int track = jukebox.getTrack() >= 0 && jukebox.getTrack() < tracks.size() ? jukebox.getTrack() : 0;
        // A pending request for the same index, disc and track already covers this state.
        if (slot.pending != null && slot.pending.index == jukebox.getPlayingIndex() && slot.pending.track == track
                && ItemStack.matches(slot.pending.disc, disc)) return;

        // Bumping the revision makes advance callbacks from the current sound ignore themselves,
        // and the superseded pending request is cancelled.
        slot.revision++;
        cancel(slot.pending);
        slot.pending = null;
        // Forget a remembered failure for this URL so the track can be retried.
        if (track < tracks.size()) SoundTrackerAccess.etchedhostedaudio$failedUrls().remove(tracks.get(track).url());
        Optional<SoundInstance> candidate = PlayableRecord.createBlockSound(disc, level, pos, track);
        // With nothing to play, the jukebox selection is pointed back at the active request, if
        // any.
        if (candidate.isEmpty()) {
            restoreSelection(slot);
            return;
        }
        Request request = new Request(candidate.get(), jukebox, track);
        slot.pending = request;
        // Sounds that are not prepared online sounds are played immediately with no pre-opened
        // stream.
        if (!(request.source instanceof AbstractOnlineSoundInstance online) || !(online instanceof PreparedPlayback)) {
            commit(slot, request, null);
            return;
        }
        try {
            SoundManager manager = client.getSoundManager();
            online.resolve(manager);
            SoundBufferLibrary buffers = ((SoundEngineAccess) ((SoundManagerAccess) manager).etchedhostedaudio$engine()).etchedhostedaudio$buffers();
            // The stream is opened before the previous sound stops, so a failed open leaves the
            // active playback untouched.
            online.getStream(buffers, online.getSound(), false).whenComplete((stream, error) -> client.execute(() -> {
                // Discards the result if this request was superseded, the slot was dropped, the
                // level changed or the block entity was replaced.
                if (slot.pending != request || SLOTS.get(pos) != slot || level != client.level || client.level != world
                        || level.getBlockEntity(pos) != jukebox) {
                    PlaybackSession.closeQuietly(stream);
                    cancel(request);
                    return;
                }
                // A null stream or the EmptyAudioStream placeholder counts as a failure, just like
                // an error.
                if (error == null && stream != EmptyAudioStream.INSTANCE && stream != null) {
                    // Powered while the stream was opening: stop instead of committing.
                    if (jukebox.getBlockState().getValue(AlbumJukeboxBlock.POWERED)) {
                        PlaybackSession.closeQuietly(stream);
                        stop(slot);
                        jukebox.stopPlaying();
                        return;
                    }
                    commit(slot, request, stream);
                } else {
                    PlaybackSession.closeQuietly(stream);
                    fail(slot, request);
                }
            }));
        } catch (RuntimeException error) {
            // A failure while resolving or starting the stream fails only the pending request, and
            // the active sound keeps playing.
            fail(slot, request);
        }
    }

    private static void commit(Slot slot, Request request, AudioStream preparedStream) {
        Minecraft client = Minecraft.getInstance();
        if (request.source instanceof PreparedPlayback prepared) prepared.etchedhostedaudio$prime(preparedStream);
        // When this runs, it captures the revision and then, on the client thread, moves to the
        // next disc only if nothing changed. That means the same level and slot, no newer play()
        // call, no pending request, this request still active and still the renderer's sound, and
        // its session not cancelled.
        Runnable advance = () -> {
            long revision = slot.revision;
            client.tell(() -> {
                if (world != client.level || SLOTS.get(slot.pos) != slot || slot.revision != revision || slot.pending != null
                        || slot.active != request || records().get(slot.pos) != request.playing
                        || request.source instanceof PreparedPlayback prepared && prepared.etchedhostedaudio$session().cancelled()) return;
                slot.jukebox.next();
                // force is true so that play() proceeds even when recalculatePlayingIndex reports
                // no change.
                play(slot.jukebox, slot.jukebox.getBlockState(), world, slot.pos, true);
            });
        };
        request.playing = StopListeningSound.create(request.source, advance::run);
        try {
            client.getSoundManager().play(request.playing);
            // If the sound manager did not take the sound, fail() restores the previous selection
            // and the old sound is left playing.
            if (!client.getSoundManager().isActive(request.playing)) {
                fail(slot, request);
                return;
            }
        } catch (RuntimeException error) {
            fail(slot, request);
            return;
        }

        // put returns the sound previously registered at this position, which is stopped below.
        SoundInstance old = records().put(slot.pos, request.playing);
        Request previous = slot.active;
        slot.active = request;
        slot.pending = null;
        // Start and become reachable first; release the old sound only after the new one is active.
        if (old != null && old != request.playing) stopSound(old);
        cancel(previous);
        SoundTrackerAccess.etchedhostedaudio$notifyNearby(world, slot.pos, true);

        // The now-playing message is shown only when the block above is air and the block centre
        // passes canShowMessage.
        if (world.getBlockState(slot.pos.above()).isAir() && PlayableRecord.canShowMessage(slot.pos.getX() + 0.5d, slot.pos.getY() + 0.5d, slot.pos.getZ() + 0.5d)) {
            List<TrackData> tracks = PlayableRecord.getTracks(world.registryAccess(), request.disc);
            if (request.track < tracks.size()) client.gui.setNowPlaying(tracks.get(request.track).getDisplayName());
        }
    }

    private static void fail(Slot slot, Request request) {
        // Ignores requests that are no longer pending, so a late callback for a superseded request
        // changes nothing.
        if (slot.pending != request) return;
        slot.pending = null;
        cancel(request);
        // Restore the selection of the still-active request, if there is one.
        restoreSelection(slot);
        LOGGER.warn("Album jukebox replacement failed at {}; existing audio was preserved when available", slot.pos);
    }

    /**
     * Stops the jukebox's selection and re-selects the active request's index and track, but only
     * if the disc at that index still matches its snapshot.
     */
    private static void restoreSelection(Slot slot) {
        slot.jukebox.stopPlaying();
        Request active = slot.active;
        if (active != null && ItemStack.matches(active.disc, slot.jukebox.getItem(active.index))) {
            // Select track 0 first so that selecting the real track afterwards counts as a change.
            slot.jukebox.setPlayingIndex(active.index, 0);
            slot.jukebox.setPlayingIndex(active.index, active.track);
        }
    }

    /**
     * Null-safe: stops the sound if one was started, and cancels the prepared source so its stream
     * work is abandoned.
     */
    private static void cancel(Request request) {
        if (request == null) return;
        if (request.playing != null) stopSound(request.playing);
        if (request.source instanceof PreparedPlayback prepared) prepared.etchedhostedaudio$cancel();
    }

    private static void stopSound(SoundInstance sound) {
        if (sound instanceof StopListeningSound listening) listening.stopListening();
        Minecraft.getInstance().getSoundManager().stop(sound);
    }

    /**
     * Leaves the slot in SLOTS; callers remove it themselves when needed.
     */
    private static void stop(Slot slot) {
        cancel(slot.pending);
        cancel(slot.active);
        slot.pending = null;
        slot.active = null;
        SoundInstance old = records().remove(slot.pos);
        if (old != null) stopSound(old);
        if (world != null) SoundTrackerAccess.etchedhostedaudio$notifyNearby(world, slot.pos, false);
    }

    /**
     * Cancels every request but leaves the level renderer's map untouched.
     */
    public static void reset() {
        for (Slot slot : SLOTS.values()) {
            cancel(slot.pending);
            cancel(slot.active);
        }
        SLOTS.clear();
        world = null;
    }

    public static void tick() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            reset();
            world = current;
        }
        if (world == null) return;
        // Uses the iterator to remove entries while looping; stop() itself does not modify SLOTS.
        var iterator = SLOTS.values().iterator();
        while (iterator.hasNext()) {
            Slot slot = iterator.next();
            if (world.getBlockEntity(slot.pos) != slot.jukebox) {
                stop(slot);
                iterator.remove();
            }
        }
    }
}
