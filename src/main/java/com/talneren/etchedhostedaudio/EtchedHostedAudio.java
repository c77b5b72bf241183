/*
 * Mod entry point: on the client only, it hands the config and game directories to hosted audio,
 * then runs client registration with this mod's container. A dedicated server skips both.
 */
package com.talneren.etchedhostedaudio;

import com.talneren.etchedhostedaudio.audio.HostedAudio;
import com.talneren.etchedhostedaudio.client.ClientRegistration;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

@Mod("etchedhostedaudio")
public final class EtchedHostedAudio {
    public static final String MODID = "etchedhostedaudio";

    public EtchedHostedAudio(ModContainer container) {
        // Hosted audio is only set up on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            HostedAudio.configure(FMLPaths.CONFIGDIR.get(), FMLPaths.GAMEDIR.get());
            ClientRegistration.register(container);
        }
    }
}
