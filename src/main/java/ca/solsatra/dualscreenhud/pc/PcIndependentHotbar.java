/*
 * Builds the lower-screen hotbar as a CPU bitmap and hands it to a second GL context for upload.
 * update reads the local player's nine hotbar stacks and the selected slot through reflection and
 * PcNaturalHotbarCapture, and turns them into a text signature. It recomposes the 1274x154 image
 * only when that signature, the capture revision or the dirty flag changes, and stages the result
 * under LOCK. uploadPendingOnCompanionContext later takes the staged image, creates or rebinds the
 * texture and sends it as bottom-up RGBA bytes. texture() exposes the id, which stays 0 until the
 * companion context first generates one.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Independent lower-screen hotbar producer for the PC release.
 *
 * <p>This class owns a CPU-composited bitmap instead of cropping
 * the vanilla HUD. It redraws only when the local inventory, hotbar slot or
 * capture revision changes and never calls OpenGL from the update path. Texture
 * creation and upload are performed by {@link #uploadPendingOnCompanionContext()}
 * on a companion GL context.</p>
 */
public final class PcIndependentHotbar {
    private PcIndependentHotbar() {
    }

    /**
     * Logical hotbar size in sprite units; the bitmap and the texture are seven times larger, so
     * 1274 by 154 pixels.
     */
    private static final int W = 182;
    private static final int H = 22;
    /**
     * Guards pendingImage and pendingUpload, which the update path writes and the
     * companion-context upload reads and clears; both are plain fields, so they must only be
     * touched while holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * GL texture id, 0 until the companion context has generated one; once set it is reused for
     * every later upload.
     */
    private static volatile int tex;
    /**
     * Revision and signature of the last composed bitmap, compared with fresh values to decide
     * whether to redraw.
     */
    private static volatile long lastRevision = -1L;
    private static volatile String lastSignature = "";
    /**
     * Forces one recompose on the next update; it starts true so the first update that finds an
     * inventory always composes, and onHotbarSuppressed sets it again.
     */
    private static volatile boolean dirty = true;
    /**
     * Each logged flag makes its console message print only once.
     */
    private static volatile boolean loggedReady;
    private static volatile boolean loggedWaiting;
    private static volatile boolean loggedUpload;
    private static volatile boolean loggedUploadFailure;
    /**
     * Bitmap waiting for upload and whether one is waiting; pendingUpload is the flag readers
     * check, and the image reference is left in place after it is taken.
     */
    private static BufferedImage pendingImage;
    private static boolean pendingUpload;

    private static BufferedImage barSprite;
    private static BufferedImage selectionSprite;

    public static void onHotbarSuppressed(Object[] slotDrawables) {
        dirty = true;
    }

    public static int texture() {
        return tex;
    }

    /**
     * Texture size in pixels, 1274 by 154, matching what compose and the upload produce.
     */
    public static int width() {
        return W * 7;
    }

    public static int height() {
        return H * 7;
    }

    /**
     * Composes a new bitmap when necessary. Returns true if the last uploaded
     * texture, or a bitmap staged for upload, exists.
     */
    public static boolean update(Object minecraft) {
        try {
            Object player = findPlayer(minecraft);
            // Without a player or inventory a blank bar is staged, but only if nothing has been
            // uploaded or staged yet, so an existing texture keeps its last contents.
            if (player == null) {
                stageEmptyIfNeeded();
                if (!loggedWaiting) { loggedWaiting = true; System.out.println("[Dual-screen HUD (PC)] bottom HUD waiting for LocalPlayer; texture upload deferred to companion GL context"); }
                return tex != 0 || hasPending();
            }
            Object inventory = findInventory(player);
            if (inventory == null) {
                stageEmptyIfNeeded();
                return tex != 0 || hasPending();
            }
            // Empty slots stay null in slots and appear as i=_; in the signature; other slots
            // record registry id, count and damage, so a 64-stack in slot 2 dropping to 63 changes
            // the signature and triggers a redraw.
            Object[] slots = new Object[9];
            StringBuilder sig = new StringBuilder(192);
            for (int i = 0; i < 9; i++) {
                Object stack = PcNaturalHotbarCapture.inventoryItem(inventory, i);
                if (stack == null || PcNaturalHotbarCapture.isEmptyStack(stack)) {
                    sig.append(i).append("=_;");
                    continue;
                }
                slots[i] = stack;
                sig.append(i).append('=')
                        .append(PcNaturalHotbarCapture.registryId(stack)).append('#')
                        .append(PcNaturalHotbarCapture.stackCount(stack)).append('#')
                        .append(PcNaturalHotbarCapture.stackDamage(stack)).append(';');
            }
            // The selected slot is appended last, e.g. sel=4, so moving the selection alone also
            // changes the signature.
            int selected = PcNaturalHotbarCapture.selectedSlot(inventory);
            sig.append("sel=").append(selected);
            long revision = PcNaturalHotbarCapture.revision();
            String signature = sig.toString();
            // Composition happens outside the lock and only the reference swap is locked, so the
            // upload side never waits on drawing; a newer image simply replaces one not yet
            // uploaded.
            if (dirty || revision != lastRevision || !signature.equals(lastSignature)) {
                BufferedImage image = compose(slots, selected);
                synchronized (LOCK) {
                    pendingImage = image;
                    pendingUpload = true;
                }
                // These are remembered only after staging; if compose throws, they keep their old
                // values and the next update tries again.
                lastRevision = revision;
                lastSignature = signature;
                dirty = false;
            }
            if (!loggedReady) { loggedReady = true; System.out.println("[Dual-screen HUD (PC)] CPU hotbar producer active; no OpenGL work is performed on Minecraft's main context"); }
            return tex != 0 || hasPending();
        } catch (Throwable t) {
            // Any failure, including a failing reflective lookup, is logged on every occurrence
            // and falls back to a blank bar when nothing else exists.
            System.out.println("[Dual-screen HUD (PC)] CPU hotbar producer error: " + shortError(t));
            stageEmptyIfNeeded();
            return tex != 0 || hasPending();
        }
    }

