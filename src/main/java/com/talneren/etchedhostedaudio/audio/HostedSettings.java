/*
 * Hosted audio settings as the config screen edits them and the settings file stores them: the
 * allowed URL prefixes in one text, separated by whitespace and/or commas, and the cache budget in
 * MiB. The constructor refuses whatever the cache would refuse, so a bad value shows as invalid
 * when saved instead of failing at the next start.
 */
package com.talneren.etchedhostedaudio.audio;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public record HostedSettings(String allowedPrefixes, long cacheMiB) {
    public HostedSettings {
        // 100 MiB is ProgressiveCache's per-file cap (MAX_FILE), its smallest allowed budget.
        if (cacheMiB < 100) throw new IllegalArgumentException("Cache budget under 100 MiB");
        // The fields are assigned only after this body, so the parameter is parsed.
        parse(allowedPrefixes);
    }

    public List<URI> prefixes() {
        return parse(allowedPrefixes);
    }

    /** Each prefix checked by ProgressiveCache.prefix, which throws for a refused one; blank text gives none. */
    private static List<URI> parse(String text) {
        return Arrays.stream(text.split("[\\s,]+")).filter(s -> !s.isEmpty()).map(ProgressiveCache::prefix).toList();
    }
}
