/*
 * Runs a background daemon loop that, every 100 ms, builds a small JSON object and writes it to
 * one or more files whenever it differs from the last value written. The JSON says whether
 * coordinates are shown and, if a player is found, gives its floored position. The client, the
 * player and the position are all reached by reflection, trying named and intermediary names in
 * turn, so nothing here links against game classes. Target paths come from system properties and
 * are deduplicated, and each write goes through a temporary file and a rename.
 */
package ca.solsatra.dualscreenhud.core;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;

/**
 * Publishes the local player position for the bottom-display coordinate HUD.
 * The client and player are looked up reflectively so that both named and
 * intermediary mappings are supported.
 */
public final class DualScreenCoordinateWriter implements ClientModInitializer {
    /**
     * Every target path ends in this file name, whether it sits in a configured directory or
     * beside a configured file.
     */
    private static final String FILE_NAME = "dualscreenhud_dual_screen_coordinates.json";
    private static final long UPDATE_MS = 100L;

    /**
     * Stops a second loop from starting on the same instance; nothing in this class sets it back
     * to false, so the loop ends only on interrupt.
     */
    private volatile boolean running;
    /**
     * Last JSON handed to the writes, touched only by the writer thread; starting empty forces the
     * first pass to write.
     */
    private String lastJson = "";
    /**
     * Both flags let their log line appear once per process rather than once per 100 ms pass.
     */
    private static volatile boolean loggedLegacyClient;
    private static volatile boolean loggedFirstValid;

    @Override
    public void onInitializeClient() {
        // The stored coordinate setting is primed before the writer thread starts its first pass.
        CoordinateStartupSync.prime();
        if (running) return;
        running = true;
        Thread thread = new Thread(this::writerLoop, "DualScreenHUD-DualScreen-Coordinates");
        // Daemon, so the loop does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
        System.out.println("[DualScreen] Coordinate bridge initialized; mapping-neutral 1.21.6+ client lookup active");
    }

