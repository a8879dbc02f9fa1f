/*
 * Replaces two parts of a native PC HUD renderer's drawing through reflection on its private
 * fields. The coordinate line is rendered with the Minecraft-style font into a 640 by 62 image and
 * uploaded into the renderer's existing coordinate texture. The map player marker is built as a
 * rotated 5 by 7 cell arrow for each 22.5 degree heading and drawn with the renderer's own tex
 * method. Field and method handles are cached per renderer class, and uploaded textures are tied
 * to the renderer's gl object, so a new gl object forces fresh uploads.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Visual parity for the PC HUD overlay: draws the coordinates as a single
 * "X: ..., Y: ..., Z: ..." line in the Minecraft font and the map player
 * marker as a 16-heading 5x7 arrow, by accessing the native renderer's
 * fields reflectively.
 */
public final class PcHudParity {
    private static final int MAP_X = 72, MAP_Y = 174, MAP_W = 272, MAP_H = 272;
    /**
     * Rows of the arrow with the tip at the top: '#' is black outline, 'g' is grey 150, 'l' is
     * light grey 210, any other non-dot character is white, and '.' is transparent.
     */
    private static final String[] MARKER = new String[]{
            "..#..",
            ".#g#.",
            "#glg#",
            "#lWl#",
            "#lWl#",
            "#glg#",
            ".###."
    };
    /**
     * Side of the square marker image; the arrow is 10 by 14 pixels at two pixels per cell, and
     * its diagonal of about 17.2 pixels fits inside 20 at any rotation about the centre.
     */
    private static final int MARKER_TEX_SIZE = 20;
    /**
     * GL texture ids indexed by heading and created lazily; 0 means the texture has not yet been
     * made for the current gl owner.
     */
    private static final int[] MARKER_TEXTURES = new int[16];
    /**
     * computeIfAbsent stores nothing when construction throws, so a class lacking a field is tried
     * again, and fails, on every call.
     */
    private static final ConcurrentHashMap<Class<?>, NativeAccess> ACCESS = new ConcurrentHashMap<>();
    private static volatile boolean loggedMarker, loggedCoords;
    /**
     * Together with lastMinecraftCoordText, records the gl object and the text of the last
     * successful upload.
     */
    private static volatile Object lastCoordOwner;
    private static volatile String lastMinecraftCoordText;
    /**
     * The gl object that owns the ids held in MARKER_TEXTURES.
     */
    private static volatile Object markerGlOwner;

    private PcHudParity() {}

