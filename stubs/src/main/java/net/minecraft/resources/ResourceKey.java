// Stand-in for Minecraft's resource key: a registry name and an id in it, e.g. a dimension.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final String registry;
    private final String location;

    private ResourceKey(String registry, String location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(String registry, String location) {
        return new ResourceKey<>(registry, location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