    private void writerLoop() {
        while (running) {
            try {
                writeState();
            } catch (Throwable throwable) {
                System.out.println("[DualScreen] Coordinate writer error: " + throwable);
            }
            try {
                Thread.sleep(UPDATE_MS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void writeState() throws Exception {
        String json;
        // Three shapes are possible: disabled, enabled without a player, and enabled with x, y and
        // z.
        if (!DualScreenCoordinateConfig.shouldShowCoordinates()) {
            json = "{\"enabled\":false}";
        } else {
            // Throws when no client can be found, which skips the write for this pass.
            Object minecraft = getMinecraftClient();
            Object player = findPlayer(minecraft);
            if (player == null) {
                json = "{\"enabled\":true,\"valid\":false}";
            } else {
                // Example: a player at x = -0.5 is written as -1, because floorCoordinate rounds
                // toward negative infinity.
                int x = floorCoordinate(readCoordinate(player, 'x'));
                int y = floorCoordinate(readCoordinate(player, 'y'));
                int z = floorCoordinate(readCoordinate(player, 'z'));
                json = "{\"enabled\":true,\"valid\":true,\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}";
                if (!loggedFirstValid) {
                    loggedFirstValid = true;
                    System.out.println("[DualScreen] Coordinates live on bottom display: x=" + x + " y=" + y + " z=" + z);
                }
            }
        }
        // lastJson is updated before the writes and forgotten when one fails, so a failed write
        // is retried on the next pass.
        if (json.equals(lastJson)) return;
        lastJson = json;
        // Each path is tried even if an earlier one failed.
        for (Path path : resolveStatePaths()) {
            try {
                writeAtomically(path, json);
            } catch (Throwable throwable) {
                lastJson = null;
                System.out.println("[DualScreen] Coordinate write failed for " + path + ": " + throwable);
            }
        }
    }

    private static Object getMinecraftClient() throws Exception {
        // Keeps the most recent exception so the final error carries a cause; it stays null when
        // classes load but nothing returns a client.
        Throwable lastFailure = null;
        for (String className : new String[]{
                "net.minecraft.client.Minecraft",
                "net.minecraft.client.MinecraftClient",
                "net.minecraft.class_310"
        }) {
            try {
                // Loads without running static initialisers; invoking a static method below
                // initialises the class if needed.
                Class<?> clientClass = Class.forName(className, false,
                        DualScreenCoordinateWriter.class.getClassLoader());
                // First try the listed accessor names, accepted only when static and returning
                // non-null.
                for (String methodName : new String[]{"getInstance", "method_1551"}) {
                    Method method = findZeroArg(clientClass, methodName);
                    if (method != null && Modifier.isStatic(method.getModifiers())) {
                        method.setAccessible(true);
                        Object client = method.invoke(null);
                        if (client != null) {
                            if ("net.minecraft.class_310".equals(className) && !loggedLegacyClient) {
                                loggedLegacyClient = true;
                                System.out.println("[DualScreen] Coordinate bridge resolved intermediary MinecraftClient=net.minecraft.class_310");
                            }
                            return client;
                        }
                    }
                }
                // Fallback: any declared static no-argument method whose return type is this class
                // or a subtype, taking the first that returns non-null; getDeclaredMethods has no
                // fixed order, so which one runs first is not fixed.
                for (Method method : clientClass.getDeclaredMethods()) {
                    if (Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() == 0
                            && clientClass.isAssignableFrom(method.getReturnType())) {
                        try {
                            method.setAccessible(true);
                            Object client = method.invoke(null);
                            if (client != null) return client;
                        } catch (Throwable throwable) {
                            lastFailure = throwable;
                        }
                    }
                }
            } catch (Throwable throwable) {
                lastFailure = throwable;
            }
        }
        // Reached only when no candidate class yields a non-null client.
        throw new IllegalStateException("Minecraft client instance unavailable", lastFailure);
    }

    private static Object findPlayer(Object minecraft) {
        if (minecraft == null) return null;
        // The listed field names are tried first; readField walks superclasses and returns null
        // when the field is absent or empty.
        for (String name : new String[]{"player", "field_1724"}) {
            Object player = readField(minecraft, name);
            if (player != null) return player;
        }
        // Fallback scan over every declared field up the hierarchy, keeping only fields whose type
        // name matches a local-player pattern, and returning the first non-null value.
        for (Class<?> type = minecraft.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    String fieldType = field.getType().getName();
                    String simpleType = field.getType().getSimpleName();
                    if (!simpleType.contains("LocalPlayer")
                            && !simpleType.contains("ClientPlayer")
                            && !"net.minecraft.class_746".equals(fieldType)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object player = field.get(minecraft);
                    if (player != null) return player;
                } catch (Throwable ignored) {
                }
            }
        }
        // A null here makes writeState report valid false rather than fail.
        return null;
    }

    private static double readCoordinate(Object player, char axis) {
        // Any axis other than x or y is treated as z.
        String[] accessors = axis == 'x'
                ? new String[]{"getX", "method_23317"}
                : axis == 'y'
                ? new String[]{"getY", "method_23318"}
                : new String[]{"getZ", "method_23321"};
        // Step one: a getter on the player that returns a Number.
        for (String accessorName : accessors) {
            try {
                Method accessor = findZeroArg(player.getClass(), accessorName);
                if (accessor == null) continue;
                accessor.setAccessible(true);
                Object value = accessor.invoke(player);
                if (value instanceof Number) return ((Number) value).doubleValue();
            } catch (Throwable ignored) {
            }
        }
        // Step two: fetch a position object, then read the axis as a field named by the axis
        // letter, then as the listed alternate field, then as a zero-argument method named by the
        // letter.
        for (String positionAccessorName : new String[]{"position", "getPos", "method_19538"}) {
            try {
                Method positionMethod = findZeroArg(player.getClass(), positionAccessorName);
                if (positionMethod == null) continue;
                positionMethod.setAccessible(true);
                Object position = positionMethod.invoke(player);
                if (position == null) continue;
                Object value = readField(position, String.valueOf(axis));
                if (!(value instanceof Number)) {
                    value = readField(position, axis == 'x' ? "field_1352" : axis == 'y' ? "field_1351" : "field_1350");
                }
                if (value instanceof Number) return ((Number) value).doubleValue();
                Method positionAccessor = findZeroArg(position.getClass(), String.valueOf(axis));
                if (positionAccessor == null) continue;
                positionAccessor.setAccessible(true);
                Object result = positionAccessor.invoke(position);
                if (result instanceof Number) return ((Number) result).doubleValue();
            } catch (Throwable ignored) {
            }
        }
        // When no route yields a number the axis reads as 0, so the JSON still says valid true.
        return 0.0D;
    }

    /**
     * Clamps before the cast so huge values saturate and NaN or infinity become 0. Examples: 3.9
     * gives 3, -0.5 gives -1, 1e12 gives Integer.MAX_VALUE.
     */
    private static int floorCoordinate(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 0;
        if (value <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.floor(value);
    }

    /**
     * Looks for a field by exact name on the object's class or any superclass. Any failure at a
     * level, absence or access denial alike, moves on up; a field that is found but holds null
     * returns null at once.
     */
    private static Object readField(Object object, String name) {
        if (object == null) return null;
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * getDeclaredMethod sees only methods declared on one class, so the walk up the superclass
     * chain is what finds inherited ones; interfaces are not searched.
     */
    private static Method findZeroArg(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name);
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The order here sets the write order: a sibling of the state property, the
     * pojav.path.minecraft directory, the working directory, then a sibling of the control
     * property. Blank properties add nothing, and duplicates after normalising to an absolute path
     * are dropped, so one file is never written twice per pass.
     */
    private static List<Path> resolveStatePaths() {
        List<Path> paths = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        addSibling(paths, seen, System.getProperty("dualscreenhud.dualscreen.state", ""));
        addPath(paths, seen, join(System.getProperty("pojav.path.minecraft", ""), FILE_NAME));
        addPath(paths, seen, join(System.getProperty("user.dir", ""), FILE_NAME));
        addSibling(paths, seen, System.getProperty("dualscreenhud.dualscreen.control", ""));
        // Only if every source was blank, fall back to the bare file name, which resolves against
        // the working directory.
        if (paths.isEmpty()) addPath(paths, seen, FILE_NAME);
        return paths;
    }

    /**
     * Places the file beside the given path: a property of /a/b/state.json yields
     * /a/b/dualscreenhud_dual_screen_coordinates.json. Malformed paths and paths without a parent
     * are ignored.
     */
    private static void addSibling(List<Path> paths, Set<String> seen, String source) {
        if (source == null || source.trim().isEmpty()) return;
        try {
            Path parent = Paths.get(source.trim()).toAbsolutePath().normalize().getParent();
            if (parent != null) addPath(paths, seen, parent.resolve(FILE_NAME).toString());
        } catch (Throwable ignored) {
        }
    }

    private static void addPath(List<Path> paths, Set<String> seen, String source) {
        if (source == null || source.trim().isEmpty()) return;
        try {
            Path path = Paths.get(source.trim()).toAbsolutePath().normalize();
            // seen holds normalised absolute strings, so ./x and x count as one path.
            if (seen.add(path.toString())) paths.add(path);
        } catch (Throwable ignored) {
        }
    }

    private static String join(String parent, String child) {
        // Returning an empty string makes addPath ignore this source.
        if (parent == null || parent.trim().isEmpty()) return "";
        return Paths.get(parent.trim(), child).toString();
    }

    private static void writeAtomically(Path path, String json) throws IOException {
        Path parent = path.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temporary file sits in the target's own directory so the rename stays within one
        // file system.
        Path temporary = (parent != null ? parent : Paths.get(".").toAbsolutePath().normalize())
                .resolve(path.getFileName().toString() + ".tmp");
        Files.write(temporary, json.getBytes(StandardCharsets.UTF_8));
        try {
            // When the atomic move works, readers see either the old or the new file whole;
            // otherwise a plain replacing move is used.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
