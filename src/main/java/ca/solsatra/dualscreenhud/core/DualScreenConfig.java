/*
 * Keeps six HUD visibility flags in a properties file under the working directory's config folder
 * and caches them in static fields. The should… getters go through refreshIfNeeded, which checks
 * the file's modification time at most every 100 ms and rereads the file only when that time
 * changed; the readStored… getters always reread. Each setter rereads the file under the class
 * lock, changes its one flag, then saves, so the other five flags are written with their current
 * on-disk values. All loading and writing funnels through readFile and save, which also reset the
 * stored timestamp and the next check time.
 */
package ca.solsatra.dualscreenhud.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DualScreenConfig {
    private static final String CONFIG_DIR = "config";
    private static final String CONFIG_FILE = "dual_screen_hud.properties";
    /**
     * Minimum gap between timestamp checks on the fast path, so an outside edit to the file
     * reaches the should… getters about this long after the previous check.
     */
    private static final long RECHECK_INTERVAL_MS = 100L;

    /**
     * These defaults match the fallbacks in readFile, so values before the first load equal those
     * read from a missing file.
     */
    private static volatile boolean hideExternalHud = true;
    private static volatile boolean legacyHudEnabled = false;
    private static volatile boolean showHealth = true;
    private static volatile boolean showHunger = true;
    private static volatile boolean showArmor = true;
    private static volatile boolean showAir = true;
    private static volatile long nextCheckMs;
    /**
     * Modification time seen at the last read or successful write, or -1 when the file was absent;
     * Long.MIN_VALUE matches neither.
     */
    private static volatile long lastModifiedMs = Long.MIN_VALUE;
    /**
     * While false, both the timer shortcut and the unchanged-timestamp shortcut are bypassed, so
     * the first call always reads the file.
     */
    private static volatile boolean loadedOnce;

    private DualScreenConfig() {
    }

    public static boolean shouldHideExternalHud() {
        refreshIfNeeded();
        return hideExternalHud;
    }

    public static boolean isHudHidden() {
        return shouldHideExternalHud();
    }

    public static boolean readStoredHideExternalHud() {
        reloadFromDiskForced();
        return hideExternalHud;
    }

    /**
     * Rereading first means save writes on-disk values for the other flags rather than cached ones
     * that may be stale; the class lock keeps another setter from interleaving between that read
     * and the write.
     */
    public static synchronized void setHideExternalHud(boolean enabled) {
        reloadFromDiskForced();
        hideExternalHud = enabled;
        save();
    }

    /**
     * The current value may come from the cache and be up to 100 ms old; the setter still rereads
     * the file before writing the negation.
     */
    public static void toggleExternalHudHidden() {
        setHideExternalHud(!shouldHideExternalHud());
    }

    public static boolean shouldShowLegacyHud() {
        refreshIfNeeded();
        return legacyHudEnabled;
    }

    public static boolean readStoredLegacyHudEnabled() {
        reloadFromDiskForced();
        return legacyHudEnabled;
    }

    public static synchronized void setLegacyHudEnabled(boolean enabled) {
        reloadFromDiskForced();
        legacyHudEnabled = enabled;
        save();
    }

    public static boolean shouldShowHealth() {
        refreshIfNeeded();
        return showHealth;
    }

    public static boolean readStoredShowHealth() {
        reloadFromDiskForced();
        return showHealth;
    }

    public static synchronized void setShowHealth(boolean enabled) {
        reloadFromDiskForced();
        showHealth = enabled;
        save();
    }

    public static boolean shouldShowHunger() {
        refreshIfNeeded();
        return showHunger;
    }

    public static boolean readStoredShowHunger() {
        reloadFromDiskForced();
        return showHunger;
    }

    public static synchronized void setShowHunger(boolean enabled) {
        reloadFromDiskForced();
        showHunger = enabled;
        save();
    }

    public static boolean shouldShowArmor() {
        refreshIfNeeded();
        return showArmor;
    }

    public static boolean readStoredShowArmor() {
        reloadFromDiskForced();
        return showArmor;
    }

    public static synchronized void setShowArmor(boolean enabled) {
        reloadFromDiskForced();
        showArmor = enabled;
        save();
    }

    public static boolean shouldShowAir() {
        refreshIfNeeded();
        return showAir;
    }

    public static boolean readStoredShowAir() {
        reloadFromDiskForced();
        return showAir;
    }

    public static synchronized void setShowAir(boolean enabled) {
        reloadFromDiskForced();
        showAir = enabled;
        save();
    }

    /**
     * This path takes no lock and only reads volatile fields between checks. Example: a check at
     * t=1000 sets nextCheckMs to 1100, so calls at 1050 return cached values and the call at 1100
     * looks at the disk.
     */
    private static void refreshIfNeeded() {
        long now = System.currentTimeMillis();
        if (loadedOnce && now < nextCheckMs) {
            return;
        }

        reloadFromDisk();
    }

    /**
     * An unchanged timestamp only pushes the timer forward; a file that is still missing gives -1
     * again and so is not reparsed on every check.
     */
    private static synchronized boolean reloadFromDisk() {
        File cfg = configFile();
        long modified = cfg.isFile() ? cfg.lastModified() : -1L;

        if (loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
            return hideExternalHud;
        }

        readFile(cfg, modified);
        return hideExternalHud;
    }

    private static synchronized boolean reloadFromDiskForced() {
        File cfg = configFile();
        long modified = cfg.isFile() ? cfg.lastModified() : -1L;
        readFile(cfg, modified);
        return hideExternalHud;
    }

    /**
     * Each flag starts at its default and all fields are overwritten together, so a missing file
     * or a failed load resets all six rather than keeping old values. The timestamp is recorded
     * even after a failure, so the timed path does not retry an unreadable file until it changes.
     */
    private static void readFile(File cfg, long modified) {
        boolean nextHide = true;
        boolean nextLegacyHud = false;
        boolean nextHealth = true;
        boolean nextHunger = true;
        boolean nextArmor = true;
        boolean nextAir = true;

        if (cfg.isFile()) {
            Properties props = new Properties();

            try (FileInputStream input = new FileInputStream(cfg)) {
                props.load(input);
                nextHide = parseBoolean(props.getProperty("hideExternalHud"), true);
                nextLegacyHud = parseBoolean(props.getProperty("legacyHud"), false);
                nextHealth = parseBoolean(props.getProperty("showHealth"), true);
                nextHunger = parseBoolean(props.getProperty("showHunger"), true);
                nextArmor = parseBoolean(props.getProperty("showArmor"), true);
                nextAir = parseBoolean(props.getProperty("showAir"), true);
            } catch (Throwable t) {
                log("config read failed: " + t);
            }
        }

        hideExternalHud = nextHide;
        legacyHudEnabled = nextLegacyHud;
        showHealth = nextHealth;
        showHunger = nextHunger;
        showArmor = nextArmor;
        showAir = nextAir;
        lastModifiedMs = modified;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
    }

    /**
     * The existing file is loaded first so keys other than the six flags survive the rewrite; if
     * that load fails, writing starts from an empty set.
     */
    private static synchronized void save() {
        File cfg = configFile();
        File parent = cfg.getParentFile();

        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }

        Properties props = new Properties();

        if (cfg.isFile()) {
            try (FileInputStream input = new FileInputStream(cfg)) {
                props.load(input);
            } catch (Throwable ignored) {
            }
        }

        props.setProperty("hideExternalHud", Boolean.toString(hideExternalHud));
        props.setProperty("legacyHud", Boolean.toString(legacyHudEnabled));
        props.setProperty("showHealth", Boolean.toString(showHealth));
        props.setProperty("showHunger", Boolean.toString(showHunger));
        props.setProperty("showArmor", Boolean.toString(showArmor));
        props.setProperty("showAir", Boolean.toString(showAir));
        props.setProperty("note", "DualScreenHUD Dual Screen HUD + Legacy HUD element visibility.");

        // Recording the new modification time stops the next refresh from reparsing the file this
        // call just wrote.
        try (FileOutputStream output = new FileOutputStream(cfg)) {
            props.store(output, "DualScreenHUD Dual Screen HUD");
            lastModifiedMs = cfg.lastModified();
            loadedOnce = true;
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        } catch (Throwable t) {
            log("config write failed: " + t);
        }
    }

    /**
     * After trimming, true, yes and on in any case or exactly 1 give true; false, no, off or 0
     * give false; anything else, such as "2" or an empty value, gives the fallback. Example: " Yes
     * " returns true.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }

        String trimmed = value.trim();

        if ("true".equalsIgnoreCase(trimmed) || "1".equals(trimmed) || "yes".equalsIgnoreCase(trimmed) || "on".equalsIgnoreCase(trimmed)) {
            return true;
        }

        if ("false".equalsIgnoreCase(trimmed) || "0".equals(trimmed) || "no".equalsIgnoreCase(trimmed) || "off".equalsIgnoreCase(trimmed)) {
            return false;
        }

        return fallback;
    }

    private static void log(String message) {
        System.out.println("[DualScreen] " + message);
    }

    private static File configFile() {
        // Resolved against the user.dir system property, or "." if it is unset, on every call.
        return new File(new File(System.getProperty("user.dir", "."), CONFIG_DIR), CONFIG_FILE);
    }
}