    /**
     * Lets a caller make sure there is something to draw before any inventory has been read; it
     * stages a blank bar only when no texture and no pending image exist.
     */
    public static boolean ensureEmptyTexture() {
        stageEmptyIfNeeded();
        return tex != 0 || hasPending();
    }

    /**
     * Called on the companion OpenGL context. It creates the texture on
     * first use and subsequently only updates the texels of the existing image.
     */
    public static void uploadPendingOnCompanionContext() {
        BufferedImage image;
        synchronized (LOCK) {
            // The flag is cleared as the image is taken, so an update that stages a newer image
            // during the upload sets it again and that image goes up on the next call.
            if (!pendingUpload || pendingImage == null) return;
            image = pendingImage;
            pendingUpload = false;
        }
        try {
            // GL11 is looked up by name and every GL call is made reflectively.
            Class<?> gl = Class.forName("org.lwjgl.opengl.GL11");
            // The first call generates the id and sets four texture parameters on it once; later
            // calls only rebind the existing id.
            if (tex == 0) {
                Object id = gl.getMethod("glGenTextures").invoke(null);
                tex = ((Number) id).intValue();
                gl.getMethod("glBindTexture", int.class, int.class).invoke(null, 3553, tex);
                gl.getMethod("glTexParameteri", int.class, int.class, int.class).invoke(null, 3553, 10241, 9729);
                gl.getMethod("glTexParameteri", int.class, int.class, int.class).invoke(null, 3553, 10240, 9729);
                gl.getMethod("glTexParameteri", int.class, int.class, int.class).invoke(null, 3553, 10242, 33071);
                gl.getMethod("glTexParameteri", int.class, int.class, int.class).invoke(null, 3553, 10243, 33071);
            } else {
                gl.getMethod("glBindTexture", int.class, int.class).invoke(null, 3553, tex);
            }
            // The whole 1274x154 image is sent each time, converted to RGBA bytes with the rows
            // reversed.
            PcSafeGl.hotbarUpload(3553, 0, 6408, W * 7, H * 7, 0, 6408, 5121, toRgbaBottomUp(image));
            // Unbinds afterwards so the companion context is left with no texture bound.
            gl.getMethod("glBindTexture", int.class, int.class).invoke(null, 3553, 0);
            if (!loggedUpload) { loggedUpload = true; System.out.println("[Dual-screen HUD (PC)] companion-context hotbar texture upload active; cross-context texture writes removed"); }
        } catch (Throwable t) {
            // The image is restaged so the next call retries, unless a newer one was staged
            // meanwhile. A texture id created before the failure is kept and reused on the retry.
            synchronized (LOCK) {
                if (!pendingUpload) pendingImage = image;
                pendingUpload = true;
            }
            if (!loggedUploadFailure) { loggedUploadFailure = true; System.out.println("[Dual-screen HUD (PC)] companion texture upload failed: " + shortError(t)); }
        }
    }

    /**
     * Reads the flag under LOCK because pendingUpload is not volatile.
     */
    private static boolean hasPending() {
        synchronized (LOCK) {
            return pendingUpload;
        }
    }