    /**
     * Returns true when the text was uploaded or is already current, and false when the font, the
     * gl object, the rendered image or any reflective step is missing.
     */
    public static boolean uploadCoordinates(Object r) {
        try {
            if (r == null || PcMinecraftAsciiFont.font() == null) return false;
            NativeAccess a = access(r.getClass());
            Object gl = a.gl.get(r);
            if (gl == null) return false;
            // Position is read as whole ints; for example 12, 64, -5 gives "X: 12, Y: 64, Z: -5".
            int x = a.playerX.getInt(r), y = a.playerY.getInt(r), z = a.playerZ.getInt(r);
            String text = "X: " + x + ", Y: " + y + ", Z: " + z;
            // Skips re-rendering and re-uploading while the same window's GL objects show the same
            // text; a re-created window has a new gl and a blank coordTex.
            if (gl == lastCoordOwner && text.equals(lastMinecraftCoordText)) return true;
            BufferedImage img = PcMinecraftAsciiFont.renderCoordinates(text, 640, 62);
            if (img == null) return false;
            int tex = a.coordTex.getInt(r);
            Method bind = method(gl.getClass(), "bindTexture", int.class);
            Method upload = method(gl.getClass(), "updateTexture", int.class, int.class, ByteBuffer.class);
            // The existing coordTex is bound and overwritten in place, so no new texture is
            // created.
            bind.invoke(gl, tex);
            upload.invoke(gl, 640, 62, toRgbaBottomUp(img));
            // Cached text is updated only after the upload, so a failed render or upload is
            // retried next call, and the fallback draws meanwhile.
            a.lastCoordText.set(r, text);
            lastCoordOwner = gl; lastMinecraftCoordText = text;
            if (!loggedCoords) { loggedCoords = true; System.out.println("[DualScreenHUD] PC-native Minecraft coordinate font ACTIVE"); }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns true when the marker was drawn or lies off the map, and false on a missing object or
     * any reflective failure.
     */
    public static boolean drawPlayerMarker(Object r) {
        try {
            if (r == null) return false;
            NativeAccess a = access(r.getClass());
            Object pcMap = a.pcMap.get(r);
            Object gl = a.gl.get(r);
            if (pcMap == null || gl == null) return false;
            int px = a.playerX.getInt(r);
            int pz = a.playerZ.getInt(r);
            Method mx = method(pcMap.getClass(), "playerPixelX", int.class), mz = method(pcMap.getClass(), "playerPixelZ", int.class);
            // The map turns block coordinates into cells of a 128 by 128 grid; cells outside it
            // mean the player is off the map, and nothing is drawn.
            int sx = ((Number) mx.invoke(pcMap, px)).intValue(), sz = ((Number) mz.invoke(pcMap, pz)).intValue();
            if (sx < 0 || sz < 0 || sx >= 128 || sz >= 128) return true;
            // Each cell spans 238/128 = 1.859375 screen units from the origin (89, 191), centred
            // by the half-cell offset; cell 0 maps to about 89.93 and cell 127 to about 326.07.
            float drawX = 89f + (sx + 0.5f) * 238f / 128f;
            float drawY = 191f + (sz + 0.5f) * 238f / 128f;
            // Yaw is offset by 186 and split into 22.5 degree steps. Yaw 0 gives 186/22.5 = 8.27,
            // which rounds to heading 8. Yaw -200 gives round(-0.62) = -1, and floorMod turns that
            // into 15.
            int heading = Math.floorMod(Math.round((a.playerYaw.getFloat(r) + 186f) / 22.5f), 16);
            // Cached marker textures belong to the current gl owner; drop them when it changes.
            if (markerGlOwner != gl) {
                // Double-checked under a lock so only one thread clears the cache and claims the
                // new owner.
                synchronized (MARKER_TEXTURES) {
                    if (markerGlOwner != gl) {
                        Arrays.fill(MARKER_TEXTURES, 0);
                        markerGlOwner = gl;
                    }
                }
            }
            int tex = MARKER_TEXTURES[heading];
            // Each heading is built and uploaded once per gl owner and then reused.
            if (tex == 0) {
                BufferedImage img = buildMarker(heading);
                tex = ((Number) method(gl.getClass(), "makeTexture", int.class, int.class, ByteBuffer.class)
                        .invoke(gl, img.getWidth(), img.getHeight(), toRgbaBottomUp(img))).intValue();
                MARKER_TEXTURES[heading] = tex;
            }
            // Rounding to whole units before subtracting half of 20 centres the 20 by 20 quad on
            // the cell without subpixel placement.
            float s = Math.round(drawX), t = Math.round(drawY);
            a.tex.invoke(r, tex, s - 10f, t - 10f, 20f, 20f, -1);
            if (!loggedMarker) { loggedMarker = true; System.out.println("[DualScreenHUD] original PC 5x7 map player marker ACTIVE (16 headings)"); }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Draws each non-dot cell as a 2 by 2 block around the image centre, rotated clockwise on
     * screen by heading times 22.5 degrees. Antialiasing and interpolation are off so the edges
     * stay hard.
     */
    private static BufferedImage buildMarker(int heading) {
        BufferedImage src = new BufferedImage(MARKER_TEX_SIZE, MARKER_TEX_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = src.createGraphics(); try {
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            float u = 2f, w = 5f * u, h = 7f * u; AffineTransform old = g.getTransform();
            g.translate(MARKER_TEX_SIZE * 0.5, MARKER_TEX_SIZE * 0.5);
            g.rotate(Math.toRadians(heading * 22.5));
            // These offsets centre the 10 by 14 arrow on the rotation origin.
            float ox = -w * .5f, oy = -h * .5f;
            for (int row = 0; row < MARKER.length; row++) {
                String line = MARKER[row];
                for (int cx = 0; cx < line.length(); cx++) {
                    char ch = line.charAt(cx); if (ch == '.') continue;
                    Color c = ch == '#' ? new Color(0,0,0) : ch == 'g' ? new Color(150,150,150) : ch == 'l' ? new Color(210,210,210) : Color.WHITE;
                    g.setColor(c); g.fillRect(Math.round(ox + cx * u), Math.round(oy + row * u), 2, 2);
                }
            }
            g.setTransform(old);
        } finally { g.dispose(); }
        return src;
    }

    private static NativeAccess access(Class<?> c) { return ACCESS.computeIfAbsent(c, NativeAccess::new); }
    /**
     * getDeclaredMethod sees only methods declared on that exact class, not inherited ones.
     */
    private static Method method(Class<?> c, String n, Class<?>... p) throws Exception { Method m = c.getDeclaredMethod(n, p); m.setAccessible(true); return m; }
    private static Field field(Class<?> c, String n) { try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f; } catch (Exception e) { throw new RuntimeException(e); } }
    /**
     * Writes ARGB pixels as RGBA bytes with rows from bottom to top; for example, pixel 0x80FF0000
     * becomes the bytes FF 00 00 80.
     */
    private static ByteBuffer toRgbaBottomUp(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight(); ByteBuffer out = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int y = h - 1; y >= 0; y--) for (int x = 0; x < w; x++) { int v = img.getRGB(x, y); out.put((byte)((v >> 16) & 255)).put((byte)((v >> 8) & 255)).put((byte)(v & 255)).put((byte)((v >>> 24) & 255)); }
        // flip sets the limit to the bytes written and the position back to zero, so readers
        // consume the whole image.
        out.flip(); return out;
    }

    /**
     * Every field and the tex method are resolved eagerly, so a renderer class missing any one of
     * them fails construction instead of failing a later call.
     */
    private static final class NativeAccess {
        final Field gl, coordTex, lastCoordText, playerX, playerY, playerZ, playerYaw, pcMap; final Method tex;
        NativeAccess(Class<?> c) { gl=field(c,"gl"); coordTex=field(c,"coordTex"); lastCoordText=field(c,"lastCoordText"); playerX=field(c,"playerX"); playerY=field(c,"playerY"); playerZ=field(c,"playerZ"); playerYaw=field(c,"playerYaw"); pcMap=field(c,"pcMap"); try { tex=method(c,"tex",int.class,float.class,float.class,float.class,float.class,int.class); } catch(Exception e){throw new RuntimeException(e);} }
    }
}
