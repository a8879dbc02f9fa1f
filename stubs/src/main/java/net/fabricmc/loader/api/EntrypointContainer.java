// Stand-in for Fabric Loader's entrypoint container: one created entrypoint and the mod that lists it.
package net.fabricmc.loader.api;

public interface EntrypointContainer<T> {
    T getEntrypoint();

    ModContainer getProvider();
}
