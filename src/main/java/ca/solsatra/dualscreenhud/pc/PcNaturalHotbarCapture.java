/*
 * Keeps one captured icon image for each of the nine hotbar stacks by having the game draw each
 * new stack once at a hidden position and reading the drawn pixels back. feed reflects into the
 * client to read the nine inventory stacks, records a key per slot in KEYS, and calls a
 * renderItem-like method for the first slot whose key has no image. onVanillaItemBlit recognizes
 * that draw by its position or marker, reads the slot back as PNG, stores the decoded image in
 * ICONS under the slot's key, bumps REVISION and cancels the draw. Readers poll revision and then
 * call iconForSlot or keyForSlot. Reflective lookups are cached in volatile fields, and failures
 * are logged once.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * PC 的 Natural Hotbar 图标来源：
 * <ol>
 *   <li>从 vanilla Inventory 读取九格真实 ItemStack；</li>
 *   <li>用 stable key 检测哪些格子还没有缓存图标；</li>
 *   <li>取得真实 GuiGraphics 后调用 renderItem；合成的物品绘制在主窗口提交前被取消，并从 item atlas 读回图标。</li>
 * </ol>
 * 不依赖已经进屏幕的像素。
 */
public final class PcNaturalHotbarCapture {
    /**
     * Slot i is drawn at x = 317 + 19 * i, y = 3, and syntheticSlot inverts exactly this mapping,
     * so these three constants must change together; for example slot 4 lands at x = 393.
     */
    private static final int SYNTHETIC_X_BASE = 317;
    private static final int SYNTHETIC_Y = 3;
    private static final int SYNTHETIC_X_STEP = 19;

    /**
     * Per-slot key written only by feed; null means the slot is empty. onVanillaItemBlit and
     * iconForSlot read it to find the image for a slot.
     */
    private static final String[] KEYS = new String[9];
    /**
     * Images are keyed by stack key, not by slot, so identical stacks in two slots share one
     * capture and moving a stack needs no new draw; the shown code only ever adds entries.
     */
    private static final Map<String, BufferedImage> ICONS = new ConcurrentHashMap<>();
    /**
     * Incremented once per stored image, so a consumer that remembers the last value it saw can
     * tell when any icon changed.
     */
    private static final AtomicLong REVISION = new AtomicLong();

    /**
     * Valid only while the graphics object has the class held in cachedGraphicsClass;
     * findRenderItem re-scans when the class differs.
     */
    private static volatile Method cachedRenderItem;
    private static volatile Class<?> cachedGraphicsClass;
    private static volatile Method platformNewDrawContext;
    private static volatile Method exactReadback;
    /**
     * One-shot flags: each log message below is printed at most once per run.
     */
    private static volatile boolean loggedGraphics;
    private static volatile boolean loggedTap;
    private static volatile boolean loggedFailure;
    private static volatile boolean loggedFeed;
    /**
     * Set only after a pass that found nothing to draw or submitted a draw, so a pass that bails
     * out early is retried on the next callback.
     */
    private static volatile long lastFeedNanos;

    private PcNaturalHotbarCapture() {}

    public static long revision() { return REVISION.get(); }

    /**
     * Null for an out-of-range slot, for an empty slot, or for a stack whose icon has not been
     * captured yet.
     */
    public static BufferedImage iconForSlot(int slot) {
        if (slot < 0 || slot >= 9) return null;
        String key = KEYS[slot];
        return key == null ? null : ICONS.get(key);
    }

    public static String keyForSlot(int slot) {
        return slot >= 0 && slot < 9 ? KEYS[slot] : null;
    }

