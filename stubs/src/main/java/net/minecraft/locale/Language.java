// Stand-in for Minecraft's Language (the game is not available here): en_us translations from every namespace's lang file.
package net.minecraft.locale;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import standin.Resources;

public final class Language {
    private static Language instance;

    private final Map<String, String> table = new HashMap<>();

    private Language() {
        // Merges en_us from every namespace, where Minecraft's default language reads only the
        // game's own en_us file.
        Resources.jsonFiles("assets", "lang").forEach((id, json) -> {
            if (id.getPath().equals("en_us")) {
                new Gson().fromJson(json, Map.class).forEach((k, v) -> table.put((String) k, (String) v));
            }
        });
    }

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /** The translation, or the key itself when no lang file has it. */
    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
