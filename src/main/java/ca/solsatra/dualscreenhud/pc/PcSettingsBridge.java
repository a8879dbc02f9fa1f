/*
 * Reads and changes the bottomFullscreen and bottomAspect43 flags on a mod object obtained through
 * PcRawInputBridge, using reflection throughout. Getters read a boolean field on that object and
 * fall back to false. Setters write the field, run the matching display step and then save through
 * PcBottomSettingsPage.persist. A missing mod makes every call a no-op or a fallback, and any
 * failure during a change is printed with its root cause instead of thrown.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class PcSettingsBridge {
    private PcSettingsBridge() {}

    static boolean bottomFullscreen() {
        return boolField("bottomFullscreen", false);
    }

    static boolean bottomAspect43() {
        return boolField("bottomAspect43", false);
    }

    /**
     * Asks the mod to synthesize key code 300 through its private synthesizeKey method; a missing
     * method or a failure inside it is only logged.
     */
    static void toggleMainFullscreen() {
        Object mod = nativeMod();
        if (mod == null) return;
        try {
            Method synthesizeKey = mod.getClass().getDeclaredMethod("synthesizeKey", int.class);
            synthesizeKey.setAccessible(true);
            synthesizeKey.invoke(mod, 300);
        } catch (Throwable throwable) {
            log("F11 failed", throwable);
        }
    }

    /**
     * The field is written before the display step, and persist runs last; if a later step throws,
     * the field keeps its new value and the error is only logged.
     */
    static void setBottomFullscreen(boolean enabled) {
        Object mod = nativeMod();
        if (mod == null) return;
        try {
            setBool(mod, "bottomFullscreen", enabled);
            if (enabled) invoke(mod, "applyBottomDisplayPolicy");
            else invokeSettingsPage("restoreWindowedBottom", mod);
            invokeSettingsPage("persist", mod);
        } catch (Throwable throwable) {
            log("bottom fullscreen change failed", throwable);
        }
    }

    static void setBottomAspect43(boolean enabled) {
        Object mod = nativeMod();
        if (mod == null) return;
        try {
            setBool(mod, "bottomAspect43", enabled);
            invokeSettingsPage("persist", mod);
        } catch (Throwable throwable) {
            log("bottom aspect change failed", throwable);
        }
    }

    /**
     * Looks only at fields declared on the mod's own class; a missing field or one that is not
     * boolean returns the fallback.
     */
    private static boolean boolField(String name, boolean fallback) {
        Object mod = nativeMod();
        if (mod == null) return fallback;
        try {
            Field field = mod.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(mod);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Any reflection failure, including a missing PcRawInputBridge field, yields null, which every
     * caller treats as no mod.
     */
    private static Object nativeMod() {
        try {
            Field field = Class.forName("ca.solsatra.dualscreenhud.pc.PcRawInputBridge")
                    .getDeclaredField("nativeMod");
            field.setAccessible(true);
            Object value = field.get(null);
            // That field is set on 64-bit Windows alone; elsewhere the "client" entrypoint is found.
            return value != null ? value : PcRawInputBridge.findDualScreenHudEntrypoint();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * setBool and invoke look only at members declared on the target's own class and let errors
     * reach the setters' catch blocks.
     */
    private static void setBool(Object target, String name, boolean value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(target, value);
    }

    private static void invoke(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }

    /**
     * Calls a static one-argument method of PcBottomSettingsPage with the mod as its argument.
     */
    private static void invokeSettingsPage(String name, Object target) throws Exception {
        Method method = Class.forName("ca.solsatra.dualscreenhud.pc.PcBottomSettingsPage")
                .getDeclaredMethod(name, Object.class);
        method.setAccessible(true);
        method.invoke(null, target);
    }

    /**
     * Follows getCause to the innermost throwable, which for reflective calls is the underlying
     * error rather than the InvocationTargetException wrapper.
     */
    private static void log(String message, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) cause = cause.getCause();
        System.out.println("[DualScreenHUD] " + message + ": " + cause);
    }
}