    /** 由 HUD 回调调用；每次最多向 atlas 提交一个尚无缓存图标的物品。 */
    public static void feed(Object[] args) {
        // Boolean.getBoolean is true only when the system property is set to "true" (ignoring
        // case), so the feed is off by default.
        if (!Boolean.getBoolean("dualscreenhud.dualscreen.naturalTap")) return;
        if (!PcSafeAtlasReadback.readyToFeed()) return;
        long now = System.nanoTime();
        // Throttle: passes closer than 16,000,000 ns (16 ms) to the last completed pass return at
        // once.
        if (now - lastFeedNanos < 16_000_000L) return;
        try {
            ClassLoader cl = PcNaturalHotbarCapture.class.getClassLoader();
            Object client = minecraftClient(cl);
            Object player = findPlayer(client);
            Object inventory = findInventory(player);
            if (inventory == null) return;

            Object[] stacks = new Object[9];
            int firstDirty = -1;
            // All nine keys are refreshed every pass, but only the lowest-index slot without an
            // image is drawn; if slots 2 and 5 are both new, slot 2 is drawn now and slot 5 on a
            // later pass once slot 2's image is stored.
            for (int i = 0; i < 9; i++) {
                Object stack = inventoryItem(inventory, i);
                if (stack == null || isEmptyStack(stack)) { KEYS[i] = null; continue; }
                stacks[i] = stack;
                String key = stackKey(stack);
                KEYS[i] = key;
                if (firstDirty < 0 && key != null && !ICONS.containsKey(key)) firstDirty = i;
            }
            if (firstDirty < 0) { lastFeedNanos = now; return; }

            // Prefer the graphics object handed to the callback, matched by class name; only when
            // none is found is one built through the helper.
            Object graphics = findGraphics(args);
            String source = "Fabric HUD callback";
            if (graphics == null) {
                graphics = newVanillaGuiGraphics(client);
                source = "PC 26.2 GuiGraphics factory";
            }
            if (graphics == null) return;
            Method renderItem = findRenderItem(graphics.getClass(), stacks[firstDirty]);
            if (renderItem == null) {
                logFailure("renderItem resolver", new NoSuchMethodException(graphics.getClass().getName() + ".renderItem(ItemStack,..)"));
                return;
            }
            if (!loggedGraphics) {
                loggedGraphics = true;
                System.out.println("[Dual-screen HUD (PC)] vanilla GuiGraphics producer resolved via " + source + "; bottom icons no longer depend on visible HUD pixels");
            }
            // For example firstDirty = 3 gives x = 317 + 3 * 19 = 374 and y = 3, which
            // syntheticSlot maps back to slot 3 when the blit arrives.
            Object[] renderArgs = renderItemArguments(renderItem.getParameterTypes(), stacks[firstDirty], SYNTHETIC_X_BASE + firstDirty * SYNTHETIC_X_STEP, SYNTHETIC_Y);
            if (renderArgs == null) {
                logFailure("renderItem arguments", new IllegalStateException("unsupported renderItem signature: " + renderItem));
                return;
            }
            renderItem.setAccessible(true);
            renderItem.invoke(graphics, renderArgs);
            lastFeedNanos = now;
            if (!loggedFeed) {
                loggedFeed = true;
                System.out.println("[Dual-screen HUD (PC)] PC-style natural hotbar feed ACTIVE; submitting one real ItemStack at a time to Minecraft GuiItemAtlas");
            }
        } catch (Throwable t) {
            // Every throwable is caught so the HUD callback never sees an exception; only the
            // first failure is printed.
            logFailure("natural feeder", t);
        }
    }

