/*
 * Stand-in for FML's FMLPaths: the game directory and its config directory, set by FMLLoader.load.
 */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    Path path;

    public Path get() { return path; }
}
