/* Stand-in for Minecraft's registry access; the stand-in discs need no registries. */
package net.minecraft.core;

public final class RegistryAccess { }