    /** 截获合成槽位的 item blit；返回 true 表示取消这次绘制。 */
    public static boolean onVanillaItemBlit(Object atlas, Object item, Object guiPose) {
        // Without all three arguments the blit cannot be identified or read back, so it is left to
        // vanilla.
        if (atlas == null || item == null || guiPose == null) return false;
        try {
            // Slot comes from the marker field if present, otherwise from the draw position.
            int slot = syntheticSlot(item);
            // 不是合成槽位的 blit，交还给 vanilla。
            if (slot < 0 || slot >= 9) return false;
            // 槽位没有 key 时也取消，避免主窗口看到合成图标。
            String key = KEYS[slot];
            if (key == null || key.isEmpty()) return true;
            // The readback helper returns PNG bytes; anything without a PNG signature stores
            // nothing, and the key stays missing from ICONS, so feed submits that slot again on a
            // later pass.
            byte[] png = readExactSlot(atlas, item, guiPose);
            if (isPng(png)) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
                if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {
                    // The image is normalized before it is stored; REVISION is bumped after the
                    // put, so a reader that sees the new revision finds the image.
                    ICONS.put(key, PcIconNormalizer.normalize(img));
                    REVISION.incrementAndGet();
                    if (!loggedTap) {
                        loggedTap = true;
                        System.out.println("[Dual-screen HUD (PC)] REAL Minecraft GuiItemAtlas icon captured safely; synthetic item draw cancelled before main-window presentation");
                    }
                }
            }
            return true; // 合成绘制不进入主窗口。
        } catch (Throwable t) {
            logFailure("GuiItemAtlas tap", t);
            // After a failure the draw is still cancelled when it is a synthetic slot, so it stays
            // out of the main window; if even that check throws, the draw proceeds.
            try { return syntheticSlot(item) >= 0; } catch (Throwable ignored) { return false; }
        }
    }

    /**
     * Looks up PcSafeAtlasReadback.readExactSlotPng(Object, Object) once through the atlas class's
     * loader and invokes it statically; a result that is not a byte array becomes null.
     */
    private static byte[] readExactSlot(Object atlas, Object item, Object pose) throws Exception {
        Method m = exactReadback;
        if (m == null) {
            Class<?> safe = Class.forName("ca.solsatra.dualscreenhud.pc.PcSafeAtlasReadback", true, atlas.getClass().getClassLoader());
            m = safe.getDeclaredMethod("readExactSlotPng", Object.class, Object.class);
            m.setAccessible(true);
            exactReadback = m;
        }
        Object png = m.invoke(null, item, pose);
        return png instanceof byte[] ? (byte[]) png : null;
    }

    /**
     * Same cached-lookup pattern for FabricStackIconCapture.newDrawContext(Object), loaded through
     * the client class's loader.
     */
    private static Object newVanillaGuiGraphics(Object client) throws Exception {
        Method m = platformNewDrawContext;
        if (m == null) {
            Class<?> helper = Class.forName("ca.solsatra.dualscreenhud.core.FabricStackIconCapture", true, client.getClass().getClassLoader());
            m = helper.getDeclaredMethod("newDrawContext", Object.class);
            m.setAccessible(true);
            platformNewDrawContext = m;
        }
        try {
            return m.invoke(null, client);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so feed logs the real cause; a cause that is not an
            // Exception, such as an Error, is rethrown still wrapped.
            Throwable c = e.getCause() == null ? e : e.getCause();
            if (c instanceof Exception ex) throw ex;
            throw e;
        }
    }

    /**
     * Returns the first non-null argument whose class name contains either string; null args or no
     * match gives null.
     */
    private static Object findGraphics(Object[] args) {
        if (args == null) return null;
        for (Object arg : args) {
            if (arg == null) continue;
            String name = arg.getClass().getName();
            if (name.contains("GuiGraphics") || name.contains("DrawContext")) return arg;
        }
        return null;
    }

    /**
     * Loads the class without initializing it and tries the names in order, accepting only static
     * no-arg methods; if none exists the exception reaches feed's catch.
     */
    private static Object minecraftClient(ClassLoader cl) throws Exception {
        Class<?> mc = Class.forName("net.minecraft.client.Minecraft", false, cl);
        for (String name : new String[] {"getInstance", "method_1551", "m_91087_"}) {
            Method m = findMethod(mc, name, 0, true);
            if (m != null) return m.invoke(null);
        }
        throw new NoSuchMethodException("Minecraft.getInstance");
    }

    /**
     * Tries a public field named player first, then any field whose type name matches, returning
     * the first non-null value; null when nothing is set.
     */
    private static Object findPlayer(Object client) throws Exception {
        if (client == null) return null;
        try {
            Field f = client.getClass().getField("player");
            return f.get(client);
        } catch (Throwable ignored) {}
        for (Field f : allFields(client.getClass())) {
            String type = f.getType().getName();
            if (!(type.endsWith("LocalPlayer") || type.contains("ClientPlayer"))) continue;
            try { f.setAccessible(true); Object v = f.get(client); if (v != null) return v; } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Getter names are tried in order first; then fields named like the inventory or whose type
     * name contains "Inventory", first non-null value wins.
     */
    private static Object findInventory(Object player) throws Exception {
        if (player == null) return null;
        for (String name : new String[] {"getInventory", "method_31548", "m_150109_"}) {
            Method m = findMethod(player.getClass(), name, 0, false);
            if (m != null) try { Object inv = m.invoke(player); if (inv != null) return inv; } catch (Throwable ignored) {}
        }
        for (Field f : allFields(player.getClass())) {
            String name = f.getName();
            String type = f.getType().getName();
            if (name.equals("inventory") || name.equals("field_7514") || type.contains("Inventory")) {
                try { f.setAccessible(true); Object v = f.get(player); if (v != null) return v; } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Accepts only slots 0 to 8. The first one-int getter that returns non-null wins; otherwise
     * the first List field with at least nine elements whose element at slot is null or an
     * ItemStack-named class is used, and that may return null.
     */
    public static Object inventoryItem(Object inventory, int slot) {
        if (inventory == null || slot < 0 || slot > 8) return null;
        try {
            for (String name : new String[] {"getItem", "getStack", "method_5438", "m_8020_"}) {
                Method m = findMethod(inventory.getClass(), name, 1, false);
                if (m == null || m.getParameterTypes()[0] != int.class) continue;
                try { Object item = m.invoke(inventory, slot); if (item != null) return item; }
                catch (Throwable ignored) {}
            }
            for (Field f : allFields(inventory.getClass())) {
                try {
                    f.setAccessible(true);
                    Object raw = f.get(inventory);
                    if (raw instanceof List<?> list && list.size() >= 9 && slot < list.size()) {
                        Object item = list.get(slot);
                        if (item == null || item.getClass().getName().contains("ItemStack")) return item;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Integer.MIN_VALUE marks "no getter found"; any found value is clamped into 0..8, so 12
     * becomes 8 and -1 becomes 0. With neither getter nor field it returns 0.
     */
    public static int selectedSlot(Object inventory) {
        if (inventory == null) return 0;
        int n = numericNoArg(inventory, new String[] {"getSelectedSlot", "getSelected", "method_67532"}, Integer.MIN_VALUE);
        if (n != Integer.MIN_VALUE) return clamp(n, 0, 8);
        for (String fieldName : new String[] {"selected", "selectedSlot", "field_7545"}) {
            Field f = findField(inventory.getClass(), fieldName);
            if (f != null) {
                try { f.setAccessible(true); return clamp(((Number) f.get(inventory)).intValue(), 0, 8); }
                catch (Throwable ignored) {}
            }
        }
        return 0;
    }

    /**
     * Count falls back to 1 when no getter works, so isEmptyStack's count fallback treats an
     * unreadable stack as non-empty; damage values fall back to 0.
     */
    public static int stackCount(Object stack) { return numericNoArg(stack, new String[] {"getCount", "method_7947", "m_41613_"}, 1); }
    public static int stackDamage(Object stack) { return numericNoArg(stack, new String[] {"getDamageValue", "getDamage", "method_7919", "m_41773_"}, 0); }
    public static int stackMaxDamage(Object stack) { return numericNoArg(stack, new String[] {"getMaxDamage", "method_7936", "m_41776_"}, 0); }

    /**
     * Uses the first isEmpty-style method that returns boolean; if it throws, the next name is
     * tried, and only without a usable method does a count of zero or less mean empty.
     */
    public static boolean isEmptyStack(Object stack) {
        if (stack == null) return true;
        for (String name : new String[] {"isEmpty", "method_7960", "m_41619_"}) {
            Method m = findMethod(stack.getClass(), name, 0, false);
            if (m != null && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                try { return Boolean.TRUE.equals(m.invoke(stack)); }
                catch (Throwable ignored) {}
            }
        }
        return stackCount(stack) <= 0;
    }

    /**
     * The id is the item's string form, trimmed with backslashes turned into slashes; without a
     * usable item the stack's own string form is used, and null gives "".
     */
    public static String registryId(Object stack) {
        if (stack == null) return "";
        try {
            Object item = null;
            for (String name : new String[] {"getItem", "method_7909", "m_41720_"}) {
                Method m = findMethod(stack.getClass(), name, 0, false);
                if (m != null) try { item = m.invoke(stack); if (item != null) break; } catch (Throwable ignored) {}
            }
            if (item != null) {
                String txt = String.valueOf(item);
                if (txt != null && !txt.isBlank()) return normalizePath(txt);
            }
        } catch (Throwable ignored) {}
        return normalizePath(String.valueOf(stack));
    }

    /**
     * Key shape is id|visualState|d=damage|m=maxDamage, e.g. ending in "|d=12|m=250", so a tool is
     * captured again whenever its wear changes; if visualState throws, the stack's class name
     * takes its place.
     */
    private static String stackKey(Object stack) {
        if (stack == null) return null;
        String id = registryId(stack);
        String components;
        try { components = PcStableStackKey.visualState(stack); } catch (Throwable t) { components = stack.getClass().getName(); }
        return id + "|" + components + "|d=" + stackDamage(stack) + "|m=" + stackMaxDamage(stack);
    }

    /**
     * Candidates need a non-primitive parameter the stack fits and at least two int parameters.
     * Score: exact name 100, name containing it 70, three params +40, four +25, otherwise max(0,
     * 20 - count), void +10, "decor" in the name -100. renderItem(ItemStack,int,int) returning
     * void scores 150; renderItemDecorations(Font,ItemStack,int,int) scores 5. Ties keep the first
     * seen, and only a found method is cached.
     */
    private static Method findRenderItem(Class<?> graphics, Object stack) {
        if (graphics == null || stack == null) return null;
        if (cachedGraphicsClass == graphics && cachedRenderItem != null) return cachedRenderItem;
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Method m : allMethods(graphics)) {
            Class<?>[] p = m.getParameterTypes();
            int stackIndex = -1;
            int intCount = 0;
            for (int i = 0; i < p.length; i++) {
                if (p[i] == int.class) intCount++;
                if (stackIndex < 0 && !p[i].isPrimitive() && p[i].isAssignableFrom(stack.getClass())) stackIndex = i;
            }
            if (stackIndex < 0 || intCount < 2) continue;
            String name = m.getName().toLowerCase(Locale.ROOT);
            int score = 0;
            if (name.equals("renderitem")) score += 100;
            else if (name.contains("renderitem")) score += 70;
            if (p.length == 3) score += 40; else if (p.length == 4) score += 25; else score += Math.max(0, 20 - p.length);
            if (m.getReturnType() == void.class) score += 10;
            if (name.contains("decor")) score -= 100;
            if (score > bestScore) { bestScore = score; best = m; }
        }
        if (best != null) { best.setAccessible(true); cachedGraphicsClass = graphics; cachedRenderItem = best; }
        return best;
    }

    /**
     * The first non-primitive parameter the stack fits gets the stack, the first int gets x and
     * the second gets y; later ints get 0, other primitives get zero or false, and other objects
     * get null. Null is returned unless stack, x and y were all placed.
     */
    private static Object[] renderItemArguments(Class<?>[] types, Object stack, int x, int y) {
        Object[] out = new Object[types.length];
        boolean stackDone = false, xDone = false, yDone = false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (!stackDone && !t.isPrimitive() && t.isAssignableFrom(stack.getClass())) { out[i] = stack; stackDone = true; }
            else if (t == int.class || t == Integer.class) {
                if (!xDone) { out[i] = x; xDone = true; }
                else if (!yDone) { out[i] = y; yDone = true; }
                else out[i] = 0;
            } else if (t == boolean.class || t == Boolean.class) out[i] = false;
            else if (t == float.class || t == Float.class) out[i] = 0f;
            else if (t == double.class || t == Double.class) out[i] = 0d;
            else if (t == long.class || t == Long.class) out[i] = 0L;
            else if (t == short.class || t == Short.class) out[i] = (short) 0;
            else if (t == byte.class || t == Byte.class) out[i] = (byte) 0;
            else if (t == char.class || t == Character.class) out[i] = (char) 0;
            else out[i] = null;
        }
        return stackDone && xDone && yDone ? out : null;
    }

    /**
     * A marker field holding 0..8 wins. Otherwise y must be 3 and x - 317 a non-negative multiple
     * of 19 under nine steps: x = 374 gives d = 57, which is slot 3, while x = 375 gives -1.
     * Exceptions from intMember propagate to the caller.
     */
    public static int syntheticSlot(Object item) throws Exception {
        if (item == null) return -1;
        Field marker = findField(item.getClass(), "dualScreenHud$syntheticSlot");
        if (marker != null) {
            try { marker.setAccessible(true); Object v = marker.get(item); if (v instanceof Number n) { int s = n.intValue(); if (s >= 0 && s < 9) return s; } } catch (Throwable ignored) {}
        }
        int x = intMember(item, "x");
        int y = intMember(item, "y");
        if (y != SYNTHETIC_Y) return -1;
        int d = x - SYNTHETIC_X_BASE;
        if (d < 0 || d % SYNTHETIC_X_STEP != 0) return -1;
        int slot = d / SYNTHETIC_X_STEP;
        return slot >= 0 && slot < 9 ? slot : -1;
    }

    /**
     * Lookup order: field, exact no-arg method, then a no-arg method matching the name
     * case-insensitively with a numeric return; otherwise NoSuchFieldException.
     */
    private static int intMember(Object item, String name) throws Exception {
        if (item == null) throw new IllegalArgumentException(name);
        Field f = findField(item.getClass(), name);
        if (f != null) { f.setAccessible(true); Object v = f.get(item); if (v instanceof Number n) return n.intValue(); }
        Method m = findMethod(item.getClass(), name, 0, false);
        if (m != null) { Object v = m.invoke(item); if (v instanceof Number n) return n.intValue(); }
        for (Method candidate : allMethods(item.getClass())) {
            if (candidate.getParameterCount() == 0 && candidate.getName().equalsIgnoreCase(name) && Number.class.isAssignableFrom(box(candidate.getReturnType()))) {
                candidate.setAccessible(true);
                return ((Number) candidate.invoke(item)).intValue();
            }
        }
        throw new NoSuchFieldException(item.getClass().getName() + "." + name);
    }

    /**
     * Returns the first named method whose result is a Number; methods that throw or return
     * non-numbers are skipped, and fallback is used when none fits.
     */
    private static int numericNoArg(Object target, String[] names, int fallback) {
        if (target == null) return fallback;
        for (String name : names) {
            Method m = findMethod(target.getClass(), name, 0, false);
            if (m != null) try { Object v = m.invoke(target); if (v instanceof Number n) return n.intValue(); } catch (Throwable ignored) {}
        }
        return fallback;
    }

    /**
     * Returns the first match in allMethods order, so a subclass declaration is found before a
     * superclass one; a failed setAccessible does not stop it from being returned.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount, boolean staticOnly) {
        for (Method m : allMethods(type)) {
            if (!m.getName().equals(name) || m.getParameterCount() != parameterCount) continue;
            if (staticOnly && !Modifier.isStatic(m.getModifiers())) continue;
            try { m.setAccessible(true); } catch (Throwable ignored) {}
            return m;
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Field f : allFields(type)) if (f.getName().equals(name)) return f;
        return null;
    }

    /**
     * Declared methods are walked from the class upward, then public ones, including interface
     * methods, are added; the name-plus-parameter signature dedupes, so an override hides the
     * superclass copy.
     */
    private static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) if (seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) out.add(m);
        }
        for (Method m : type.getMethods()) if (seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) out.add(m);
        return out;
    }

    /**
     * Walks the class and all superclasses, so fields with the same name in different classes all
     * appear, subclass first.
     */
    private static List<Field> allFields(Class<?> type) {
        ArrayList<Field> out = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) Collections.addAll(out, c.getDeclaredFields());
        return out;
    }

    private static BufferedImage trimTransparent(BufferedImage img) {
        int minX = img.getWidth(), minY = img.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) {
            if (((img.getRGB(x, y) >>> 24) & 0xFF) == 0) continue;
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
        }
        if (maxX < minX || maxY < minY) return img;
        if (img.getWidth() == 64 && img.getHeight() == 64) return img;
        BufferedImage out = new BufferedImage(maxX - minX + 1, maxY - minY + 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try { g.drawImage(img, -minX, -minY, null); } finally { g.dispose(); }
        return out;
    }

    /**
     * Checks the eight-byte PNG signature and requires at least one byte after it.
     */
    private static boolean isPng(byte[] b) {
        return b != null && b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' && b[4] == '\r' && b[5] == '\n' && b[6] == 26 && b[7] == '\n';
    }
    private static String normalizePath(String s) { return s == null ? "" : s.trim().replace('\\', '/'); }
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Maps a primitive return type to its wrapper so the Number.isAssignableFrom check in
     * intMember works; void and reference types come back unchanged.
     */
    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == boolean.class) return Boolean.class;
        if (t == char.class) return Character.class;
        return t;
    }
    private static void logFailure(String stage, Throwable t) {
        // Strips nested InvocationTargetException layers so the message names the real cause; only
        // the first failure per run is printed.
        Throwable c = t; while (c instanceof InvocationTargetException ite && ite.getCause() != null) c = ite.getCause();
        if (!loggedFailure) {
            loggedFailure = true;
            String msg = c.getMessage();
            System.out.println("[Dual-screen HUD (PC)] " + stage + " failed safely: " + c.getClass().getSimpleName() + (msg == null || msg.isBlank() ? "" : ": " + msg));
        }
    }
}
