// Stand-in for Fabric Loader's loader: the game, the loader and the launched mod, and the mod's entrypoints.
package net.fabricmc.loader.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.EntrypointContainer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.launch.LaunchedMod;

public final class FabricLoaderImpl implements FabricLoader {
    /** The version of the game stand-in, as the "minecraft" mod. */
    public static final String GAME_VERSION = "26.2";
    public static final String LOADER_VERSION = "0.17.0";
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainerImpl> mods = new LinkedHashMap<>();
    private final Map<String, List<EntrypointContainer<Object>>> entrypoints = new HashMap<>();
    private boolean clientStarted;

    private FabricLoaderImpl() {
        mods.put("minecraft", new ModContainerImpl("minecraft", GAME_VERSION));
        mods.put("fabricloader", new ModContainerImpl("fabricloader", LOADER_VERSION));
        LaunchedMod mod = LaunchedMod.current();
        if (mod != null) mods.put(mod.id(), new ModContainerImpl(mod.id(), mod.version()));
    }

    /**
     * Called once by the game, from the Minecraft constructor: creates the "client" entrypoints in
     * listed order, then calls onInitializeClient on each. Also creates the "modmenu" ones, kept for
     * Mod Menu. A failure is printed and rethrown: the game does not start without its mods.
     */
    public void invokeClientEntrypoints() {
        synchronized (this) {
            if (clientStarted) throw new IllegalStateException("client entrypoints were already invoked");
            clientStarted = true;
        }
        try {
            for (EntrypointContainer<ClientModInitializer> container
                    : getEntrypointContainers("client", ClientModInitializer.class)) {
                container.getEntrypoint().onInitializeClient();
            }
            getEntrypointContainers("modmenu", Object.class);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<Object>> containers = entrypoints.get(key);
        if (containers == null) {
            containers = Collections.unmodifiableList(create(key));
            entrypoints.put(key, containers);
        }
        for (EntrypointContainer<Object> container : containers) {
            if (!type.isInstance(container.getEntrypoint())) {
                throw new IllegalStateException("Entrypoint " + container.getEntrypoint().getClass().getName()
                        + " (\"" + key + "\") is not a " + type.getName());
            }
        }
        return (List<EntrypointContainer<T>>) (List<?>) containers;
    }

    private List<EntrypointContainer<Object>> create(String key) {
        List<EntrypointContainer<Object>> created = new ArrayList<>();
        LaunchedMod mod = LaunchedMod.current();
        if (mod == null) return created;
        ModContainer provider = mods.get(mod.id());
        // Entrypoints come only from the launched mod, while the real Fabric Loader gathers those
        // of every loaded mod.
        for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
            try {
                Class<?> type = Class.forName(className, true, FabricLoaderImpl.class.getClassLoader());
                created.add(new EntrypointContainerImpl<>(provider, type.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new RuntimeException("Could not create the \"" + key + "\" entrypoint " + className
                        + " of mod " + mod.id(), e);
            }
        }
        return created;
    }

    @Override
    public boolean isModLoaded(String id) {
        // Only the game, the loader and the launched mod count as loaded here, unlike the real
        // loader, which knows every mod it found.
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
