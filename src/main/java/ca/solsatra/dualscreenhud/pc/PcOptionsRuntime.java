/*
 * Fills an options screen with a two-column grid of six rows of buttons, created through
 * PcUiReflection. Each toggle reads its value through a BoolGet, writes through a BoolSet into the
 * shared config classes, and then relabels itself from a fresh read. The bottom-window buttons
 * instead go through PcSettingsBridge. PcMapOptionsInjector.install runs after the grid whether or
 * not building the grid failed.
 */
package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.DualScreenConfig;
import ca.solsatra.dualscreenhud.core.DualScreenCoordinateConfig;
import ca.solsatra.dualscreenhud.core.DualScreenMapConfig;

/**
 * ModMenu button injector. Failures are logged and skipped.
 */
public final class PcOptionsRuntime {
    private PcOptionsRuntime() {}

    public static Object makeText(String s) {
        return PcUiReflection.text(s);
    }

    /**
     * Layout traced for width 854 and height 480: groupWidth = min(620, 834) = 620, buttonWidth =
     * max(140, 307) = 307, leftX = (854 - 620) / 2 = 117, rightX = 430, blockHeight = 144, startY
     * = max(28, 155) = 155. With the fallback width 320, groupWidth is clamped up to 300, giving
     * buttonWidth 147, leftX 10 and rightX 163.
     */
    public static void initControls(final Object screen) {
        try {
            final int width = PcUiReflection.intField(screen, "width", 320);
            final int height = PcUiReflection.intField(screen, "height", 240);
            final int groupWidth = Math.max(300, Math.min(620, width - 20));
            final int buttonWidth = Math.max(140, (groupWidth - 6) / 2);
            final int leftX = Math.max(5, (width - (buttonWidth * 2 + 6)) / 2);
            final int rightX = leftX + buttonWidth + 6;
            final int rowCount = 6;
            final int rowGap = 24;
            final int blockHeight = rowGap * rowCount;
            int startY = Math.max(28, (height - blockHeight - 26) / 2);

            // The setter also updates PcHudConfig and ignores any failure there, so the
            // DualScreenConfig change still stands.
            addToggle(screen, leftX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenConfig.shouldHideExternalHud(); } }, new BoolSet() { public void set(boolean value) { DualScreenConfig.setHideExternalHud(value); try { PcHudConfig.setHideTopHud(value); } catch (Throwable ignored) {} } }, "Hide top Minecraft HUD");
            addToggle(screen, rightX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenConfig.shouldShowLegacyHud(); } }, new BoolSet() { public void set(boolean value) { DualScreenConfig.setLegacyHudEnabled(value); } }, "Legacy HUD");
            startY += rowGap;
            addToggle(screen, leftX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenConfig.shouldShowHealth(); } }, new BoolSet() { public void set(boolean value) { DualScreenConfig.setShowHealth(value); } }, "Health");
            addToggle(screen, rightX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenConfig.shouldShowHunger(); } }, new BoolSet() { public void set(boolean value) { DualScreenConfig.setShowHunger(value); } }, "Hunger");
            startY += rowGap;
            addToggle(screen, leftX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenConfig.shouldShowArmor(); } }, new BoolSet() { public void set(boolean value) { DualScreenConfig.setShowArmor(value); } }, "Armor");
            addToggle(screen, rightX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenConfig.shouldShowAir(); } }, new BoolSet() { public void set(boolean value) { DualScreenConfig.setShowAir(value); } }, "Air");
            startY += rowGap;
            addToggle(screen, leftX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenMapConfig.shouldShowMap(); } }, new BoolSet() { public void set(boolean value) { DualScreenMapConfig.setMapEnabled(value); } }, "Bottom exploration map");
            addToggle(screen, rightX, startY, buttonWidth, new BoolGet() { public boolean get() { return DualScreenCoordinateConfig.shouldShowCoordinates(); } }, new BoolSet() { public void set(boolean value) { DualScreenCoordinateConfig.setCoordinatesEnabled(value); } }, "Bottom coordinates");
            startY += rowGap;
            PcUiReflection.addButton(screen, leftX, startY, buttonWidth, 20, "Minecraft Fullscreen (F11)", new Runnable() { public void run() { PcSettingsBridge.toggleMainFullscreen(); } });
            // A one-element array lets the click handler reach the button that the same addButton
            // call returns. The slot is filled before any click can run.
            final Object[] fullButton = new Object[1];
            fullButton[0] = PcUiReflection.addButton(screen, rightX, startY, buttonWidth, 20, bottomFullscreenLabel(), new Runnable() { public void run() { PcSettingsBridge.setBottomFullscreen(!PcSettingsBridge.bottomFullscreen()); PcUiReflection.setButtonLabel(fullButton[0], bottomFullscreenLabel()); } });
            startY += rowGap;
            final Object[] aspectButton = new Object[1];
            aspectButton[0] = PcUiReflection.addButton(screen, leftX, startY, buttonWidth, 20, bottomAspectLabel(), new Runnable() { public void run() { PcSettingsBridge.setBottomAspect43(!PcSettingsBridge.bottomAspect43()); PcUiReflection.setButtonLabel(aspectButton[0], bottomAspectLabel()); } });
            PcUiReflection.addButton(screen, rightX, startY, buttonWidth, 20, "Done", new Runnable() { public void run() { PcUiReflection.close(screen); } });
            System.out.println("[DualScreenHUD] ModMenu controls added: Hide HUD / Legacy HUD / Health / Hunger / Armor / Air / Map / Coordinates / F11 / Bottom Fullscreen / Full-4:3 / Done");
        } catch (Throwable t) {
            Throwable root = t;
            while (root.getCause() != null) root = root.getCause();
            // Failures are logged with the root cause and not rethrown, so the screen still opens
            // with whatever buttons were added.
            System.out.println("[DualScreenHUD] ModMenu controls failed safely: " + root);
        }
        // Placed outside the try so map options are installed even when the main controls failed.
        PcMapOptionsInjector.install(screen);
    }

    private static void addToggle(final Object screen, final int x, final int y, final int width, final BoolGet get, final BoolSet set, final String label) throws Exception {
        final Object[] btn = new Object[1];
        // The label is rebuilt from get() after set(), so it shows the stored value even if the
        // setter changed or ignored it.
        btn[0] = PcUiReflection.addButton(screen, x, y, width, 20, toggleLabel(label, get.get()), new Runnable() { public void run() { boolean next = !get.get(); set.set(next); PcUiReflection.setButtonLabel(btn[0], toggleLabel(label, get.get())); } });
    }

    private static String toggleLabel(String label, boolean on) { return label + ": " + (on ? "ON" : "OFF"); }
    private static String bottomFullscreenLabel() { return "Bottom Screen: " + (PcSettingsBridge.bottomFullscreen() ? "Borderless Fullscreen" : "Windowed"); }
    private static String bottomAspectLabel() { return "Bottom Aspect: " + (PcSettingsBridge.bottomAspect43() ? "4:3" : "Full"); }
    private interface BoolGet { boolean get(); }
    private interface BoolSet { void set(boolean value); }
}