    /**
     * Checking tex and the flag inside the lock stops two callers from both staging; the blank
     * image is nine empty slots with slot 0 selected.
     */
    private static void stageEmptyIfNeeded() {
        synchronized (LOCK) {
            if (tex != 0 || pendingUpload) return;
            pendingImage = compose(new Object[9], 0);
            pendingUpload = true;
        }
    }

    /**
     * Draws in the 182x22 logical space; the 7x scale turns every unit into a 7x7 block of the
     * output.
     */
    private static BufferedImage compose(Object[] slots, int selected) {
        BufferedImage image = new BufferedImage(W * 7, H * 7, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.scale(7, 7);
        try {
            g.setComposite(AlphaComposite.SrcOver);
            // Nearest-neighbour interpolation keeps the enlarged sprite pixels sharp instead of
            // blurred.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            BufferedImage bar = barSprite();
            if (bar != null) g.drawImage(bar, 0, 0, W, H, null);
            else drawFallbackBar(g);
            // Clamps the slot to 0..8, so -1 draws at slot 0 and 12 at slot 8; the sprite sits one
            // unit up and left of the slot, e.g. slot 3 at x=59, y=-1, sized 24x23.
            selected = Math.max(0, Math.min(8, selected));
            BufferedImage sel = selectionSprite();
            if (sel != null) g.drawImage(sel, selected * 20 - 1, -1, 24, 23, null);
            else drawFallbackSelection(g, selected);
            // Each slot's content starts at x = 3 + 20*i, e.g. slot 4 at x=83; empty slots get
            // nothing, and icons are fetched from the capture by slot index.
            for (int i = 0; i < 9; i++) {
                Object stack = slots[i];
                if (stack == null) continue;
                BufferedImage icon = PcNaturalHotbarCapture.iconForSlot(i);
                if (icon != null) PcHiDpiIconPainter.draw(g, icon, i);
                int count = PcNaturalHotbarCapture.stackCount(stack);
                if (count > 1) drawTinyCount(g, count, 3 + i * 20, 3);
                int max = PcNaturalHotbarCapture.stackMaxDamage(stack);
                int damage = PcNaturalHotbarCapture.stackDamage(stack);
                if (max > 0 && damage >= 0 && damage < max) drawDurability(g, 3 + i * 20, 18, damage, max);
            }
        } finally {
            // Disposed in finally so a failing icon or font call does not leave the graphics
            // context open.
            g.dispose();
        }
        return image;
    }

    /**
     * A missing sprite is not cached, so every compose retries the lookup until one loads; the
     * second path is only used when the first gives no image.
     */
    private static BufferedImage barSprite() {
        if (barSprite != null) return barSprite;
        barSprite = loadImage(
                "assets/minecraft/textures/gui/sprites/hud/hotbar.png",
                "assets/minecraft/textures/gui/hotbar.png");
        return barSprite;
    }

    private static BufferedImage selectionSprite() {
        if (selectionSprite != null) return selectionSprite;
        selectionSprite = loadImage(
                "assets/minecraft/textures/gui/sprites/hud/hotbar_selection.png",
                "assets/minecraft/textures/gui/sprites/hud/hotbar_selection_0.png");
        return selectionSprite;
    }

    /**
     * Returns the image from the first path that both exists on the class loader and decodes; read
     * errors move on to the next path, and null means none worked.
     */
    private static BufferedImage loadImage(String... paths) {
        ClassLoader loader = PcIndependentHotbar.class.getClassLoader();
        for (String path : paths) {
            try (InputStream inputStream = loader.getResourceAsStream(path)) {
                if (inputStream == null) continue;
                BufferedImage image = ImageIO.read(inputStream);
                if (image != null) return image;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Translucent black backing with nine 20-unit cells starting at x = 20*i + 1, each with a dark
     * 16x16 inner square, lighter top and left edges and darker bottom and right edges.
     */
    private static void drawFallbackBar(Graphics2D g) {
        g.setColor(new Color(0, 0, 0, 190));
        g.fillRect(0, 0, W, H);
        for (int i = 0; i < 9; i++) {
            int x = i * 20 + 1;
            g.setColor(new Color(95, 95, 95, 255));
            g.fillRect(x, 1, 20, 20);
            g.setColor(new Color(35, 35, 35, 255));
            g.fillRect(x + 2, 3, 16, 16);
            g.setColor(new Color(155, 155, 155, 255));
            g.drawLine(x + 1, 2, x + 18, 2);
            g.drawLine(x + 1, 2, x + 1, 19);
            g.setColor(new Color(20, 20, 20, 255));
            g.drawLine(x + 19, 2, x + 19, 20);
            g.drawLine(x + 2, 20, x + 19, 20);
        }
    }

    /**
     * Two nested outlines around the slot at x = 20*selected, e.g. slot 2 at x=40.
     */
    private static void drawFallbackSelection(Graphics2D g, int selected) {
        int x = selected * 20;
        g.setColor(new Color(230, 230, 230, 255));
        g.drawRect(x, 0, 21, 21);
        g.setColor(new Color(120, 190, 110, 255));
        g.drawRect(x + 1, 1, 19, 19);
    }

    /**
     * The pixel font is tried first; when it reports false, the count is drawn in an 8-point
     * monospaced font, right-aligned to x+16 with its baseline at y+16, over a black copy one unit
     * down and right that acts as a shadow.
     */
    private static void drawTinyCount(Graphics2D g, int count, int x, int y) {
        if (PcMinecraftAsciiFont.drawItemCount(g, count, x, y)) return;
        String text = Integer.toString(count);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 8));
        int tx = x + 16 - g.getFontMetrics().stringWidth(text);
        int ty = y + 16;
        g.setColor(Color.BLACK);
        g.drawString(text, tx + 1, ty + 1);
        g.setColor(Color.WHITE);
        g.drawString(text, tx, ty);
    }

    /**
     * The bar length is the remaining fraction of 13 units and its colour runs from green to red:
     * damage 25 of max 100 gives ratio 0.75, width 10 and colour (63, 191, 0). The black strip is
     * 14 units wide and two tall, and the coloured line covers its top row.
     */
    private static void drawDurability(Graphics2D g, int x, int y, int damage, int max) {
        float ratio = 1.0f - Math.min(1.0f, Math.max(0.0f, (float) damage / (float) max));
        int width = Math.max(0, Math.min(13, Math.round(13.0f * ratio)));
        g.setColor(Color.BLACK);
        g.fillRect(x + 1, y, 14, 2);
        g.setColor(new Color((int) (255.0f * (1.0f - ratio)), (int) (255.0f * ratio), 0));
        g.fillRect(x + 1, y, width, 1);
    }

    /**
     * Writes rows from the bottom up so image row 0 ends up last, and reorders each ARGB int into
     * R, G, B, A bytes, so 0x80FF0000 becomes FF 00 00 80; flip makes the buffer readable from the
     * start.
     */
    private static ByteBuffer toRgbaBottomUp(BufferedImage image) {
        int width = W * 7;
        int height = H * 7;
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int a = image.getRGB(x, y);
                buf.put((byte) ((a >>> 16) & 0xff));
                buf.put((byte) ((a >>> 8) & 0xff));
                buf.put((byte) (a & 0xff));
                buf.put((byte) ((a >>> 24) & 0xff));
            }
        }
        buf.flip();
        return buf;
    }

