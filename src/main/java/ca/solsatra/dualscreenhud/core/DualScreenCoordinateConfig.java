/*
 * Caches one flag for showing block coordinates, backed by its own properties file under the
 * working directory's config folder. shouldShowCoordinates returns the cached value between checks
 * spaced 250 ms apart and otherwise calls reload, which reparses the file only when its
 * modification time changed; readStoredCoordinatesEnabled forces the reparse. The setter updates
 * the cache first and then rewrites the file. A missing file, a missing key or an unrecognised
 * value all mean false.
 */
package ca.solsatra.dualscreenhud.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DualScreenCoordinateConfig {
    private static final long RECHECK_INTERVAL_MS = 250L;

    private static volatile boolean coordinatesEnabled;
    private static volatile boolean loadedOnce;
    private static volatile long nextCheckMs;
    private static volatile long lastModifiedMs = Long.MIN_VALUE;

    private DualScreenCoordinateConfig() {
    }

    public static boolean shouldShowCoordinates() {
        long now = System.currentTimeMillis();

        if (loadedOnce && now < nextCheckMs) {
            return coordinatesEnabled;
        }

        return reload(false);
    }

    public static boolean readStoredCoordinatesEnabled() {
        return reload(true);
    }

    /**
     * The cached value and timer are set before writing, so the new value is served at once even
     * if the write fails. The file is rewritten from a fresh property set holding only this key
     * and the note, not merged with what was there.
     */
    public static synchronized void setCoordinatesEnabled(boolean enabled) {
        coordinatesEnabled = enabled;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;

        File cfg = configFile();
        File parent = cfg.getParentFile();

        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }

        Properties props = new Properties();
        props.setProperty("coordinatesEnabled", Boolean.toString(enabled));
        props.setProperty(
                "note",
                "Shows the player's X/Y/Z block coordinates on the DualScreenHUD dual-screen controls display."
        );

        try (FileOutputStream output = new FileOutputStream(cfg)) {
            props.store(output, "DualScreenHUD Dual Screen Coordinates");
            lastModifiedMs = cfg.lastModified();
        } catch (Throwable t) {
            System.out.println("[DualScreen] Unable to save coordinate config: " + t);
        }
    }

    /**
     * Without force, an unchanged timestamp (including -1 for a file still absent) only extends
     * the timer. Otherwise the file is parsed and its timestamp stored, so a failed read yields
     * false and the timed path does not retry it until the file changes.
     */
    private static synchronized boolean reload(boolean force) {
        File cfg = configFile();
        long modified = cfg.isFile() ? cfg.lastModified() : -1L;

        if (!force && loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
            return coordinatesEnabled;
        }

        boolean next = false;

        if (cfg.isFile()) {
            Properties props = new Properties();

            try (FileInputStream input = new FileInputStream(cfg)) {
                props.load(input);
                next = parseBoolean(props.getProperty("coordinatesEnabled"), false);
            } catch (Throwable t) {
                System.out.println("[DualScreen] Unable to read coordinate config: " + t);
            }
        }

        coordinatesEnabled = next;
        loadedOnce = true;
        lastModifiedMs = modified;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        return next;
    }

    /**
     * After trimming, true, yes, on (any case) or 1 give true and false, no, off or 0 give false;
     * for example "ON" gives true while "2" gives the fallback.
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
        return new File(new File(System.getProperty("user.dir", "."), "config"), "dual_screen_hud_coordinates.properties");
    }
}
