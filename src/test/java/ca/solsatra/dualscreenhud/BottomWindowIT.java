package ca.solsatra.dualscreenhud;

import static ca.solsatra.dualscreenhud.GameRun.BOTTOM;
import static ca.solsatra.dualscreenhud.GameRun.count;
import static ca.solsatra.dualscreenhud.GameRun.screenshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 8: the bottom window, its settings file and its map. */
class BottomWindowIT {
    /** A map colour in its four shades (brightness 180, 220, 255 and 135 of 255). */
    private static int[] shades(int rgb) {
        int[] out = new int[4];
        int[] m = {180, 220, 255, 135};
        for (int i = 0; i < 4; i++) {
            out[i] = (rgb >> 16 & 255) * m[i] / 255 << 16 | (rgb >> 8 & 255) * m[i] / 255 << 8 | (rgb & 255) * m[i] / 255;
        }
        return out;
    }

    private static int[] coordinateStrip(BufferedImage image) {
        return image.getRGB(0, 100, 640, 58, null, 0, 640);
    }

    @Test
    void bottomWindowShowsTheTerrainMapAndTheCoordinates() throws Exception {
        try (GameRun game = GameRun.start("config/dual_screen_hud_coordinates.properties", "coordinatesEnabled=true\n")) {
            // The map shows what the player has explored: a walk across the page reveals it.
            for (String step : new String[]{"tp 30 70 30", "tp 60 70 60", "tp 90 70 90", "tp 120 70 120", "tp 90 70 30", "tp 30 70 90"}) {
                game.command(step);
                Thread.sleep(150);
            }
            Thread.sleep(500);
            BufferedImage before = screenshot(BOTTOM);
            assertEquals(640, before.getWidth());
            // The map's inner area (layout x 89..327, y 191..429) shows the terrain's map colours.
            assertTrue(count(before, 89, 191, 327, 429, 2, shades(0x7FB238)) > 500, "grass on the map");
            assertTrue(count(before, 89, 191, 327, 429, 2, shades(0x4040FF)) + count(before, 89, 191, 327, 429, 2, shades(0xF7E9A3)) > 100,
                    "water or sand on the map");
            // The flat deck of oak stairs (x and z 40..55, waterlogged=false) shows as wood, in the shade of level ground.
            assertTrue(count(before, 89, 191, 327, 429, 2, shades(0x8F7748)[1]) > 100, "stairs deck on the map");
            // The coordinate strip holds text lighter than its background, and it follows the player.
            assertTrue(count(before, 0, 100, 640, 158, 40, 0xFFFFFF) > 50, "coordinate text");
            game.command("tp 100 70 100");
            Thread.sleep(500);
            assertNotEquals(java.util.Arrays.toString(coordinateStrip(before)), java.util.Arrays.toString(coordinateStrip(screenshot(BOTTOM))));
            // A closed bottom window is made again on the next tick, and it shows the coordinates at once.
            int from = game.mark();
            GameRun.requestClose(BOTTOM);
            game.awaitFrom(from, line -> line.contains("Native PC window created"), 10_000);
            Thread.sleep(800);
            assertTrue(count(screenshot(BOTTOM), 0, 100, 640, 158, 40, 0xFFFFFF) > 50, "coordinate text in the new window");
        }
    }

    @Test
    void settingsFileGetsDefaultsAndFourThreeLetterboxes() throws Exception {
        try (GameRun game = GameRun.start()) {
            Properties saved = new Properties();
            saved.load(new StringReader(game.file("config/dual_screen_hud_pc.properties")));
            assertEquals("fit", saved.getProperty("bottomAspect"));
            assertEquals("false", saved.getProperty("bottomFullscreen"));
            assertEquals("auto", saved.getProperty("bottomMonitor"));
        }
        try (GameRun game = GameRun.start("config/dual_screen_hud_pc.properties", "bottomAspect=4:3\n")) {
            GameRun.run("xdotool", "windowsize", GameRun.window(BOTTOM), "1000", "480");
            Thread.sleep(800);
            BufferedImage image = screenshot(BOTTOM);
            assertEquals(1000, image.getWidth());
            // Bars of 180 px on each side stay black; the layout starts at x 180.
            assertEquals(180 * 480, count(image, 0, 0, 180, 480, 0, 0x000000));
            assertEquals(0, count(image, 180, 100, 190, 480, 0, 0x000000) + count(image, 810, 100, 820, 480, 0, 0x000000));
            // A tap in a bar does nothing; the same row inside the layout selects a slot.
            int from = game.mark();
            GameRun.click(BOTTOM, 90, 40);
            Thread.sleep(400);
            GameRun.click(BOTTOM, 180 + 5 + 70 * 3 + 35, 40);
            assertEquals("[Game] slot 3", game.awaitFrom(from, line -> line.startsWith("[Game] slot"), 5_000));
        }
    }

    @Test
    void mapPagesAreCachedOnDisk() throws Exception {
        try (GameRun game = GameRun.start()) {
            Path maps = game.dir.resolve("dual_screen_hud_cache/maps");
            for (int i = 0; i < 50 && !hasPage(maps); i++) Thread.sleep(200);
            assertTrue(hasPage(maps), "page_0_0.dbm in the map cache");
        }
    }

    private static boolean hasPage(Path maps) throws Exception {
        if (!Files.isDirectory(maps)) return false;
        try (Stream<Path> files = Files.walk(maps)) {
            return files.anyMatch(p -> p.getFileName().toString().equals("page_0_0.dbm"));
        }
    }
}
