/*
 * Stand-in for FML's mod loading: sets the side and paths, then, in every class path root that has
 * a META-INF/neoforge.mods.toml, finds the classes annotated @Mod (read with ASM, not loaded),
 * loads each and constructs it with a new ModContainer for its mod id. Exceptions from a mod's
 * constructor propagate.
 */
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class FMLLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";

    public static List<ModContainer> load(Dist dist, Path gameDir) {
        try {
            FMLEnvironment.dist = dist;
            FMLPaths.GAMEDIR.path = gameDir;
            FMLPaths.CONFIGDIR.path = Files.createDirectories(gameDir.resolve("config"));
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Set<Path> roots = new LinkedHashSet<>();
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                if (url.openConnection() instanceof JarURLConnection jar) roots.add(Path.of(jar.getJarFileURL().toURI()));
                else roots.add(Path.of(url.toURI()).getParent().getParent());
            }
            Map<String, String> mods = new LinkedHashMap<>(); // class name -> mod id
            for (Path root : roots) {
                if (Files.isDirectory(root)) scan(root, mods);
                else try (FileSystem jar = FileSystems.newFileSystem(root)) { scan(jar.getPath("/"), mods); }
            }
            List<ModContainer> containers = new ArrayList<>();
            for (Map.Entry<String, String> mod : mods.entrySet()) {
                ModContainer container = new ModContainer(mod.getValue());
                // Only a public constructor taking just a ModContainer is used; NeoForge also
                // accepts constructors with no arguments or ones adding the mod event bus or Dist,
                // which here fail with IllegalStateException.
                Class.forName(mod.getKey(), true, loader).getConstructor(ModContainer.class).newInstance(container);
                containers.add(container);
            }
            return containers;
        } catch (InvocationTargetException e) {
            // The constructor's own exception is rethrown as is, not gathered into a
            // ModLoadingException as FML does.
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void scan(Path root, Map<String, String> mods) throws IOException {
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(f -> f.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classes) {
            try (InputStream in = Files.newInputStream(file)) {
                ClassReader reader = new ClassReader(in);
                String name = reader.getClassName().replace('/', '.');
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!MOD.equals(descriptor)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visit(String key, Object value) { mods.put(name, (String) value); }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        }
    }
}
