/*
 * Stand-in for Minecraft's text component: a literal text, or a translation key with arguments
 * resolved at once from the en_us language files on the class path (here only the mod's
 * namespace). An unknown key stays as the key itself.
 */
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Component {
    private static final Map<String, String> LANG = load();
    private final String text;

    private Component(String text) { this.text = text; }

    public static Component literal(String text) { return new Component(text); }

    // String.format prints a Component argument through toString, that is its text.
    public static Component translatable(String key, Object... args) {
        return new Component(String.format(LANG.getOrDefault(key, key), args));
    }

    public String getString() { return text; }
    @Override public String toString() { return text; }

    private static Map<String, String> load() {
        Map<String, String> lang = new HashMap<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("assets/etchedhostedaudio/lang/en_us.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(in).getAsJsonObject().asMap().forEach((k, v) -> lang.put(k, v.getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lang;
    }
}
