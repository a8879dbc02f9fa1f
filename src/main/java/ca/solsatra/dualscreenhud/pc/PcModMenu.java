/*
 * Supplies the mod's configuration screen to Mod Menu, building a new PcOptionsScreen for the
 * parent screen it is given.
 */
package ca.solsatra.dualscreenhud.pc;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.lang.reflect.Proxy;

public final class PcModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // ConfigScreenFactory is implemented through an interface proxy that
        // opens PcOptionsScreen with the parent screen passed as first argument.
        Class<?> factoryType = ConfigScreenFactory.class;
        return (ConfigScreenFactory<?>) Proxy.newProxyInstance(
                factoryType.getClassLoader(),
                new Class<?>[]{factoryType},
                (proxy, method, args) -> {
                    // Object methods are answered by identity, so the proxy can be logged, hashed
                    // and compared without creating a screen.
                    if (method.getDeclaringClass() == Object.class) {
                        if ("toString".equals(method.getName())) return "PcConfigScreenFactory";
                        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                        if ("equals".equals(method.getName())) return args != null && args.length > 0 && proxy == args[0];
                    }
                    // Every other call builds a fresh screen. With no arguments, the parent is
                    // null.
                    Object parent = args != null && args.length > 0 ? args[0] : null;
                    return new PcOptionsScreen(parent);
                });
    }
}
