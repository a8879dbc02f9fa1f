/*
 * Integration tests that drive the bottom window with real X clicks and judge the mod only by the
 * game's console output and saved files. Each test starts a fresh game through GameRun and records
 * an output mark before its taps. It then waits, up to 5 seconds, for an expected line printed
 * after that mark, so lines from startup or earlier taps never match.
 */
package ca.solsatra.dualscreenhud;

import static ca.solsatra.dualscreenhud.GameRun.BOTTOM;
import static ca.solsatra.dualscreenhud.GameRun.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Jobs 3 to 7 of the bottom window: taps on the hotbar, the page arrow, the buttons and the settings page. */
class BottomScreenIT {
    // Centres in the 640x480 layout that the window starts at.
    private static final int ARROW_X = 614, ARROW_Y = 314, BUTTON_X = 488;
    private static final int ROW0 = 210, ROW1 = 314, ROW2 = 418;

    /**
     * The 400 ms pause after each click gives the mod time to act before the next tap, and keeps
     * taps well apart from the 30 ms gap that the debounce test shows being dropped.
     */
    private static void tap(int x, int y) throws Exception {
        click(BOTTOM, x, y);
        Thread.sleep(400);
    }

    @Test
    void hotbarTapSelectsThatSlot() throws Exception {
        try (GameRun game = GameRun.start()) {
            int from = game.mark();
            // With 70 px slots after a 5 px margin, slot 3's centre is 5 + 210 + 35 = 250.
            tap(5 + 70 * 3 + 35, 40);
            game.awaitFrom(from, line -> line.equals("[Game] slot 3"), 5_000);
        }
    }

    @Test
    void arrowSwapsToTheSecondPageWhereDebugSendsF3() throws Exception {
        try (GameRun game = GameRun.start()) {
            int from = game.mark();
            tap(ARROW_X, ARROW_Y);
            tap(BUTTON_X, ROW2);
            game.awaitFrom(from, line -> line.equals("[Game] key 292 action 1"), 5_000);
            game.awaitFrom(from, line -> line.equals("[Game] debug on"), 5_000);
        }
    }

    @Test
    void inventoryOpensTheInventoryAndPauseSendsEscape() throws Exception {
        try (GameRun game = GameRun.start()) {
            int from = game.mark();
            tap(BUTTON_X, ROW0);
            game.awaitFrom(from, line -> line.equals("[Game] screen InventoryScreen"), 5_000);
            tap(BUTTON_X, ROW2);
            game.awaitFrom(from, line -> line.equals("[Game] key 256 action 1"), 5_000);
        }
    }

    @Test
    void settingsPageAspectToggleIsSaved() throws Exception {
        try (GameRun game = GameRun.start()) {
            tap(ARROW_X, ARROW_Y);
            tap(BUTTON_X, ROW1);
            tap(320, 314);
            // The mark is taken after the aspect toggle, so only the close line of this run can
            // satisfy the wait, and the file is read only after it.
            int from = game.mark();
            tap(320, 414);
            game.awaitFrom(from, line -> line.contains("Built-in HUD settings closed"), 5_000);
            Properties saved = new Properties();
            saved.load(new java.io.StringReader(game.file("config/dual_screen_hud_pc.properties")));
            assertEquals("4:3", saved.getProperty("bottomAspect"));
        }
    }

    @Test
    void secondTapWithinTheDebounceIsDropped() throws Exception {
        try (GameRun game = GameRun.start()) {
            int from = game.mark();
            // Two clicks 30 ms apart on the arrow: one page swap, so the third row is Debug.
            GameRun.run("xdotool", "mousemove", "--window", GameRun.window(BOTTOM), String.valueOf(ARROW_X), String.valueOf(ARROW_Y),
                    "click", "--repeat", "2", "--delay", "30", "1");
            Thread.sleep(400);
            tap(BUTTON_X, ROW2);
            game.awaitFrom(from, line -> line.equals("[Game] key 292 action 1"), 5_000);
            // A second page swap would bring back the first page, where the third row sends key
            // 256, as the inventory test shows.
            assertTrue(game.since(from).stream().noneMatch(line -> line.startsWith("[Game] key 256")));
        }
    }
}
