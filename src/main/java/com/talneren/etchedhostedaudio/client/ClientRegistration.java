/*
 * Client-only registration: the config screen factory on the mod's container, and the album
 * playback tick on every client tick.
 */
package com.talneren.etchedhostedaudio.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientRegistration {
    private ClientRegistration() {}

    public static void register(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new HostedAudioScreen(parent));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> AlbumPlayback.tick());
    }
}
