// Stand-in for Mod Menu: opens a mod's config screen through its "modmenu" entrypoint.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.EntrypointContainer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
    private ModMenu() {
    }

    /** False when the mod has no "modmenu" entrypoint or its factory gives no screen. */
    public static boolean openConfigScreen(String modId) {
        for (EntrypointContainer<ModMenuApi> container
                : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
            if (!container.getProvider().getMetadata().getId().equals(modId)) continue;
            ConfigScreenFactory<?> factory = container.getEntrypoint().getModConfigScreenFactory();
            Minecraft client = Minecraft.getInstance();
            Screen screen = factory == null ? null : factory.create(client.screen);
            if (screen == null) return false;
            client.setScreen(screen);
            return true;
        }
        return false;
    }
}
