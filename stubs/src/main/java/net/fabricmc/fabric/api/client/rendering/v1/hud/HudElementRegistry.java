// Stand-in for Fabric API's HUD element registry: the HUD's elements by id, in drawing order, which mods may replace.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

/** Used on the game thread only: mods replace elements while they initialise, the game draws them each frame. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // The game's own elements, in the order it draws them.
        vanilla(VanillaHudElements.HOTBAR, Gui::renderHotbar);
        vanilla(VanillaHudElements.ARMOR_BAR, Gui::renderArmor);
        vanilla(VanillaHudElements.HEALTH_BAR, Gui::renderHealth);
        vanilla(VanillaHudElements.FOOD_BAR, Gui::renderFood);
        vanilla(VanillaHudElements.AIR_BAR, Gui::renderAir);
    }

    private HudElementRegistry() {
    }

    private static void vanilla(Identifier id, BiConsumer<Gui, GuiGraphics> part) {
        ELEMENTS.put(id, (graphics, deltaTracker) -> part.accept(Minecraft.getInstance().gui, graphics));
    }

    /** The element registered under the id is drawn from now on by what the replacer makes of it. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement old = ELEMENTS.get(id);
        if (old == null) throw new IllegalArgumentException("No HUD element " + id);
        ELEMENTS.put(id, Objects.requireNonNull(replacer.apply(old), "replacement of " + id));
    }

    /** Draws every element in order; the game's HUD calls this once a frame. */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (HudElement element : ELEMENTS.values()) element.render(graphics, deltaTracker);
    }
}
