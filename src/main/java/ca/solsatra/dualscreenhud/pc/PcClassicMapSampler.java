/*
 * Updates one pixel of a 128x128 map colour array kept in a state object, reading the state's
 * fields by reflection: its origin, pixel array, dirty flag and the reflective handles it stores
 * for height lookup, block lookup, map colour, colour calculation, heightmap type and position
 * construction. sample calls ensure first, which caches those fields for the state's class and
 * resolves brightness constants. It then finds the top non-air block of the column, picks a
 * brightness from water depth or from the slope toward the north, computes the colour and writes
 * it opaque, flagging the state dirty only on a change. Every failure is swallowed.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

final class PcClassicMapSampler {
    /**
     * These fields describe the last state class seen; ensure replaces them all when a state of
     * another class arrives.
     */
    private static Class<?> mapClass;
    private static Field originX, originZ, argb, dirty, getHeightF, getBlockStateF, getMapColorF,
            calcColorF, worldSurfaceF, blockPosCtorF;
    /**
     * Constants of the enum taken by calcColor; they stay null when calcColor does not take
     * exactly one enum parameter.
     */
    private static Object brightLow, brightNormal, brightHigh;

    private PcClassicMapSampler() {}

    static void sample(Object state, Object level, int blockX, int blockZ) {
        if (state == null || level == null) return;
        try {
            ensure(state);
            int x = originX.getInt(state), z = originZ.getInt(state);
            // Offsets into the 128-square window; with origin 0, blockX 130 gives u 130, so the
            // column is outside and nothing is drawn.
            int u = blockX - x, v = blockZ - z;
            if (u < 0 || u >= 128 || v < 0 || v >= 128) return;

            Method getHeight = (Method) getHeightF.get(state);
            Method getBlockState = (Method) getBlockStateF.get(state);
            Method getMapColor = (Method) getMapColorF.get(state);
            Method calcColor = (Method) calcColorF.get(state);
            Object worldSurface = worldSurfaceF.get(state);
            Constructor<?> posCtor = (Constructor<?>) blockPosCtorF.get(state);
            if (getHeight == null || getBlockState == null || getMapColor == null
                    || calcColor == null || worldSurface == null || posCtor == null) return;

            // The height lookup's result minus one is taken as the y of the column's top block.
            int top = ((Number) getHeight.invoke(level, worldSurface, blockX, blockZ)).intValue() - 1;
            Object pos = posCtor.newInstance(blockX, top, blockZ);
            Object blockState = getBlockState.invoke(level, pos);
            if (blockState == null) return;

            String blockName = blockName(blockState);
            // Steps down past air, cave air and void air, stopping at y -64. Blocks whose id only
            // contains "air", such as stairs, are solid.
            while ((blockName.endsWith(":air}") || blockName.endsWith("_air}")) && top > -64) {
                top--;
                pos = posCtor.newInstance(blockX, top, blockZ);
                blockState = getBlockState.invoke(level, pos);
                if (blockState == null) return;
                blockName = blockName(blockState);
            }

            Object mapColor = getMapColor.invoke(blockState, level, pos);
            if (mapColor == null) return;

            Object variant;
            if (blockName.contains("water")) {
                // Counts the top block plus up to 11 contiguous water blocks below it, so depth
                // ranges from 1 to 12.
                int depth = 1;
                for (int i = 1; i < 12; i++) {
                    Object sub = posCtor.newInstance(blockX, top - i, blockZ);
                    Object subState = getBlockState.invoke(level, sub);
                    if (subState == null || !blockName(subState).contains("water")) break;
                    depth++;
                }
                // Example: depth 3 on an even x+z gives 0.36, under 0.55, so HIGH; depth 4 on an
                // odd x+z gives 0.66, so NORMAL; depth 9 gives at least 1.08, over 1.05, so LOW.
                double water = 0.12 * depth + ((blockX + blockZ) & 1) * 0.18;
                variant = water < 0.55 ? brightHigh : water > 1.05 ? brightLow : brightNormal;
            } else {
                int north = ((Number) getHeight.invoke(level, worldSurface, blockX, blockZ - 1)).intValue() - 1;
                // Example: on flat ground slope is 0.18 or -0.18, so NORMAL; one block above the
                // northern neighbour on an odd x+z gives 0.73, so HIGH; one block below on an even
                // x+z gives -0.73, so LOW.
                double slope = (top - north) * 0.55 + (((blockX + blockZ) & 1) == 0 ? -0.18 : 0.18);
                variant = slope > 0.6 ? brightHigh : slope < -0.6 ? brightLow : brightNormal;
            }
            if (variant == null) variant = brightNormal;

            int rgb = ((Number) calcColor.invoke(mapColor, variant)).intValue() & 0x00ffffff;
            // A zero colour leaves the existing pixel untouched.
            if (rgb == 0) return;
            int promoted = 0xff000000 | rgb;
            // The array is row-major: v selects the row of 128 pixels, u the column.
            int idx = v * 128 + u;
            int[] pixels = (int[]) argb.get(state);
            // Writing only on a change keeps the dirty flag set only when the array really
            // differs.
            if (pixels[idx] != promoted) {
                pixels[idx] = promoted;
                dirty.setBoolean(state, true);
            }
        } catch (Throwable ignored) {
            // Sampling failures are ignored.
        }
    }

    /**
     * Synchronized so two callers cannot interleave the reassignment of the cached fields; the
     * early return keeps the cache when the class matches and the pixel field is resolved.
     */
    private static synchronized void ensure(Object state) throws Exception {
        Class<?> type = state.getClass();
        if (mapClass == type && argb != null) return;
        mapClass = type;
        originX = field(type, "originX");
        originZ = field(type, "originZ");
        argb = field(type, "argb");
        dirty = field(type, "dirty");
        getHeightF = field(type, "getHeight");
        getBlockStateF = field(type, "getBlockState");
        getMapColorF = field(type, "getMapColor");
        calcColorF = field(type, "calcColor");
        worldSurfaceF = field(type, "worldSurface");
        blockPosCtorF = field(type, "blockPosCtor");

        Method calc = (Method) calcColorF.get(state);
        if (calc != null && calc.getParameterTypes().length == 1 && calc.getParameterTypes()[0].isEnum()) {
            Class<?> brightness = calc.getParameterTypes()[0];
            try { brightLow = Enum.valueOf((Class) brightness, "LOW"); } catch (Throwable ignored) {}
            try { brightNormal = Enum.valueOf((Class) brightness, "NORMAL"); } catch (Throwable ignored) {}
            try { brightHigh = Enum.valueOf((Class) brightness, "HIGH"); } catch (Throwable ignored) {}
            Object[] values = brightness.getEnumConstants();
            // If NORMAL is absent, the second constant is used, or the only one when the enum has
            // a single constant.
            if (brightNormal == null && values.length > 0) brightNormal = values[Math.min(1, values.length - 1)];
            if (brightLow == null) brightLow = brightNormal;
            if (brightHigh == null) brightHigh = brightNormal;
        }
    }

    /**
     * The state's text up to its property list, in lower case: "Block{minecraft:oak_stairs}" for
     * "Block{minecraft:oak_stairs}[waterlogged=false]", so a property such as waterlogged never
     * counts as water.
     */
    private static String blockName(Object state) {
        String text = String.valueOf(state).toLowerCase(Locale.ROOT);
        int properties = text.indexOf('[');
        return properties < 0 ? text : text.substring(0, properties);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
