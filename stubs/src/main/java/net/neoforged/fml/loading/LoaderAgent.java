/*
 * Stand-in for the part of FML's launcher that starts Mixin, run as a java agent: boots Mixin
 * through LoaderMixinService, adds the mixin configs named in every META-INF/neoforge.mods.toml
 * ([[mixins]] config="..."), moves Mixin to the DEFAULT phase and passes every game, Etched and mod
 * class through the Mixin transformer as it loads. The mixin package goes through too: Mixin fills
 * in the static accessor and invoker bodies of interface mixins as they load, and refuses to load
 * any other mixin class. A failure there halts the JVM, because the JVM ignores exceptions thrown
 * by a ClassFileTransformer.
 */
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class LoaderAgent {
    private static final Pattern CONFIG = Pattern.compile("\\s*config\\s*=\\s*\"([^\"]+)\"\\s*");
    private static final Pattern TRANSFORMED = Pattern.compile("(net/minecraft|com/mojang|gg/moonflower|com/talneren)/.*");

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Named outright: ServiceLoader would reach the Mixin jar's own services first, and one of
        // them fails to load without LaunchWrapper.
        System.setProperty("mixin.service", LoaderMixinService.class.getName());
        MixinBootstrap.init();
        Set<String> configs = new LinkedHashSet<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean mixins = false;
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.strip().startsWith("[")) mixins = line.strip().equals("[[mixins]]");
                    Matcher m = CONFIG.matcher(line);
                    if (mixins && m.matches()) configs.add(m.group(1));
                }
            }
        }
        configs.forEach(Mixins::addConfiguration);
        LoaderMixinService.phases.accept(Phase.DEFAULT);
        IMixinTransformer transformer = LoaderMixinService.factory.createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || !TRANSFORMED.matcher(name).matches()) return null;
                try {
                    String binary = name.replace('/', '.');
                    return transformer.transformClassBytes(binary, binary, bytes);
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.err.flush();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }
}
