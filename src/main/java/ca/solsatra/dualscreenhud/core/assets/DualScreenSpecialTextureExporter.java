/*
 * Copies vanilla textures from the classpath into a folder under the working directory when the
 * client mod initializes, then twice more from a background thread after short delays. exportAll
 * creates the output folders. For each output file it passes an ordered list of candidate resource
 * paths to exportAny. exportAny writes the first candidate that readResource can load, provided it
 * is larger than 70 bytes, and counts one per file written. readResource turns "namespace:path"
 * ids into "assets/namespace/path" before asking the class loaders. Per-file failures are
 * swallowed, and safeExport catches anything else, so an export problem is only logged.
 */
package ca.solsatra.dualscreenhud.core.assets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import net.fabricmc.api.ClientModInitializer;

/**
 * Export helper for the PC companion HUD.
 *
 * This writes a set of vanilla textures that are used by entity/block-entity
 * companion renderers, plus item textures and HUD GUI sprites. Folder:
 * dual_screen_hud_assets under the working directory (special_textures and hud).
 */
public final class DualScreenSpecialTextureExporter implements ClientModInitializer {
    private static final String TAG = "[DualScreen] ";
    /**
     * Set by safeExport once a retry phase finishes without throwing; volatile because that write
     * happens on the retry thread.
     */
    private static volatile boolean ranRetry = false;

