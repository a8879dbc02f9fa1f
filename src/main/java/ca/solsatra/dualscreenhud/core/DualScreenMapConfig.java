/*
 * Caches whether the exploration map is shown, backed by its own properties file under the working
 * directory's config folder. shouldShowMap serves the cached value between checks spaced 250 ms
 * apart and then calls reload, which reparses the file only if its modification time changed;
 * readStoredMapEnabled forces the reparse. setMapEnabled updates the cache and timer before
 * rewriting the file with just this key and a note.
 */
package ca.solsatra.dualscreenhud.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DualScreenMapConfig {
    private static final long RECHECK_INTERVAL_MS = 250L;

    private static volatile boolean mapEnabled;
    private static volatile boolean loadedOnce;
    private static volatile long nextCheckMs;
    private static volatile long lastModifiedMs = Long.MIN_VALUE;

    private DualScreenMapConfig() {
    }

    public static boolean shouldShowMap() {
        long now = System.currentTimeMillis();

        if (loadedOnce && now < nextCheckMs) {
            return mapEnabled;
        }

        return reload(false);
    }

    public static boolean readStoredMapEnabled() {
        return reload(true);
    }

    /**
     * Setting the cache first makes the new value take effect at once even if the write fails;
     * storing the new timestamp after writing keeps the next timed check from reparsing this
     * write.
     */
    public static synchronized void setMapEnabled(boolean enabled) {
        mapEnabled = enabled;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;

        File cfg = configFile();
        File parent = cfg.getParentFile();

        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }

        Properties props = new Properties();
        props.setProperty("mapEnabled", Boolean.toString(enabled));
        props.setProperty(
                "note",
                "Shows DualScreenHUD's persistent exploration map on the dual-screen controls display."
        );

        try (FileOutputStream output = new FileOutputStream(cfg)) {
            props.store(output, "DualScreenHUD Dual Screen Map");
            lastModifiedMs = cfg.lastModified();
        } catch (Throwable t) {
            System.out.println("[DualScreen] Unable to save map setting: " + t);
        }
    }

    /**
     * Unless force is set, an unchanged timestamp, including -1 for a file that is still absent,
     * only extends the timer.
     */
    private static synchronized boolean reload(boolean force) {
        File cfg = configFile();
        long modified = cfg.isFile() ? cfg.lastModified() : -1L;

        if (!force && loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
            return mapEnabled;
        }

        // Without a config file the map is shown; a file lacking the key hides it.
        boolean next = true;

        // If loading throws, next keeps its true default, so an unreadable file shows the map
        // while a readable one without the key hides it.
        if (cfg.isFile()) {
            Properties props = new Properties();

            try (FileInputStream input = new FileInputStream(cfg)) {
                props.load(input);
                next = parseBoolean(props.getProperty("mapEnabled"), false);
            } catch (Throwable t) {
                System.out.println("[DualScreen] Unable to read map setting: " + t);
            }
        }

        mapEnabled = next;
        loadedOnce = true;
        // The timestamp is stored even after a failed read, so the timed path does not retry until
        // the file changes.
        lastModifiedMs = modified;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        return next;
    }

    /**
     * After trimming, true, yes, on (any case) or 1 give true and false, no, off or 0 give false;
     * for example "OFF" gives false and "maybe" gives the fallback.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }

        String trimmed = value.trim();

        if (trimmed.equalsIgnoreCase("true") || trimmed.equals("1") || trimmed.equalsIgnoreCase("yes") || trimmed.equalsIgnoreCase("on")) {
            return true;
        }

        if (trimmed.equalsIgnoreCase("false") || trimmed.equals("0") || trimmed.equalsIgnoreCase("no") || trimmed.equalsIgnoreCase("off")) {
            return false;
        }

        return fallback;
    }

    private static File configFile() {
        // Resolved against the user.dir system property, or "." when it is unset.
        return new File(new File(System.getProperty("user.dir", "."), "config"), "dual_screen_hud_map.properties");
    }
}
