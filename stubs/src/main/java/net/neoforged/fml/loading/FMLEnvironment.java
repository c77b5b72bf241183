/*
 * Stand-in for FML's FMLEnvironment: the side the game runs as, set by FMLLoader.load.
 */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist;
}
