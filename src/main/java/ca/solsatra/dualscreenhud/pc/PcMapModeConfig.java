/*
 * Keeps one persisted on/off flag for showing the entire PC map, stored as a properties file in a
 * config folder under the working directory. Reads go through showEntireMap, which loads the file
 * lazily on first use; toggle and set update the in-memory value and rewrite the file. A missing,
 * unreadable or malformed file leaves the flag false, and write failures are swallowed, so the
 * in-memory value can differ from what is on disk.
 */
package ca.solsatra.dualscreenhud.pc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

final class PcMapModeConfig {
    private static volatile boolean loaded;
    private static volatile boolean showEntireMap;

    private PcMapModeConfig() {
    }

    static boolean showEntireMap() {
        // Unlocked check on the volatile flag; load rechecks it under the lock, so concurrent
        // first reads parse the file only once.
        if (!loaded) load();
        return showEntireMap;
    }

    static synchronized void toggle() {
        set(!showEntireMap());
    }

    static synchronized void set(boolean value) {
        showEntireMap = value;
        loaded = true;
        File file = file();
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }

        Properties properties = new Properties();
        properties.setProperty("showEntireMap", Boolean.toString(value));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            properties.store(stream, "Dual-screen HUD PC Map");
        } catch (Throwable ignored) {
        }
    }

    private static synchronized void load() {
        if (loaded) return;
        boolean value = false;
        File file = file();
        if (file.isFile()) {
            try {
                Properties properties = new Properties();
                try (FileInputStream stream = new FileInputStream(file)) {
                    properties.load(stream);
                }
                // parseBoolean yields true only for "true" in any letter case; any other text, or
                // a missing key, gives false.
                value = Boolean.parseBoolean(properties.getProperty("showEntireMap", "false"));
            } catch (Throwable ignored) {
            }
        }
        showEntireMap = value;
        loaded = true;
    }

    private static File file() {
        String runDir = System.getProperty("user.dir", ".");
        return new File(new File(runDir, "config"), "dual_screen_hud_pc_map_mode.properties");
    }
}
