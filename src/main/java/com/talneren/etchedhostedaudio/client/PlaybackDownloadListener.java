/*
 * Wraps a DownloadProgressListener and checks session.cancelled() on every callback, dropping the
 * call once the session is cancelled. Progress from abandoned playback therefore never reaches the
 * delegate, including success and failure.
 */
package com.talneren.etchedhostedaudio.client;

import com.talneren.etchedhostedaudio.audio.PlaybackSession;

import gg.moonflower.etched.api.util.DownloadProgressListener;

import net.minecraft.network.chat.Component;

/** Forwards progress to the delegate only while the session has not been cancelled. */
public record PlaybackDownloadListener(PlaybackSession session, DownloadProgressListener delegate)
        implements DownloadProgressListener {
    @Override public void progressStartRequest(Component text) {
        if (!session.cancelled()) delegate.progressStartRequest(text);
    }
    @Override public void progressStartDownload(float size) {
        if (!session.cancelled()) delegate.progressStartDownload(size);
    }
    @Override public void progressStagePercentage(int percent) {
        if (!session.cancelled()) delegate.progressStagePercentage(percent);
    }
    @Override public void progressStartLoading() {
        if (!session.cancelled()) delegate.progressStartLoading();
    }
    @Override public void onSuccess() {
        if (!session.cancelled()) delegate.onSuccess();
    }
    @Override public void onFail() {
        if (!session.cancelled()) delegate.onFail();
    }
}
