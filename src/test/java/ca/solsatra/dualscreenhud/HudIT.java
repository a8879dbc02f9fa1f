package ca.solsatra.dualscreenhud;

import static ca.solsatra.dualscreenhud.GameRun.BOTTOM;
import static ca.solsatra.dualscreenhud.GameRun.GAME;
import static ca.solsatra.dualscreenhud.GameRun.count;
import static ca.solsatra.dualscreenhud.GameRun.screenshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * Jobs 10 to 12, the game's HUD: hiding it while the bottom hotbar shows the items, the vanilla
 * hotbar when it is shown, and the Legacy HUD's rows in place of the vanilla bars. The game
 * window is 854x480 at GUI scale 2, so a GUI unit is 2x2 pixels.
 */
class HudIT {
    private static final String PC = "config/dual_screen_hud_pc.properties";
    private static final String CORE = "config/dual_screen_hud.properties";
    // The stand-in game's colours: its sky, its hotbar's background, its health bar and the
    // sprites of hearts, armour and air bubbles.
    private static final int SKY = 0x78A7FF, HOTBAR = 0x1E1E1E, HEALTH_BAR = 0xD02020, HEART = 0xFF40C0, HALF_HEART = 0xFF90E0,
            ARMOR = 0xA0E0FF, HALF_ARMOR = 0xD0F0FF, NO_ARMOR = 0x304050, AIR = 0x40FFD0, BURSTING_AIR = 0xB0FFF0;

    /** Gives the item to hotbar slot 2 and returns the colour of its icon in the item atlas. */
    private static int give(GameRun game, String item, int count) throws Exception {
        int from = game.mark();
        game.command("give 2 " + item + " " + count);
        String line = game.awaitFrom(from, l -> l.startsWith("[Game] atlas minecraft:" + item + " #"), 5_000);
        return Integer.parseInt(line.substring(line.indexOf('#') + 1), 16);
    }

    /** Whether some pixel of the rectangle [x0, x1) x [y0, y1) is within 8 of the colour on each channel. */
    private static boolean shows(BufferedImage image, int x0, int y0, int x1, int y1, int rgb) {
        return count(image, x0, y0, x1, y1, 8, rgb) > 0;
    }

    /** The window's first screenshot that passes the check, taken within 5 s. */
    private static BufferedImage once(String window, Predicate<BufferedImage> check) throws Exception {
        long end = System.currentTimeMillis() + 5_000;
        while (true) {
            BufferedImage image = screenshot(window);
            if (check.test(image)) return image;
            if (System.currentTimeMillis() > end) fail("the " + window + " window never showed it");
            Thread.sleep(250);
        }
    }

    @Test
    void hiddenTopHudLeavesTheGameWindowClearAndTheBottomHotbarShowsTheItem() throws Exception {
        try (GameRun game = GameRun.start(PC, "hideTopHud=true\n", CORE, "hideExternalHud=true\n")) {
            int icon = give(game, "diamond", 5);
            // Slot 2's item cell in the bottom window: bar units (43, 3) to (59, 19), drawn
            // 630x76 at (5, 5) from the 182x22 bar.
            BufferedImage bottom = once(BOTTOM, image -> shows(image, 158, 18, 206, 68, icon));
            // The count is white, at the cell's bottom right.
            assertTrue(shows(bottom, 180, 44, 208, 70, 0xFFFFFF), "no count in slot 2");

            // Where the hotbar (GUI 122..304 x 218..240) and the bars above it would be.
            assertEquals(374 * 104, count(screenshot(GAME), 240, 376, 614, 480, 0, SKY), "game window pixels other than the sky");
        }
    }

    @Test
    void shownTopHudDrawsTheVanillaHotbarWithItsItems() throws Exception {
        try (GameRun game = GameRun.start(PC, "hideTopHud=false\n", CORE, "hideExternalHud=false\n")) {
            int icon = give(game, "diamond", 1);
            // Slot 2's item at GUI (165, 221), 16 units square.
            BufferedImage top = once(GAME, image -> shows(image, 338, 450, 354, 466, icon));
            assertTrue(shows(top, 244, 436, 250, 440, HOTBAR), "no hotbar background");
            // The mod's own draw of the item, at GUI (355, 3), never reaches the window.
            assertEquals(SKY, top.getRGB(726, 22) & 0xFFFFFF);
            // The bottom window's strip is the game window's hotbar, copied from its framebuffer.
            once(BOTTOM, image -> shows(image, 158, 18, 206, 68, icon) && shows(image, 5, 5, 635, 81, HOTBAR));
        }
    }

    @Test
    void legacyHudDrawsItsRowsInPlaceOfTheVanillaBars() throws Exception {
        try (GameRun game = GameRun.start(PC, "hideTopHud=false\n",
                CORE, "hideExternalHud=false\nlegacyHud=true\nshowHealth=true\n")) {
            // The health row: ten hearts from GUI (122, 201), 8 units apart and 9 square.
            BufferedImage top = once(GAME, image -> shows(image, 244, 402, 406, 420, HEART));
            assertFalse(shows(top, 0, 0, top.getWidth(), top.getHeight(), HEALTH_BAR), "the vanilla health bar is drawn");
            // Health 7, armour 5 and air 151 of 300: a half heart; the armour row from GUI (122, 191)
            // with full, half and empty sprites; the air row, right to left from GUI (295, 191), ends
            // in a bursting bubble.
            game.command("player 7 9 5 151");
            once(GAME, image -> shows(image, 244, 402, 406, 420, HALF_HEART) && shows(image, 244, 382, 406, 400, ARMOR)
                    && shows(image, 244, 382, 406, 400, HALF_ARMOR) && shows(image, 244, 382, 406, 400, NO_ARMOR)
                    && shows(image, 446, 382, 608, 400, AIR) && shows(image, 446, 382, 608, 400, BURSTING_AIR));
            // Armor OFF in Mod Menu takes the armour row away and leaves the air row.
            game.command("modmenu");
            game.command("press Armor: ON");
            game.command("press Done");
            once(GAME, image -> !shows(image, 244, 382, 406, 400, NO_ARMOR) && shows(image, 446, 382, 608, 400, AIR));
        }
    }
}
