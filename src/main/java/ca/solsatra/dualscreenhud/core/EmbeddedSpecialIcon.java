/*
 * Maps an item id to a bundled icon file name and returns that file's bytes, or null whenever
 * nothing usable exists. resourceName decides which ids have an icon. resolve then opens the file
 * through the class loader under ROOT, reads it fully and checks the PNG header before handing the
 * bytes back.
 */
package ca.solsatra.dualscreenhud.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Bundled PNG icons for a fixed set of special items (banners, heads, skulls and
 * a few blocks), loaded from the mod's resources.
 */
public final class EmbeddedSpecialIcon {
    private static final String ROOT = "assets/dual_screen_hud/reference_icons/";

    private EmbeddedSpecialIcon() {
    }

    /**
     * Returns a fresh array on each call, with no caching. Null comes back for an unlisted id, a
     * missing resource, a file of 8 bytes or fewer, a first four bytes other than 0x89 'P' 'N'
     * 'G', or any read error.
     */
    public static byte[] resolve(String id) {
        String resource = resourceName(id);
        if (resource == null) return null;
        try (InputStream in = EmbeddedSpecialIcon.class.getClassLoader().getResourceAsStream(ROOT + resource)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Zero-byte reads are skipped, and the loop ends only at end of stream (-1).
                if (read > 0) out.write(buffer, 0, read);
            }
            byte[] png = out.toByteArray();
            if (png.length <= 8 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') return null;
            return png;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The namespace before the first colon is dropped and the rest lowercased, so
     * "Minecraft:Red_Banner" and "red_banner" both map to "red_banner.png". Any path ending in
     * _banner is accepted here, and resolve returns null if no such file is bundled.
     */
    private static String resourceName(String id) {
        if (id == null) return null;
        String clean = id.trim().toLowerCase(Locale.ROOT);
        int colon = clean.indexOf(':');
        String path = colon >= 0 ? clean.substring(colon + 1) : clean;
        if ("scaffolding".equals(path)) return "scaffolding.png";
        if (path.endsWith("_banner")) return path + ".png";
        if ("decorated_pot".equals(path)
                || "stonecutter".equals(path)
                || "lectern".equals(path)
                || "sculk_sensor".equals(path)
                || "flower_pot".equals(path)
                || "dragon_head".equals(path)
                || "wither_skeleton_skull".equals(path)
                || "skeleton_skull".equals(path)
                || "creeper_head".equals(path)
                || "piglin_head".equals(path)
                || "zombie_head".equals(path)
                || "player_head".equals(path)) {
            return path + ".png";
        }
        return null;
    }
}
