// Stand-in for Fabric Loader's mod metadata as read from fabric.mod.json: what the loader needs of the launched mod.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Loaded by the application class loader (the launch package is parent-first), so the static
 * set by GameLauncher is the one FabricLoaderImpl reads from inside the game's class loader.
 */
public record LaunchedMod(String id, String version, Map<String, List<String>> entrypoints,
                          List<String> mixinConfigs) {
    private static volatile LaunchedMod current;

    public static LaunchedMod current() {
        return current;
    }

    static void setCurrent(LaunchedMod mod) {
        current = mod;
    }

    /** Reads fabric.mod.json from the mod jar. Entrypoints are class names, in listed order. */
    static LaunchedMod read(Path jar) throws IOException {
        JsonObject json;
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) throw new IOException("No fabric.mod.json in " + jar);
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("entrypoints").entrySet()) {
                entrypoints.put(key.getKey(), strings(key.getValue().getAsJsonArray()));
            }
        }
        List<String> mixins = json.has("mixins") ? strings(json.getAsJsonArray("mixins")) : List.of();
        return new LaunchedMod(json.get("id").getAsString(), json.get("version").getAsString(),
                Collections.unmodifiableMap(entrypoints), mixins);
    }

    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) values.add(element.getAsString());
        return List.copyOf(values);
    }
}
