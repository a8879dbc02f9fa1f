// Stand-in for Fabric Loader's loaded mod: an id and a version. Public classes, as the mod reads them by reflection.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainerImpl implements ModContainer {
    private final Metadata metadata;

    public ModContainerImpl(String id, String version) {
        // The version string is kept as given and never parsed, whereas Fabric Loader turns it
        // into a semantic version where the string allows.
        this.metadata = new Metadata(id, new StringVersion(version));
    }

    @Override
    public ModMetadata getMetadata() {
        return metadata;
    }

    public static final class Metadata implements ModMetadata {
        private final String id;
        private final Version version;

        Metadata(String id, Version version) {
            this.id = id;
            this.version = version;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return version;
        }
    }

    public static final class StringVersion implements Version {
        private final String version;

        StringVersion(String version) {
            this.version = version;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }

        @Override
        public String toString() {
            return version;
        }
    }
}
