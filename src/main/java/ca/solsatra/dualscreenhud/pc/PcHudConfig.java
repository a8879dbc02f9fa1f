/*
 * Keeps the hideTopHud flag that both hotbar classes poll. It reloads the flag from
 * config/dual_screen_hud_pc.properties, relative to the working directory, whenever the file's
 * modification time changes, checking at most every 250 ms. setHideTopHud writes a new value back
 * to the same file. The flag is true when the file is absent, the key is missing or the read
 * fails.
 */
package ca.solsatra.dualscreenhud.pc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/** Live HUD config backed by a properties file. */
public final class PcHudConfig {
    private static final File FILE = new File(new File("config"), "dual_screen_hud_pc.properties");
    private static volatile boolean hideTopHud = true;
    /**
     * Long.MIN_VALUE differs from any stamp refresh can see, including -1 for a missing file, so
     * the first check always loads.
     */
    private static volatile long lastModified = Long.MIN_VALUE;
    /**
     * Starts at 0, so the first call checks the file.
     */
    private static volatile long nextCheck;

    private PcHudConfig() {
    }

    /**
     * The file is checked at most four times per second so normal rendering does not
     * repeatedly hit disk.
     */
    public static boolean shouldHideTopHud() {
        refresh();
        return hideTopHud;
    }

    /**
     * The in-memory value changes even if the write fails. Existing keys are loaded first so other
     * settings survive the rewrite. The new modification time is recorded so refresh does not
     * parse the file just written.
     */
    public static synchronized void setHideTopHud(boolean value) {
        hideTopHud = value;
        Properties props = new Properties();
        try {
            File parent = FILE.getParentFile();
            if (parent != null) parent.mkdirs();
            if (FILE.isFile()) {
                try (FileInputStream in = new FileInputStream(FILE)) {
                    props.load(in);
                }
            }
            props.setProperty("hideTopHud", Boolean.toString(value));
            try (FileOutputStream out = new FileOutputStream(FILE)) {
                props.store(out, "DualScreenHUD PC HUD settings");
            }
            lastModified = FILE.lastModified();
            nextCheck = System.currentTimeMillis() + 250L;
        } catch (Throwable t) {
            System.out.println("[DualScreenHUD] HUD config write failed: " + shortError(t));
        }
    }

    private static void refresh() {
        long now = System.currentTimeMillis();
        // Unlocked fast path; the time is read again under the lock so only one thread checks the
        // file per interval.
        if (now < nextCheck) return;
        synchronized (PcHudConfig.class) {
            now = System.currentTimeMillis();
            if (now < nextCheck) return;
            // A missing file gives -1, so deleting it resets the flag to true at the next check.
            long stamp = FILE.isFile() ? FILE.lastModified() : -1L;
            if (stamp != lastModified) {
                boolean next = true; // hidden by default
                if (FILE.isFile()) {
                    Properties props = new Properties();
                    try (FileInputStream in = new FileInputStream(FILE)) {
                        props.load(in);
                        String value = props.getProperty("hideTopHud");
                        // hideExternalHud is read only when hideTopHud is absent.
                        if (value == null) value = props.getProperty("hideExternalHud");
                        if (value != null) next = parse(value, true);
                    } catch (Throwable t) {
                        System.out.println("[DualScreenHUD] HUD config read failed: " + shortError(t));
                    }
                }
                hideTopHud = next;
                lastModified = stamp;
            }
            nextCheck = now + 250L;
        }
    }

    /**
     * Trims the text and matches true, yes, on and 1, or false, no, off and 0, ignoring case for
     * the words. Anything else returns fallback, so " ON " is true and "2" gives the fallback.
     */
    private static boolean parse(String value, boolean fallback) {
        if (value == null) return fallback;
        String text = value.trim();
        if (text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("on")) return true;
        if (text.equalsIgnoreCase("false") || text.equals("0") || text.equalsIgnoreCase("no") || text.equalsIgnoreCase("off")) return false;
        return fallback;
    }

    private static String shortError(Throwable t) {
        String message = t.getMessage();
        return t.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }
}