    @Override
    public void onInitializeClient() {
        // The first export runs synchronously on the initializing thread, before the retry thread
        // exists.
        safeExport("init");

        // The retry thread waits 1.8 s, exports, then waits 3.5 s more (about 5.3 s after start)
        // and exports again. Each run overwrites the files the earlier run wrote.
        Thread retry = new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupted or failed sleep is ignored, so the export simply happens earlier.
                try { Thread.sleep(1800L); } catch (Throwable ignored) {}
                safeExport("retry1");
                try { Thread.sleep(3500L); } catch (Throwable ignored) {}
                safeExport("retry2");
            }
        }, "DualScreenHUD Special Texture Exporter");
        // Daemon, so this thread does not keep the JVM alive during shutdown.
        retry.setDaemon(true);
        // If the thread cannot start, only the "init" export will have happened.
        try { retry.start(); } catch (Throwable ignored) {}
    }

    private static void safeExport(String phase) {
        try {
            // count is the number of files written in this phase; an exception anywhere in
            // exportAll skips the log line and lands in the catch below.
            int count = exportAll(phase);
            System.out.println(TAG + "Exported special entity/item/HUD textures for PC companion HUD: " + count + " -> " + resolveAssetOutputDir() + " phase=" + phase);
            // Matches both "retry1" and "retry2", and is only reached when exportAll returned
            // normally.
            if (phase != null && phase.startsWith("retry")) ranRetry = true;
        } catch (Throwable t) {
            System.out.println(TAG + "Special texture export failed phase=" + phase + ": " + t);
        }
    }

    private static int exportAll(String phase) throws Exception {
        // The context class loader can be null on some threads, so the class's own loader is used
        // instead.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DualScreenSpecialTextureExporter.class.getClassLoader();

        Path outRoot = resolveAssetOutputDir();
        Path dir = outRoot.resolve("special_textures");
        Path hudDir = outRoot.resolve("hud");
        // createDirectories succeeds if the folder already exists. If it fails, the exception
        // aborts the whole phase, unlike per-file failures.
        Files.createDirectories(dir);
        Files.createDirectories(hudDir);

        int count = 0;

        // Candidates are tried in order and the first usable one wins. The "minecraft:" forms map
        // to the same "assets/minecraft/..." path in readResource, so they repeat the earlier
        // lookup.
        count += exportAny(loader, dir, "chest_normal.png", ids(
                "assets/minecraft/textures/entity/chest/normal.png",
                "minecraft:textures/entity/chest/normal.png"));
        count += exportAny(loader, dir, "chest_trapped.png", ids(
                "assets/minecraft/textures/entity/chest/trapped.png",
                "minecraft:textures/entity/chest/trapped.png"));
        count += exportAny(loader, dir, "chest_ender.png", ids(
                "assets/minecraft/textures/entity/chest/ender.png",
                "minecraft:textures/entity/chest/ender.png"));
        count += exportAny(loader, dir, "banner_base.png", ids(
                "assets/minecraft/textures/entity/banner/base.png",
                "minecraft:textures/entity/banner/base.png"));
        // decorated_pot.png gets the base texture if it is found, otherwise the side texture.
        count += exportAny(loader, dir, "decorated_pot.png", ids(
                "assets/minecraft/textures/entity/decorated_pot/decorated_pot_base.png",
                "assets/minecraft/textures/entity/decorated_pot/decorated_pot_side.png",
                "minecraft:textures/entity/decorated_pot/decorated_pot_base.png",
                "minecraft:textures/entity/decorated_pot/decorated_pot_side.png"));
        count += exportAny(loader, dir, "shulker.png", ids(
                "assets/minecraft/textures/entity/shulker/shulker.png",
                "minecraft:textures/entity/shulker/shulker.png"));


        // Item textures for special/non-cube item-like blocks.
        String[] usefulItems = ids(
                "chest", "trapped_chest", "ender_chest", "decorated_pot", "scaffolding", "stonecutter", "grindstone",
                "anvil", "chipped_anvil", "damaged_anvil",
                "oak_fence", "spruce_fence", "birch_fence", "jungle_fence", "acacia_fence", "dark_oak_fence", "mangrove_fence", "cherry_fence", "bamboo_fence", "crimson_fence", "warped_fence", "pale_oak_fence",
                "oak_button", "spruce_button", "birch_button", "jungle_button", "acacia_button", "dark_oak_button", "mangrove_button", "cherry_button", "bamboo_button", "crimson_button", "warped_button", "pale_oak_button",
                "cobblestone_wall", "mossy_cobblestone_wall", "stone_brick_wall", "mossy_stone_brick_wall", "granite_wall", "diorite_wall", "andesite_wall",
                "deepslate_tile_wall", "cobbled_deepslate_wall", "polished_deepslate_wall", "deepslate_brick_wall",
                "brick_wall", "mud_brick_wall", "nether_brick_wall", "red_nether_brick_wall",
                "blackstone_wall", "polished_blackstone_wall", "polished_blackstone_brick_wall",
                "end_stone_brick_wall", "prismarine_wall", "sandstone_wall", "red_sandstone_wall",
                "tuff_wall", "polished_tuff_wall", "tuff_brick_wall");
        // Each name becomes item_<name>.png in special_textures; 59 names are listed.
        for (String itemName : usefulItems) count += exportItemTexture(loader, dir, itemName);

        String[] dyes = ids("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");
        // Each of the 16 colors adds up to five files: bed and shulker entity textures plus bed,
        // shulker box and banner item textures.
        for (String color : dyes) {
            count += exportAny(loader, dir, "bed_" + color + ".png", ids(
                    "assets/minecraft/textures/entity/bed/" + color + ".png",
                    "assets/minecraft/textures/entity/bed/" + color + "_bed.png",
                    "assets/minecraft/textures/block/" + color + "_bed.png",
                    "minecraft:textures/entity/bed/" + color + ".png",
                    "minecraft:textures/entity/bed/" + color + "_bed.png",
                    "minecraft:textures/block/" + color + "_bed.png"));
            count += exportAny(loader, dir, "shulker_" + color + ".png", ids(
                    "assets/minecraft/textures/entity/shulker/shulker_" + color + ".png",
                    "minecraft:textures/entity/shulker/shulker_" + color + ".png"));
            count += exportItemTexture(loader, dir, color + "_bed");
            count += exportItemTexture(loader, dir, color + "_shulker_box");
            count += exportItemTexture(loader, dir, color + "_banner");
        }
        // Undyed item variants, looked up the same way as the colored ones.
        count += exportItemTexture(loader, dir, "bed");
        count += exportItemTexture(loader, dir, "shulker_box");
        count += exportItemTexture(loader, dir, "banner");
        // HUD sprites go to the hud folder instead of special_textures.
        count += exportAny(loader, hudDir, "hotbar.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/hotbar.png",
                "assets/minecraft/textures/gui/sprites/hud/hotbar_background.png",
                "assets/minecraft/textures/gui/sprites/widgets/hotbar.png",
                "minecraft:textures/gui/sprites/hud/hotbar.png",
                "minecraft:textures/gui/sprites/hud/hotbar_background.png"));
        count += exportAny(loader, hudDir, "hotbar_selection.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/hotbar_selection.png",
                "assets/minecraft/textures/gui/sprites/hud/selected_hotbar_slot.png",
                "assets/minecraft/textures/gui/sprites/widgets/hotbar_selection.png",
                "minecraft:textures/gui/sprites/hud/hotbar_selection.png",
                "minecraft:textures/gui/sprites/hud/selected_hotbar_slot.png"));

        count += exportAny(loader, hudDir, "heart_full.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/heart/full.png",
                "assets/minecraft/textures/gui/sprites/hud/heart_full.png"));
        count += exportAny(loader, hudDir, "heart_half.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/heart/half.png",
                "assets/minecraft/textures/gui/sprites/hud/heart_half.png"));
        count += exportAny(loader, hudDir, "heart_container.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/heart/container.png",
                "assets/minecraft/textures/gui/sprites/hud/heart_container.png"));
        count += exportAny(loader, hudDir, "food_full.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/food/full.png",
                "assets/minecraft/textures/gui/sprites/hud/food_full.png"));
        count += exportAny(loader, hudDir, "food_half.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/food/half.png",
                "assets/minecraft/textures/gui/sprites/hud/food_half.png"));
        // The container sprite is only the last fallback for the empty food icon.
        count += exportAny(loader, hudDir, "food_empty.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/food/empty.png",
                "assets/minecraft/textures/gui/sprites/hud/food_empty.png",
                "assets/minecraft/textures/gui/sprites/hud/food/container.png"));
        count += exportAny(loader, hudDir, "armor_full.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/armor/full.png",
                "assets/minecraft/textures/gui/sprites/hud/armor_full.png"));
        count += exportAny(loader, hudDir, "armor_half.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/armor/half.png",
                "assets/minecraft/textures/gui/sprites/hud/armor_half.png"));
        count += exportAny(loader, hudDir, "armor_empty.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/armor/empty.png",
                "assets/minecraft/textures/gui/sprites/hud/armor/container.png",
                "assets/minecraft/textures/gui/sprites/hud/armor_empty.png"));
        // Both air and bubble sprite names are tried, in either flat or subfolder layout.
        count += exportAny(loader, hudDir, "air_full.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/air.png",
                "assets/minecraft/textures/gui/sprites/hud/air/full.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble/full.png"));
        count += exportAny(loader, hudDir, "air_half.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/air_bursting.png",
                "assets/minecraft/textures/gui/sprites/hud/air/half.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble_bursting.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble/half.png"));
        count += exportAny(loader, hudDir, "air_empty.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/air_empty.png",
                "assets/minecraft/textures/gui/sprites/hud/air/empty.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble_empty.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble/empty.png"));

        // At most 162: 6 entity textures, 59 items, 80 per-color files, 3 undyed items and 14 HUD
        // sprites.
        return count;
    }

    /**
     * A missing or blank user.dir falls back to ".", giving the relative path
     * ./dual_screen_hud_assets.
     */
    private static Path resolveAssetOutputDir() {
        String root = System.getProperty("user.dir");
        if (root == null || root.trim().length() == 0) root = ".";
        return Paths.get(root).resolve("dual_screen_hud_assets");
    }

    /**
     * Varargs helper that returns the very array the compiler builds, so call sites read as plain
     * lists.
     */
    private static String[] ids(String... values) { return values; }

    private static int exportItemTexture(ClassLoader loader, Path dir, String itemName) {
        // The name is trimmed and lowercased. A null or blank name returns 0 without any lookup.
        String clean = itemName == null ? "" : itemName.trim().toLowerCase();
        if (clean.length() == 0) return 0;
        // Tries item/ before items/, each in plain and namespaced form. For example, "oak_fence"
        // tries assets/minecraft/textures/item/oak_fence.png first and is written as
        // item_oak_fence.png.
        return exportAny(loader, dir, "item_" + clean + ".png", ids(
                "assets/minecraft/textures/item/" + clean + ".png",
                "minecraft:textures/item/" + clean + ".png",
                "assets/minecraft/textures/items/" + clean + ".png",
                "minecraft:textures/items/" + clean + ".png"));
    }

    private static int exportAny(ClassLoader loader, Path dir, String fileName, String[] resourcePaths) {
        for (String resourcePath : resourcePaths) {
            byte[] bytes = readResource(loader, resourcePath);
            // A resource of 70 bytes or fewer is skipped like a missing one, and the next
            // candidate is tried.
            if (bytes != null && bytes.length > 70) {
                try {
                    Files.createDirectories(dir);
                    // CREATE with TRUNCATE_EXISTING lets a later phase replace an earlier file
                    // instead of appending to it.
                    Files.write(dir.resolve(fileName), bytes,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE);
                    return 1;
                } catch (Throwable ignored) {
                    // A write failure stops at once and does not try the remaining candidates.
                    return 0;
                }
            }
        }
        return 0;
    }

    private static byte[] readResource(ClassLoader loader, String resourcePath) {
        String path = resourcePath;
        // Example: "minecraft:textures/item/chest.png" gives ns "minecraft" and rel
        // "textures/item/chest.png", so path becomes "assets/minecraft/textures/item/chest.png".
        // Paths without a colon, or ending in one, are left unchanged.
        int colon = path.indexOf(':');
        if (colon >= 0 && colon + 1 < path.length()) {
            String ns = path.substring(0, colon);
            String rel = path.substring(colon + 1);
            path = "assets/" + ns + "/" + rel;
        }
        InputStream in = null;
        try {
            in = loader == null ? null : loader.getResourceAsStream(path);
            // The class's own loader is tried when the first loader does not have the resource.
            if (in == null) in = DualScreenSpecialTextureExporter.class.getClassLoader().getResourceAsStream(path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            return out.toByteArray();
        } catch (Throwable ignored) {
            // A read error is reported as null, which exportAny treats the same as a missing
            // resource.
            return null;
        } finally {
            // The stream is closed whether reading succeeded or failed, and close errors are
            // ignored.
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }
}