    /**
     * Tries a public field named player first, whose value is returned even when null. Only if
     * that lookup throws is each class up the hierarchy scanned for a field whose type name ends
     * with LocalPlayer or contains ClientPlayer, returning the first non-null value.
     */
    private static Object findPlayer(Object minecraft) {
        if (minecraft == null) return null;
        try {
            Field f = minecraft.getClass().getField("player");
            return f.get(minecraft);
        } catch (Throwable ignored) {
        }
        for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String t = f.getType().getName();
                if (!(t.endsWith("LocalPlayer") || t.contains("ClientPlayer"))) continue;
                try { f.setAccessible(true); Object v = f.get(minecraft); if (v != null) return v; } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Tries three no-argument method names in order, each searched through the whole class
     * hierarchy, then any field whose type name contains inventory in any letter case; the first
     * non-null result wins and failing calls are skipped.
     */
    private static Object findInventory(Object player) {
        if (player == null) return null;
        for (String mn : new String[]{"getInventory", "method_31548", "m_150109_"}) {
            for (Class<?> c = player.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals(mn) || m.getParameterCount() != 0) continue;
                    try { m.setAccessible(true); Object v = m.invoke(player); if (v != null) return v; } catch (Throwable ignored) {}
                }
            }
        }
        for (Class<?> c = player.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String t = f.getType().getName().toLowerCase();
                if (t.contains("inventory")) try { f.setAccessible(true); Object v = f.get(player); if (v != null) return v; } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Unwraps nested InvocationTargetException to the underlying cause and returns its simple
     * class name plus any message, e.g. IllegalStateException: closed.
     */
    private static String shortError(Throwable t) {
        Throwable c = t;
        while (c instanceof InvocationTargetException && ((InvocationTargetException) c).getCause() != null) {
            c = ((InvocationTargetException) c).getCause();
        }
        String m = c.getMessage();
        return c.getClass().getSimpleName() + (m == null || m.isEmpty() ? "" : ": " + m);
    }
}
