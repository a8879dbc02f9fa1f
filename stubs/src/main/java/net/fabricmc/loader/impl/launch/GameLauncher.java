// Stand-in for Fabric Loader's launcher: reads the mod, sets up Mixin and the game class loader, starts the game.
package net.fabricmc.loader.impl.launch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Usage: GameLauncher --mod &lt;mod jar&gt; [game arguments]. The working directory is the game
 * directory. Every argument but --mod and its value goes to net.minecraft.client.main.Main.
 */
public final class GameLauncher {
    private GameLauncher() {
    }

    public static void main(String[] args) throws Throwable {
        Path modJar = null;
        List<String> gameArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--mod".equals(args[i]) && i + 1 < args.length) modJar = Paths.get(args[++i]);
            else gameArgs.add(args[i]);
        }
        if (modJar == null) throw new IllegalArgumentException("Usage: GameLauncher --mod <mod jar> [game arguments]");

        LaunchedMod mod = LaunchedMod.read(modJar);
        LaunchedMod.setCurrent(mod);
        TransformingClassLoader loader = new TransformingClassLoader(modJar, GameLauncher.class.getClassLoader());
        setUpMixin(loader, mod);
        Thread.currentThread().setContextClassLoader(loader);

        Method main = Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) gameArgs.toArray(new String[0]));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Mixin's own phases are moved on by hand: no platform agent does it here. */
    private static void setUpMixin(TransformingClassLoader loader, LaunchedMod mod) throws ReflectiveOperationException {
        LauncherMixinService.setGameLoader(loader);
        MixinBootstrap.init();
        // Mixin applies the "client" lists of the configs only on the client side, which nothing here detects.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mod.mixinConfigs()) Mixins.addConfiguration(config);
        // Names the mod in Mixin's messages.
        for (Config config : Mixins.getConfigs()) config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.id());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
    }
}
