// Stand-in for Fabric Loader's game class loader: loads the game, the stand-ins and the mod, passing each class through Mixin.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Parent-first for the JDK and the libraries the host shares (Mixin, ASM, LWJGL, JNA, Gson) and
 * for this launch package; child-first for everything else. A child-first class is read from the
 * mod jar, else from the parent's class path (file or jar, never the JDK's own modules), handed
 * to Mixin, and defined here. Resources: the mod jar first, then the parent.
 */
final class TransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.asm.", "org.lwjgl.",
        "com.sun.jna.", "com.google.gson.", "org.apache.", "net.fabricmc.loader.impl.launch.",
    };

    static {
        registerAsParallelCapable();
    }

    private final URLClassLoader modJar;

    TransformingClassLoader(Path modJar, ClassLoader parent) throws MalformedURLException {
        super("game", parent);
        // No parent: only ever asked for its own entries, through findResource.
        this.modJar = new URLClassLoader(new URL[] {modJar.toUri().toURL()}, null);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && !isParentFirst(name)) loaded = defineFromClassPath(name);
            if (loaded == null) loaded = getParent().loadClass(name);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static boolean isParentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    private Class<?> defineFromClassPath(String name) throws ClassNotFoundException {
        URL url = classUrl(name);
        if (url == null || !("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol()))) return null;
        byte[] bytes;
        try {
            bytes = read(url);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        // Null until Mixin has offered its transformer, during MixinBootstrap.init().
        IMixinTransformer mixin = LauncherMixinService.transformer();
        if (mixin != null) bytes = mixin.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The untransformed bytes of a class (name with dots or slashes), for Mixin; null when none. */
    byte[] getClassBytes(String name) throws IOException {
        URL url = classUrl(name);
        return url == null ? null : read(url);
    }

    /** Where a class file (name with dots or slashes) lies: the mod jar, else the parent's class path. */
    private URL classUrl(String name) {
        return getResource(name.replace('.', '/') + ".class");
    }

    private static byte[] read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = modJar.findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>(Collections.list(modJar.findResources(name)));
        urls.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(urls);
    }
}
