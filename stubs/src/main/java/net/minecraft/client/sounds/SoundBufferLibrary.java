/* Stand-in for Minecraft's sound buffer library; online sounds bring their own streams. */
package net.minecraft.client.sounds;

public final class SoundBufferLibrary { }
