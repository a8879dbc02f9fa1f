// Stand-in for Fabric Loader's public loader API: the loaded mods and their entrypoints.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The entrypoints listed under key in the mods' fabric.mod.json, in listed order, created once. */
    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);
}
