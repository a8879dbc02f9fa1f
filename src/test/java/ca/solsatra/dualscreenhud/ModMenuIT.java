/*
 * Starts the game through GameRun for each test, drives the Mod Menu settings screen with text
 * commands and checks what the mod shows and writes: button labels, the properties files the
 * toggles save, the bottom window's letterboxing, the coordinates JSON file and the exported
 * textures.
 */
package ca.solsatra.dualscreenhud;

import static ca.solsatra.dualscreenhud.GameRun.BOTTOM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 9, the Mod Menu settings screen, and job 13, the coordinates file. */
class ModMenuIT {
    @Test
    void modMenuScreenListsItsTogglesAndSavesThem() throws Exception {
        try (GameRun game = GameRun.start()) {
            game.command("modmenu");
            List<String> buttons = game.command("buttons");
            for (String label : new String[]{"Hide top Minecraft HUD: ON", "Legacy HUD: OFF", "Health: ON", "Hunger: ON", "Armor: ON",
                    "Air: ON", "Bottom exploration map: ON", "Bottom coordinates: OFF", "Minecraft Fullscreen (F11)",
                    "Bottom Screen: Windowed", "Bottom Aspect: Full", "Show Entire Map: OFF", "Done"}) {
                assertTrue(buttons.contains("[Game] button " + label), label);
            }
            // Pressing a toggle flips its label to the other state, and the saved file is read
            // straight after with no wait.
            game.command("press Bottom coordinates: OFF");
            assertTrue(game.command("buttons").contains("[Game] button Bottom coordinates: ON"));
            assertTrue(game.file("config/dual_screen_hud_coordinates.properties").contains("coordinatesEnabled=true"));
            game.command("press Done");
        }
    }

    @Test
    void bottomAspectFromModMenuLetterboxesTheBottomWindowAndIsSaved() throws Exception {
        try (GameRun game = GameRun.start()) {
            // At 1000x480 a 4:3 picture is only 640 wide, so the aspect change must leave bars at
            // the sides.
            GameRun.run("xdotool", "windowsize", GameRun.window(BOTTOM), "1000", "480");
            game.command("modmenu");
            game.command("press Bottom Aspect: Full");
            assertTrue(game.command("buttons").contains("[Game] button Bottom Aspect: 4:3"));
            // The colon appears escaped as \: because the setting is written in the properties
            // format.
            assertTrue(game.file("config/dual_screen_hud_pc.properties").contains("bottomAspect=4\\:3"));
            Thread.sleep(500);
            BufferedImage image = GameRun.screenshot(BOTTOM);
            // Centring 640 of the 1000 columns leaves (1000 - 640) / 2 = 180 columns on the left,
            // all 480 rows exactly black.
            assertEquals(180 * 480, GameRun.count(image, 0, 0, 180, 480, 0, 0x000000));
        }
    }

    @Test
    void coordinatesFileHoldsThePlayersBlockPosition() throws Exception {
        try (GameRun game = GameRun.start("config/dual_screen_hud_coordinates.properties", "coordinatesEnabled=true\n")) {
            game.command("tp 30.5 70 -40.5");
            // Block coordinates are floored: 30.5 gives 30 and -40.5 gives -41, not the -40 that
            // truncation would give.
            String expected = "\"x\":30,\"y\":70,\"z\":-41";
            // Polls up to 50 times at 100 ms, about 5 s, since the file may be written after the
            // teleport command returns.
            for (int i = 0; i < 50 && !game.file("dualscreenhud_dual_screen_coordinates.json").contains(expected); i++) Thread.sleep(100);
            assertTrue(game.file("dualscreenhud_dual_screen_coordinates.json").contains(expected));
        }
    }

    @Test
    void textureExportCopiesTheGamesTextures() throws Exception {
        try (GameRun game = GameRun.start()) {
            assertTrue(java.nio.file.Files.size(game.dir.resolve("dual_screen_hud_assets/hud/hotbar.png")) > 0);
            assertTrue(java.nio.file.Files.size(game.dir.resolve("dual_screen_hud_assets/special_textures/chest_normal.png")) > 0);
        }
    }
}
