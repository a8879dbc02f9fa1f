// Stand-in for Fabric Loader's entrypoint container. Public, as the mod calls getEntrypoint() by reflection.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.EntrypointContainer;
import net.fabricmc.loader.api.ModContainer;

public final class EntrypointContainerImpl<T> implements EntrypointContainer<T> {
    private final ModContainer provider;
    private final T entrypoint;

    EntrypointContainerImpl(ModContainer provider, T entrypoint) {
        this.provider = provider;
        this.entrypoint = entrypoint;
    }

    @Override
    public T getEntrypoint() {
        return entrypoint;
    }

    @Override
    public ModContainer getProvider() {
        return provider;
    }
}
