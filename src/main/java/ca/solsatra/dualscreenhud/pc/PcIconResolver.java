/*
 * Produces PNG bytes for an item stack's icon, preferring images built from the stack's registry
 * id over a screen capture. capture tries a model-based composite icon when the mod's predicate
 * asks for one, then a flat item texture, and only then hands the stack to the native bridge
 * capture. Mod methods are found by name through reflection and cached in volatile fields after
 * first use.
 */
package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.FabricStackIconCapture;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PcIconResolver {
    /**
     * Each flag makes its path's activation message print once per run.
     */
    private static final AtomicBoolean FIRST_MODEL = new AtomicBoolean();
    private static final AtomicBoolean FIRST_FLAT = new AtomicBoolean();
    private static final AtomicBoolean FIRST_FALLBACK = new AtomicBoolean();
    private static volatile Method shouldModel;
    private static volatile Method renderComposite;
    private static volatile Method findFlat;

    private PcIconResolver() {}

    /**
     * A failure reading the id leaves it empty, and an empty id or one flagged for native capture
     * goes straight to the fallback. A composite that is not valid PNG falls through to the flat
     * texture, but an exception anywhere in the try, even from the model check, skips to the
     * fallback.
     */
    public static byte[] capture(Object guiGraphics, Object stack) throws Exception {
        String id = "";
        try {
            id = PcNaturalHotbarCapture.registryId(stack);
        } catch (Throwable ignored) {}
        if (id == null) id = "";

        // Items that require native capture skip the model/resource icon paths
        // and go straight to the bridge capture below.
        boolean unsafeSpecialItem = false;
        try {
            unsafeSpecialItem = FabricStackIconCapture.requiresNativeCapture(id);
        } catch (Throwable ignored) {}
        if (!unsafeSpecialItem && !id.isEmpty()) {
            try {
                Class<?> mod = Class.forName(
                    "ca.solsatra.dualscreenhud.core.DualScreenMod",
                    false,
                    PcIconResolver.class.getClassLoader());
                boolean modelAware = (Boolean) shouldModel(mod, id);
                if (modelAware) {
                    byte[] composite = (byte[]) method(
                        mod,
                        "renderCompositeItemIcon",
                        String.class).invoke(null, id);
                    if (isPng(composite)) {
                        if (FIRST_MODEL.compareAndSet(false, true)) {
                            System.out.println(
                                "[DualScreenHUD] PC-native CPU model icon ACTIVE: "
                                    + id + " (screen/FBO capture bypassed)");
                        }
                        return composite;
                    }
                }
                byte[] flat = (byte[]) method(
                    mod,
                    "findItemTexturePng",
                    String.class).invoke(null, id);
                if (isPng(flat)) {
                    if (FIRST_FLAT.compareAndSet(false, true)) {
                        System.out.println(
                            "[DualScreenHUD] PC-native resource icon ACTIVE: "
                                + id + " (screen/FBO capture bypassed)");
                    }
                    return flat;
                }
            } catch (Throwable ignored) {
            }
        }

        if (FIRST_FALLBACK.compareAndSet(false, true)) {
            System.out.println(
                "[DualScreenHUD] native item fallback armed for special/unresolved icons");
        }
        return FabricStackIconCapture.captureForBridge(guiGraphics, stack);
    }

    /**
     * Resolves the predicate once and reuses it; only Boolean.TRUE counts as true, so null or any
     * other result means false.
     */
    private static boolean shouldModel(Class<?> mod, String id) throws Exception {
        Method m = shouldModel;
        if (m == null) {
            m = method(mod, "shouldUseModelAwareIcon", String.class);
            shouldModel = m;
        }
        Object v = m.invoke(null, id);
        return Boolean.TRUE.equals(v);
    }

    /**
     * Caches only the two icon methods; any other name is looked up again on each call.
     * getDeclaredMethod means the method must be declared on the mod class itself.
     */
    private static Method method(Class<?> mod, String name, Class<?>... p)
            throws Exception {
        Method cached = "renderCompositeItemIcon".equals(name)
            ? renderComposite
            : "findItemTexturePng".equals(name) ? findFlat : null;
        if (cached != null) return cached;
        Method resolved = mod.getDeclaredMethod(name, p);
        resolved.setAccessible(true);
        if ("renderCompositeItemIcon".equals(name)) renderComposite = resolved;
        else if ("findItemTexturePng".equals(name)) findFlat = resolved;
        return resolved;
    }

    /**
     * Checks the eight-byte PNG file signature and requires more than 16 bytes, so null, a bare
     * signature or a short array is rejected.
     */
    private static boolean isPng(byte[] value) {
        return value != null
            && value.length > 16
            && (value[0] & 0xFF) == 0x89
            && value[1] == 'P'
            && value[2] == 'N'
            && value[3] == 'G'
            && value[4] == '\r'
            && value[5] == '\n'
            && value[6] == 0x1A
            && value[7] == '\n';
    }
}
