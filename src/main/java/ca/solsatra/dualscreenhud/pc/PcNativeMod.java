/*
 * Opens a second GLFW window sharing the game's OpenGL context and draws a fixed 640x480 companion
 * HUD in it: a hotbar strip, a coordinate readout, an explored-terrain minimap and two swappable
 * sets of three buttons. On each tick, guardedNativeTick runs tickNativeWindow. That method
 * creates the window once the game's handle resolves, then reads the player, handles queued
 * presses, copies the hotbar from the game's framebuffer, samples the map, draws into the
 * companion context and hands the game's context back. Presses from a Win32 window procedure, GLFW
 * callbacks or polling all reach handleLogicalClick. PcMap keeps 128x128 block pages in memory and
 * saves them to disk on a background thread.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWMouseButtonCallbackI;
import org.lwjgl.glfw.GLFWWindowFocusCallbackI;

/**
 * PC/Desktop port of the Dual Screen HUD.
 *
 * Draws the companion HUD into a native top-level window via GLFW + LWJGL OpenGL.
 */
public final class PcNativeMod implements ClientModInitializer {

    // --- Companion 640x480 layout ----------------------------------------------
    //   * Top          -> hotbar strip and coordinate readout.
    //   * Bottom left  -> square minimap.
    //   * Bottom right -> three buttons; the arrow swaps between the two button
    //                     sets (Inventory/Craft/Pause <-> Keyboard/Settings/Debug).
    private static final int W = 640, H = 480;
    /**
     * The minimap frame is a 272x272 square in the logical 640x480 space. The map texture itself
     * fills the area inset by 17 on every side, so it is drawn at (89,191) with size 238x238, and
     * the player marker uses that same inset.
     */
    private static final int MAP_X = 72, MAP_Y = 174, MAP_W = 272, MAP_H = 272;
    /**
     * The three buttons are 192x96 with tops at 162, 266 and 370 (BTN_Y0 + i * BTN_STEP). That
     * leaves an 8-pixel gap between them, and the last one ends at 466, inside the 480 height.
     * drawLayoutOriginal and the hit test in handleLogicalClickOriginal both use these values, so
     * drawing and hit areas stay aligned.
     */
    private static final int BTN_X = 392, BTN_W = 192, BTN_H = 96, BTN_Y0 = 162, BTN_STEP = 104;
    /**
     * The arrow box starts at x 596, right of the button column, which ends at 392 + 192 = 584. A
     * press can therefore match the arrow or a button but never both.
     */
    private static final int ARROW_X = 596, ARROW_Y = 286, ARROW_W = 36, ARROW_H = 56;

    // State
    private final AtomicBoolean renderQueued = new AtomicBoolean(false);
    /**
     * Guards tickNativeWindow against re-entry whether the tick came from the Fabric hook or from
     * the scheduler fallback.
     */
    private final AtomicBoolean nativeTickRunning = new AtomicBoolean(false);
    /**
     * Holds the time of the last "waiting for handle" log line so that message appears at most
     * every two seconds.
     */
    private volatile long lastWindowWaitLogNs;

    /**
     * Created only when the Fabric tick hook cannot be registered; it then drives ticks by posting
     * them to the game thread.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Makes onInitializeClient do its work only on the first call.
     */
    private volatile boolean started;
    /**
     * Holds the GLFW handle of the companion window; zero means not yet created or destroyed.
     * While it is zero, the next tick tries to resolve the game window and create a new companion.
     */
    private volatile long companionWindow;
    /**
     * Holds the game's own GLFW window. It is the share target for the companion context, the
     * context restored after each draw, and the window key presses are sent to.
     */
    private volatile long mainWindow;
    /**
     * Only a press on the arrow flips this. The draw and the button hit test both read it, so the
     * visible button set is always the one that reacts.
     */
    private volatile boolean secondaryPage; // bottom-right half: false=main cols, true=secondary cols
    /**
     * Makes the hotbar crop geometry appear in the log once.
     */
    private volatile boolean hotbarCaptureLogged;
    /**
     * Makes the first resolved player appear in the log once.
     */
    private volatile boolean playerResolveLogged;
    private volatile boolean focusPolicyLogged;
    private volatile boolean noActivateLogged;
    /**
     * Holds the previous polled button state; pollCompanionPointer acts only on the up-to-down
     * edge, so holding the button does not repeat the click.
     */
    private boolean companionMouseWasDown;
    // Win32 no-activate state and the native press queue.
    private volatile boolean nativeWinInputHooked;
    /**
     * When true, the window cannot be activated by clicks, so the focus-restoring fallback turns
     * itself off (needsFocusFallback returns the negation of this).
     */
    private volatile boolean nativeNoActivateApplied;
    /**
     * Holds the Win32 handle of the companion window, kept so the original window procedure can be
     * put back before the window is destroyed.
     */
    private volatile long companionHwnd;
    /**
     * Holds the window procedure that was replaced; the proxy procedure forwards every message to
     * it. Zero means no replacement is installed.
     */
    private volatile long oldWndProc;
    /**
     * Holds the LWJGL WindowProc object whose native address is installed as the window procedure,
     * so it stays reachable while in use.
     */
    private Object nativeWndProcCallback;
    /**
     * The GLFW callbacks are kept in fields so the lambda objects passed to GLFW stay referenced
     * for the window's lifetime.
     */
    private GLFWMouseButtonCallbackI glfwMouseCallback;
    private GLFWWindowFocusCallbackI glfwFocusCallback;
    /**
     * When true, the GLFW mouse callback delivers presses and polling is skipped, so one press is
     * not handled twice.
     */
    private volatile boolean glfwPointerHooked;
    private volatile boolean hotbarSelectLogged;
    /**
     * Holds presses in window coordinates. The WndProc proxy and GLFW callbacks add to it, and the
     * tick or the mouse callback drains it; the concurrent queue lets these run on different
     * threads.
     */
    private final ConcurrentLinkedQueue<PointerPress> pointerPresses = new ConcurrentLinkedQueue<>();
    /**
     * Holds the time and position of the last accepted press, used by queueNativePointerPress to
     * drop a second report of the same press.
     */
    private volatile long lastNativePressNs;
    private volatile int lastNativePressX = Integer.MIN_VALUE, lastNativePressY = Integer.MIN_VALUE;
    /**
     * Set by requestDeferredMinecraftFocusRestore and cleared once the game window reports focus
     * again.
     */
    private volatile boolean focusRestorePending;
    /**
     * Holds the earliest nanoTime at which the next attempt to refocus the game window may run.
     */
    private volatile long focusRestoreAfterNs;
    /**
     * Holds the companion focus state from the previous tick, so the fallback focus policy can
     * tell a fresh focus gain from continued focus.
     */
    private volatile boolean companionWasFocused;
    /**
     * LWJGL keeps the current GL capabilities per thread, so each context's capabilities are
     * stored and set again whenever that context is made current.
     */
    private volatile Object mainCaps;
    private volatile Object companionCaps;

    // OpenGl resources
    private Gl gl;
    private int program;
    private int vao;
    private int vbo;
    /**
     * A 1x1 white texture. The shader multiplies texture colour by vertex colour, so drawing this
     * texture gives a solid fill, and it also stands in for button art that failed to load.
     */
    private int whiteTex;
    /**
     * Points at whichever texture the top strip shows, either captureTex or PcIndependentHotbar's
     * texture; this field never deletes what it points at.
     */
    private int hotbarTex, hotbarW, hotbarH;
    // The framebuffer crop's own texture; hotbarTex also takes PcIndependentHotbar's.
    private int captureTex, captureW, captureH;
    /**
     * Holds a 128x128 texture, one texel per map pixel, refreshed by uploadMapTexture.
     */
    private int mapTex;
    /**
     * Holds a 640x62 transparent texture with the coordinate text, redrawn only when the text
     * changes.
     */
    private int coordTex;
    // Button / arrow art (loaded from resources).
    private int texArrow, texCraft, texInventory, texKeyboard, texPause, texSettings, texDebug;
    /**
     * Holds the text last drawn into coordTex; setting it to empty forces the next upload.
     */
    private String lastCoordText = "";
    private final PcMap pcMap = new PcMap();
    /**
     * Throttles map sampling to once every 50 ms.
     */
    private long lastMapUpdateNs;
    private volatile float playerYaw;
    /**
     * These fields are written by the tick and read by the draw code and the map; they keep their
     * last value when the player cannot be read.
     */
    private volatile int playerX, playerY, playerZ; // integer block coords for the readout
    /**
     * These three values come from the properties file read in loadPcConfig and stay at their
     * defaults if reading fails early.
     */
    private volatile boolean bottomFullscreen;
    private volatile boolean bottomAspect43;
    private volatile String bottomMonitorSetting = "auto";

    @Override
    public void onInitializeClient() {
        // Makes a second call to this method do nothing.
        if (started) return;
        started = true;
        loadPcConfig();
        log("Native PC 3DS window 0.3.0 armed; no-activate dual-display input + direct screen toggles + single-touch latch active");

        // The scheduler is a fallback used only when registering the Fabric end-of-tick callback
        // throws.
        if (!registerFabricClientTickHook()) {
            log("Fabric END_CLIENT_TICK hook unavailable; using Minecraft-thread scheduler fallback");
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "DualScreenHUD-PC-Native-Scheduler");
                t.setDaemon(true);
                return t;
            });
            // Runs at about 30 Hz after a one-second delay. renderQueued is set when a tick is
            // handed to the game thread and cleared in that tick's finally block, so at most one
            // such tick waits at a time however slow the game thread is.
            scheduler.scheduleAtFixedRate(() -> {
                if (!renderQueued.compareAndSet(false, true)) return;
                runOnMinecraftThread(() -> {
                    try {
                        guardedNativeTick();
                    } finally {
                        renderQueued.set(false);
                    }
                });
            }, 1000, 33, TimeUnit.MILLISECONDS);
        }
    }

    private void guardedNativeTick() {
        // A second entry while a tick is running returns at once instead of nesting GL context
        // switches.
        if (!nativeTickRunning.compareAndSet(false, true)) return;
        try {
            tickNativeWindow();
        } catch (Throwable t) {
            log("native window tick failed: " + t.getClass().getSimpleName() + ": " + msg(t));
            // A step that failed while the bottom window's context was current would leave it in
            // place, so Minecraft's context and capabilities are put back here.
            if (mainWindow != 0L) {
                try {
                    glfw("glfwMakeContextCurrent", new Class<?>[]{long.class}, mainWindow);
                    if (mainCaps != null) invokeStatic("org.lwjgl.opengl.GL", "setCapabilities", new Class<?>[]{mainCaps.getClass()}, mainCaps);
                } catch (Throwable ignored) {}
            }
        } finally {
            // Cleared in finally so a tick that threw does not block every later tick.
            nativeTickRunning.set(false);
        }
    }

    private boolean registerFabricClientTickHook() {
        try {
            // Every client tick end then runs guardedNativeTick on the game thread; no scheduler
            // is made in that case.
            ClientTickEvents.END_CLIENT_TICK.register(client -> guardedNativeTick());
            log("Fabric END_CLIENT_TICK hook registered directly");
            return true;
        } catch (Throwable t) {
            log("Fabric direct tick hook registration failed: " + msg(t));
            return false;
        }
    }

    // ------------------------------------------------------------------------
    // Main tick (runs in Minecraft render thread)
    // ------------------------------------------------------------------------

    private void tickNativeWindow() throws Exception {
        Object mc = getMinecraft();
        if (mc == null) return;

        // First phase: until the companion exists, each tick only tries to resolve the game's
        // window and create the companion, then returns; drawing starts on the following tick.
        if (companionWindow == 0L) {
            long candidate = findMainWindow(mc);  // ask Minecraft's window FIRST
            if (candidate == 0L) {
                try {
                    // On the game thread the game's GL context is current, so the current context
                    // handle is the game window when reflection on the game object finds nothing.
                    Object ctx = invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetCurrentContext", new Class<?>[]{});
                    if (ctx instanceof Number n) candidate = n.longValue();
                } catch (Throwable ignored) {
                }
            }
            if (candidate == 0L) {
                long now = System.nanoTime();
                // 2_000_000_000 ns is two seconds between repeated waiting messages.
                if (now - lastWindowWaitLogNs > 2_000_000_000L) {
                    lastWindowWaitLogNs = now;
                    log("Waiting for Minecraft GLFW window/context handle");
                }
                return;
            }
            log("Minecraft GLFW handle resolved: 0x" + Long.toHexString(candidate) + "; creating shared " + W + "x" + H + " PC window");
            createWindow(candidate);
            return;
        }

        // A close request on the companion destroys it; companionWindow becomes zero, so a later
        // tick creates it again.
        if (glfwBool("glfwWindowShouldClose", new Class<?>[]{long.class}, companionWindow)) {
            destroyWindow();
            return;
        }

        Object player = findPlayer(mc);
        Object level = findLevel(mc);
        // Runs every tick, so the pause-on-lost-focus option is kept off even if something sets it
        // again.
        keepGameplayActiveWhileCompanionUsed(mc);
        // Presses queued since the last tick are handled before polling so one press is not also
        // picked up as a polled edge.
        drainNativePointerPresses();
        // Polling is the path of last resort, used only when neither the GLFW mouse callback nor
        // the WndProc hook is installed.
        if (!glfwPointerHooked && !nativeWinInputHooked) pollCompanionPointer();
        enforceFallbackDualWindowFocusPolicy();
        performDeferredMinecraftFocusRestore();

        if (player != null) {
            // Each coordinate falls back to its previous value when the named method is absent or
            // fails.
            playerX = intMethod(player, new String[]{"getBlockX"}, playerX);
            playerY = intMethod(player, new String[]{"getBlockY"}, playerY);
            playerZ = intMethod(player, new String[]{"getBlockZ"}, playerZ);
            playerYaw = yawValue(player, playerYaw);
            if (!playerResolveLogged) {
                playerResolveLogged = true;
                log("Live PC player resolved: " + player.getClass().getName() + " coords=" + playerX + "," + playerY + "," + playerZ);
            }
        }

        // The hotbar is copied while the game's context is still current, because the copy reads
        // the game's framebuffer.
        captureMinecraftHotbar(mc);
        // glFlush submits the copy before the other context samples the shared texture; commands
        // queued in one context are not otherwise ordered against another.
        if (gl != null) gl.flush();

        long nowNs = System.nanoTime();
        // Sampling waits 50 ms between runs, giving at most 20 samples per second, and needs both
        // a player and a level.
        if (player != null && level != null && nowNs - lastMapUpdateNs >= 50_000_000L) { // 20 samples/s
            pcMap.sample(level, playerX, playerZ, 224);
            lastMapUpdateNs = nowNs;
        }

        // Reads the game context's capabilities fresh each tick so exactly those are restored
        // after drawing.
        Object mainTls = invokeStatic("org.lwjgl.opengl.GL", "getCapabilities", new Class<?>[]{});
        glfw("glfwMakeContextCurrent", new Class<?>[]{long.class}, companionWindow);
        // Sets the companion's own capabilities right after switching so the GL calls below
        // resolve against the companion context.
        if (companionCaps != null) {
            invokeStatic("org.lwjgl.opengl.GL", "setCapabilities", new Class<?>[]{companionCaps.getClass()}, companionCaps);
        }

        // The map texture is re-uploaded only when PcMapStartupRefresh.shouldUpload returns true
        // for the current map.
        if (PcMapStartupRefresh.shouldUpload(pcMap)) uploadMapTexture();
        uploadCoordinatesIfChanged();

        // A framebuffer size of zero or less, for example while minimised, falls back to 640x480
        // so the viewport is never empty.
        int drawableW = framebufferDim(companionWindow, true);
        int drawableH = framebufferDim(companionWindow, false);
        if (drawableW <= 0 || drawableH <= 0) {
            drawableW = W;
            drawableH = H;
        }

        // The full framebuffer is cleared black first; the content viewport then limits drawing,
        // so any 4:3 letterbox bars stay black.
        gl.viewport(0, 0, drawableW, drawableH);
        gl.clearColor(0f, 0f, 0f, 1f);
        gl.clear();
        int[] vp = contentViewport(drawableW, drawableH);
        gl.viewport(vp[0], vp[1], vp[2], vp[3]);
        // Runs with the companion context current, before the hotbar fields are read, so the
        // texture handed to the draw is the one just uploaded.
        PcIndependentHotbar.uploadPendingOnCompanionContext();
        // In hide-top-HUD mode the hotbar fields are re-read after the upload, because
        // PcIndependentHotbar's texture handle or size may have changed.
        if (PcHudConfig.shouldHideTopHud()) {
            hotbarTex = PcIndependentHotbar.texture();
            hotbarW = PcIndependentHotbar.width();
            hotbarH = PcIndependentHotbar.height();
        }
        drawLayout();
        glfw("glfwSwapBuffers", new Class<?>[]{long.class}, companionWindow);

        // The game's context and capabilities are put back last so the game's own rendering
        // continues on the correct context.
        glfw("glfwMakeContextCurrent", new Class<?>[]{long.class}, mainWindow);
        if (mainTls != null) {
            invokeStatic("org.lwjgl.opengl.GL", "setCapabilities", new Class<?>[]{mainTls.getClass()}, mainTls);
        }
    }

    // ------------------------------------------------------------------------
    // Window creation
    // ------------------------------------------------------------------------

    private void createWindow(long mainWindow) throws Exception {
        // Records the game's handle and, while the game's context is still current, its
        // capabilities for later restoration.
        this.mainWindow = mainWindow;
        mainCaps = invokeStatic("org.lwjgl.opengl.GL", "getCapabilities", new Class<?>[]{});
        // The companion context copies the game context's version, profile and
        // forward-compatibility so the two can share objects; a zero major or profile means the
        // value is left to GLFW's defaults.
        int major = glfwInt("glfwGetWindowAttrib", new Class<?>[]{long.class, int.class}, mainWindow, GLFW.GLFW_CONTEXT_VERSION_MAJOR);
        int minor = glfwInt("glfwGetWindowAttrib", new Class<?>[]{long.class, int.class}, mainWindow, GLFW.GLFW_CONTEXT_VERSION_MINOR);
        int profile = glfwInt("glfwGetWindowAttrib", new Class<?>[]{long.class, int.class}, mainWindow, GLFW.GLFW_OPENGL_PROFILE);
        int forward = glfwInt("glfwGetWindowAttrib", new Class<?>[]{long.class, int.class}, mainWindow, GLFW.GLFW_OPENGL_FORWARD_COMPAT);
        glfw("glfwDefaultWindowHints", new Class<?>[]{});
        if (major > 0) glfw("glfwWindowHint", new Class<?>[]{int.class, int.class}, GLFW.GLFW_CONTEXT_VERSION_MAJOR, major);
        if (minor >= 0) glfw("glfwWindowHint", new Class<?>[]{int.class, int.class}, GLFW.GLFW_CONTEXT_VERSION_MINOR, minor);
        if (profile != 0) glfw("glfwWindowHint", new Class<?>[]{int.class, int.class}, GLFW.GLFW_OPENGL_PROFILE, profile);
        glfw("glfwWindowHint", new Class<?>[]{int.class, int.class}, GLFW.GLFW_OPENGL_FORWARD_COMPAT, forward);
        // GLFW_FALSE for focus-on-show stops the new window from taking focus from the game when
        // it appears.
        glfw("glfwWindowHint", new Class<?>[]{int.class, int.class}, GLFW.GLFW_FOCUS_ON_SHOW, GLFW_FALSE);
        glfw("glfwWindowHint", new Class<?>[]{int.class, int.class}, GLFW.GLFW_RESIZABLE, 1); // resizable companion
        // The last argument is the game window, so the new context shares textures and buffers
        // with it; no monitor is passed, so the window starts windowed.
        long window = ((Number) invokeStatic("org.lwjgl.glfw.GLFW", "glfwCreateWindow", new Class<?>[]{int.class, int.class, CharSequence.class, long.class, long.class}, W, H, "Dual-screen HUD (PC) - Minecraft 26.2 (0.3.0)", 0L, mainWindow)).longValue();
        // A zero handle means GLFW could not create the window; the exception reaches
        // guardedNativeTick, which restores the game context.
        if (window == 0L) throw new IllegalStateException("glfwCreateWindow returned 0");
        companionWindow = window;
        glfw("glfwMakeContextCurrent", new Class<?>[]{long.class}, window);
        // createCapabilities must run with the new context current; the result is kept and set
        // again on every later switch.
        companionCaps = invokeStatic("org.lwjgl.opengl.GL", "createCapabilities", new Class<?>[]{});
        // An interval of 1 syncs the companion's swaps to the display refresh.
        glfw("glfwSwapInterval", new Class<?>[]{int.class}, 1);
        gl = new Gl();
        // Renderer setup, display placement and input hooks all run while the companion context is
        // current, which initRenderer needs for its GL calls.
        initRenderer();
        applyBottomDisplayPolicy();
        applyWindowsDualWindowPolicy();
        installGlfwInputCallbacks();
        // Creation ends by handing back the game's context and capabilities, as every tick does.
        glfw("glfwMakeContextCurrent", new Class<?>[]{long.class}, mainWindow);
        if (mainCaps != null) {
            invokeStatic("org.lwjgl.opengl.GL", "setCapabilities", new Class<?>[]{mainCaps.getClass()}, mainCaps);
        }
        log("Native PC window created with shared OpenGL context " + major + "." + minor + " profile=" + profile);
    }

    private void initRenderer() throws Exception {
        // Positions arrive already in clip space, so the vertex shader only passes uv and colour
        // through; the fragment shader multiplies texture by vertex colour, which tints art or
        // fills with whiteTex.
        String vs = "#version 330 core\n" +
                "layout(location=0) in vec2 p;layout(location=1) in vec2 uv;layout(location=2) in vec4 c;" +
                "out vec2 vuv;out vec4 vc;void main(){gl_Position=vec4(p,0,1);vuv=uv;vc=c;}";
        String fs = "#version 330 core\n" +
                "in vec2 vuv;in vec4 vc;out vec4 o;uniform sampler2D tex0;" +
                "void main(){o=texture(tex0,vuv)*vc;}";
        program = gl.createProgram(vs, fs);
        vao = gl.genVao();
        vbo = gl.genBuffer();
        gl.bindVao(vao);
        gl.bindArrayBuffer(vbo);
        // 24 * 4 * 2 = 192 bytes holds 48 floats: six vertices of eight floats, one quad. A
        // triangle uses the first 24 floats.
        gl.allocArrayBuffer(24L * 4L * 2L);
        gl.enableAttrib(0);
        // Each vertex is 32 bytes: position at offset 0, uv at 8, RGBA colour at 16, matching the
        // layout locations in the vertex shader.
        gl.attrib(0, 2, 8 * 4, 0L);
        gl.enableAttrib(1);
        gl.attrib(1, 2, 8 * 4, 8L);
        gl.enableAttrib(2);
        gl.attrib(2, 4, 8 * 4, 16L);

        // whiteTex is created before any other texture because loadTexture returns it on failure.
        whiteTex = gl.makeTexture(1, 1, rgbaBuffer(new int[]{0xFFFFFFFF}, 1, 1));
        // Starts as a transparent 128x128 texture and is filled at once from the current map
        // pixels.
        mapTex = gl.makeTexture(128, 128, rgbaBuffer(new int[128*128], 128, 128));
        uploadMapTexture();
        // Sized 640x62 to match the image uploadCoordinatesIfChanged draws, since updateTexture
        // writes the whole region.
        coordTex = gl.makeTexture(640, 62, rgbaBuffer(new int[640*62], 640, 62));
        // The new coordTex is blank, so the next draw uploads the current text again.
        lastCoordText = "";
        texArrow = loadTexture("/arrow_changer.png");
        texCraft = loadTexture("/craft_button.png");
        texInventory = loadTexture("/inventory_button.png");
        texKeyboard = loadTexture("/keyboard_button.png");
        texPause = loadTexture("/pause_button.png");
        texSettings = loadTexture("/settings_button.png");
        texDebug = loadTexture("/show_fps.png");
        // Standard source-alpha blending, so transparent parts of the art and coordinate text show
        // what lies beneath.
        gl.enableBlend();
    }

    private void loadPcConfig() {
        // The path is relative to the working directory: config/dual_screen_hud_pc.properties.
        File dir = new File("config");
        File file = new File(dir, "dual_screen_hud_pc.properties");
        Properties p = new Properties();
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) { p.load(in); }
            }
            bottomFullscreen = Boolean.parseBoolean(p.getProperty("bottomFullscreen", "false").trim());
            String aspect = p.getProperty("bottomAspect", "fit").trim().toLowerCase(Locale.ROOT);
            // Only "4:3", "4x3" and "4_3" select the 4:3 letterbox; any other value, including the
            // default "fit", stretches to the window.
            bottomAspect43 = aspect.equals("4:3") || aspect.equals("4x3") || aspect.equals("4_3");
            bottomMonitorSetting = p.getProperty("bottomMonitor", "auto").trim();
            // The file is written only when absent, with default values; an existing file is never
            // rewritten.
            if (!file.isFile()) {
                if (!dir.exists()) dir.mkdirs();
                p.setProperty("bottomFullscreen", "false");
                p.setProperty("bottomAspect", "fit");
                p.setProperty("bottomMonitor", "auto");
                try (OutputStream out = new FileOutputStream(file)) {
                    p.store(out, "DualScreenHUD PC bottom display: bottomAspect = fit or 4:3; bottomMonitor = auto or zero-based monitor index");
                }
            }
            log("PC display config: fullscreen=" + bottomFullscreen + " aspect=" + (bottomAspect43 ? "4:3" : "fit") + " monitor=" + bottomMonitorSetting);
        } catch (Throwable t) {
            log("PC display config load failed; using windowed fit defaults: " + msg(t));
        }
    }

    private void applyBottomDisplayPolicy() {
        // Runs only when the config asks for fullscreen and a companion window exists.
        if (!bottomFullscreen || companionWindow == 0L) return;
        try {
            long monitor = chooseBottomMonitor();
            if (monitor == 0L) {
                log("Bottom fullscreen requested but no GLFW monitor was resolved; keeping windowed mode");
                return;
            }
            Object mode = invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetVideoMode", new Class<?>[]{long.class}, monitor);
            if (mode == null) {
                log("Bottom fullscreen requested but GLFW video mode was unavailable; keeping windowed mode");
                return;
            }
            int mw = ((Number) mode.getClass().getMethod("width").invoke(mode)).intValue();
            int mh = ((Number) mode.getClass().getMethod("height").invoke(mode)).intValue();
            // LWJGL needs direct buffers in native byte order to receive the monitor position.
            IntBuffer mx = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            IntBuffer my = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetMonitorPos", new Class<?>[]{long.class, IntBuffer.class, IntBuffer.class}, monitor, mx, my);
            int mx0 = mx.get(0), my0 = my.get(0);
            // Borderless fullscreen: decoration is removed and the window is moved to the
            // monitor's origin and sized to its current video mode. The window is never attached
            // to the monitor, so the video mode is not changed.
            glfw("glfwSetWindowAttrib", new Class<?>[]{long.class, int.class, int.class}, companionWindow, GLFW.GLFW_DECORATED, 0);
            glfw("glfwSetWindowPos", new Class<?>[]{long.class, int.class, int.class}, companionWindow, mx0, my0);
            glfw("glfwSetWindowSize", new Class<?>[]{long.class, int.class, int.class}, companionWindow, mw, mh);
            log("Bottom display borderless fullscreen active: " + mw + "x" + mh + " at " + mx0 + "," + my0 + " aspect=" + (bottomAspect43 ? "4:3" : "fit"));
        } catch (Throwable t) {
            log("Bottom fullscreen setup failed; keeping windowed mode: " + msg(t));
        }
    }

    private long chooseBottomMonitor() throws Exception {
        // glfwGetMonitors returns a pointer buffer, read here through limit() and get(int) by
        // reflection.
        Object monitors = invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetMonitors", new Class<?>[]{});
        if (monitors == null) return 0L;
        Method limit = monitors.getClass().getMethod("limit");
        int count = ((Number) limit.invoke(monitors)).intValue();
        if (count <= 0) return 0L;
        Method get = monitors.getClass().getMethod("get", int.class);
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(((Number) get.invoke(monitors, i)).longValue());
        try {
            // A numeric setting picks that monitor when it is in range. "auto", a non-number or an
            // out-of-range index falls through to the automatic choice.
            int requested = Integer.parseInt(bottomMonitorSetting);
            if (requested >= 0 && requested < list.size()) return list.get(requested);
        } catch (Throwable ignored) {}
        long primary = 0L;
        try {
            // glfwGetWindowMonitor is non-zero only when the game window is in exclusive
            // fullscreen; otherwise the monitor is found from the window's centre.
            primary = ((Number) invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetWindowMonitor", new Class<?>[]{long.class}, mainWindow)).longValue();
        } catch (Throwable ignored) {}
        if (primary == 0L) primary = monitorContainingWindow(mainWindow, list);
        // With several monitors, the first one that is not the game's is chosen; if the game's
        // monitor is unknown (zero), that is simply the first listed. With one monitor it is used
        // directly.
        if (list.size() > 1) {
            for (long m : list) if (m != primary) return m;
        }
        return list.get(0);
    }

    private long monitorContainingWindow(long window, List<Long> monitors) {
        try {
            IntBuffer wx = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            IntBuffer wy = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetWindowPos", new Class<?>[]{long.class, IntBuffer.class, IntBuffer.class}, window, wx, wy);
            // The window centre decides the monitor. A window at (100,50) sized 1280x720 has its
            // centre at (740,410), which lies on whichever monitor rectangle contains that point.
            int cx = wx.get(0) + Math.max(1, windowDim(window, true)) / 2;
            int cy = wy.get(0) + Math.max(1, windowDim(window, false)) / 2;
            for (long monitor : monitors) {
                Object mode = invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetVideoMode", new Class<?>[]{long.class}, monitor);
                if (mode == null) continue;
                int mw = ((Number) mode.getClass().getMethod("width").invoke(mode)).intValue();
                int mh = ((Number) mode.getClass().getMethod("height").invoke(mode)).intValue();
                IntBuffer mx = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
                IntBuffer my = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
                invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetMonitorPos", new Class<?>[]{long.class, IntBuffer.class, IntBuffer.class}, monitor, mx, my);
                if (cx >= mx.get(0) && cx < mx.get(0) + mw && cy >= my.get(0) && cy < my.get(0) + mh) return monitor;
            }
        } catch (Throwable ignored) {}
        // Zero is returned when no monitor contains the centre or a call fails.
        return 0L;
    }

    private int[] contentViewport(int w, int h) {
        // In fit mode the whole framebuffer is used. In 4:3 mode the largest centred 4:3 rectangle
        // is used: a 1920x1080 framebuffer gives height 1440 at full width, which is too tall, so
        // it becomes 1440x1080 at offset (240,0).
        if (!bottomAspect43) return new int[]{0, 0, w, h};
        int cw = w, ch = (int) Math.round(w * 3.0 / 4.0);
        if (ch > h) { ch = h; cw = (int) Math.round(h * 4.0 / 3.0); }
        // Each side is kept at least 1 so glViewport never gets an empty size.
        return new int[]{Math.max(0, (w - cw) / 2), Math.max(0, (h - ch) / 2), Math.max(1, cw), Math.max(1, ch)};
    }

    /**
     * Maps window coordinates to the logical 640x480 layout with the same letterbox as
     * contentViewport. With 4:3 in a 1920x1080 window, (1200,540) becomes ((1200-240)*640/1440,
     * 540*480/1080) = (426.67, 240). A point in the black bars, or a zero-sized window, gives null
     * and the press is ignored.
     */
    private double[] logicalPointFromWindow(double winX, double winY, int ww, int wh) {
        if (ww <= 0 || wh <= 0) return null;
        if (!bottomAspect43) return new double[]{winX * W / ww, winY * H / wh};
        double cw = ww, ch = ww * 3.0 / 4.0;
        if (ch > wh) { ch = wh; cw = wh * 4.0 / 3.0; }
        double ox = (ww - cw) / 2.0, oy = (wh - ch) / 2.0;
        if (winX < ox || winX >= ox + cw || winY < oy || winY >= oy + ch) return null;
        return new double[]{(winX - ox) * W / cw, (winY - oy) * H / ch};
    }

    private int loadTexture(String resource) {
        // Resources are read from the mod's classpath; a missing resource, an unreadable image or
        // any failure returns whiteTex so drawing still works.
        try (InputStream in = PcNativeMod.class.getResourceAsStream(resource)) {
            if (in == null) return whiteTex;
            BufferedImage img = ImageIO.read(in);
            if (img == null) return whiteTex;
            return gl.makeTexture(img.getWidth(), img.getHeight(), imageBuffer(img));
        } catch (Throwable t) {
            return whiteTex;
        }
    }

    // ------------------------------------------------------------------------
    // Minecraft content capture
    // ------------------------------------------------------------------------

    private void captureMinecraftHotbar(Object mc) {
        // In hide-top-HUD mode the hotbar image comes from PcIndependentHotbar and the game
        // framebuffer is not read at all.
        if (PcHudConfig.shouldHideTopHud()) {
            // Hotbar-only mode renders its own hotbar image.
            PcIndependentHotbar.update(mc);
            hotbarTex = PcIndependentHotbar.texture();
            hotbarW = PcIndependentHotbar.width();
            hotbarH = PcIndependentHotbar.height();
            return;
        }
        try {
            int mainW = framebufferDim(mainWindow, true), mainH = framebufferDim(mainWindow, false);
            if (mainW <= 0 || mainH <= 0) return;
            // The GUI scale is the game framebuffer size divided by the GUI's scaled size; a
            // result of 0.1 or less is treated as 1.
            double gs = findGuiScale(mc, mainW, mainH);
            if (gs <= 0.1) gs = 1.0;
            // Window/framebuffer rounding can report scales like x1.999/x2.001.
            // Treat those as the integer Minecraft scale.
            double rounded = Math.rint(gs);
            // A scale within 0.12 of a whole number snaps to it: 2.96 becomes 3, while 2.5 stays
            // 2.5.
            if (rounded >= 1.0 && Math.abs(gs - rounded) < 0.12) gs = rounded;
            // The vanilla hotbar is 182x22 GUI pixels, so at scale 3 the crop is 546x66. It is
            // never smaller than 182x22 and never larger than the framebuffer.
            int srcW = Math.max(182, (int) Math.round(182.0 * gs));
            int srcH = Math.max(22, (int) Math.round(22.0 * gs));
            srcW = Math.min(srcW, mainW);
            srcH = Math.min(srcH, mainH);
            // The crop is centred horizontally. A source y of 0 is the bottom row, because OpenGL
            // framebuffer coordinates start at the bottom, and that is where the hotbar sits.
            int srcX = Math.max(0, (mainW - srcW) / 2);
            int srcY = 0;
            if (!hotbarCaptureLogged) {
                hotbarCaptureLogged = true;
                log("Hotbar framebuffer capture resolved: framebuffer=" + mainW + "x" + mainH +
                        " guiScale=" + String.format(Locale.ROOT, "%.2f", gs) +
                        " source=" + srcW + "x" + srcH + " at " + srcX + "," + srcY);
            }
            // A new texture with uninitialised storage is made whenever the crop size changes, in
            // place of the old one, and the copy then fills it.
            if (captureTex == 0 || srcW != captureW || srcH != captureH) {
                if (captureTex != 0) gl.deleteTexture(captureTex);
                captureW = srcW;
                captureH = srcH;
                captureTex = gl.makeTexture(srcW, srcH, null);
            }
            // The hotbar fields point at the capture texture before the copy so the draw uses it
            // even on the tick the texture was recreated.
            hotbarTex = captureTex;
            hotbarW = captureW;
            hotbarH = captureH;
            gl.bindTexture(hotbarTex);
            // PC crop rectangle adapts from the vanilla bar and GUI scale itself.
            gl.copyTexFromFramebuffer(srcX, srcY, srcW, srcH);
        } catch (Throwable t) {
            // Failures are logged only on ticks whose nanoTime value divides by 97, which thins a
            // repeating error to an occasional line.
            if (System.nanoTime() % 97L == 0L) log("hotbar capture skipped: " + msg(t));
        }
    }

    private void uploadMapTexture() {
        // gl is null before the first window is created; the map keeps its dirty flag until an
        // upload actually runs.
        if (gl == null) return;
        gl.bindTexture(mapTex);
        // The pixels come from PcMapFullPage.displayPixels for this map, and rgbaBuffer flips them
        // for OpenGL. Clearing dirty afterwards records that the texture matches them.
        gl.updateTexture(128, 128, rgbaBuffer(PcMapFullPage.displayPixels(pcMap), 128, 128));
        pcMap.dirty = false;
    }

    private void uploadCoordinatesIfChanged() {
        // When PcHudParity.uploadCoordinates returns true, this built-in text rendering is skipped
        // for that tick.
        if (PcHudParity.uploadCoordinates(this)) return;
        String coords = "X: " + playerX + ", Y: " + playerY + ", Z: " + playerZ;
        // The texture is redrawn only when the text changes, for example when a block coordinate
        // changes, not on every tick.
        if (coords.equals(lastCoordText) || gl == null) return;
        lastCoordText = coords;
        BufferedImage img = new BufferedImage(640, 62, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Src composite makes the transparent fill replace pixels instead of blending, so the
        // background is fully transparent around the text.
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, 640, 62);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 25));
        FontMetrics fm = g.getFontMetrics();
        // Centres the text: the x offset is half the leftover width, and the baseline is half the
        // leftover height plus the ascent. The string is white and is drawn tinted by an opaque
        // white vertex colour.
        g.drawString(coords, (640 - fm.stringWidth(coords)) / 2, (62 - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        gl.bindTexture(coordTex);
        gl.updateTexture(640, 62, imageBuffer(img));
    }

    // ------------------------------------------------------------------------
    // Layout drawing
    // ------------------------------------------------------------------------

    private void drawLayoutOriginal() {
        // Layers are drawn back to front in logical coordinates with y pointing down, so later
        // calls cover earlier ones. This one is the grey background.
        rect(0, 0, W, H, 0xFFA9A7AA);
        // The hotbar image is stretched to 630x76 whatever its captured size; without a texture a
        // dark placeholder fills the strip.
        if (hotbarTex != 0) tex(hotbarTex, 5, 5, 630, 76, 0xFFFFFFFF);
        else rect(5, 5, 630, 76, 0xFF4E4C43);
        // Divider strips and the coordinate band: a 4-pixel line at 94, the 62-pixel band from 98
        // to 160, and another line at 160 above the button area.
        rect(0, 94, W, 4, 0xFF9A989B);
        rect(0, 98, W, 62, 0xFF373737);
        if (coordTex != 0) tex(coordTex, 0, 98, W, 62, 0xFFFFFFFF);
        rect(0, 160, W, 4, 0xFFBEBCBE);
        // The frame is three nested rectangles: the full 272 square, a darker one inset by 3, and
        // a light one inset by 17 that the map texture then covers.
        rect(MAP_X, MAP_Y, MAP_W, MAP_H, 0xFFDCC396);
        rect(MAP_X + 3, MAP_Y + 3, MAP_W - 6, MAP_H - 6, 0xFF978464);
        rect(MAP_X + 17, MAP_Y + 17, MAP_W - 34, MAP_H - 34, 0xFFDCC396);
        // PcMapFrameOverlay draws after the frame and before the map texture, so the map covers
        // any of its output that falls in the inner area.
        PcMapFrameOverlay.draw(this);
        tex(mapTex, MAP_X + 17, MAP_Y + 17, MAP_W - 34, MAP_H - 34, 0xFFFFFFFF);
        // The marker is drawn after the map so it sits on top of the terrain.
        drawPlayerArrow();

        // Bottom-right mode switcher: exactly one button set is visible at a time,
        // and the arrow toggles between those two modes on touch.
        if (!secondaryPage) {
            tex(texInventory, BTN_X, BTN_Y0, BTN_W, BTN_H, 0xFFFFFFFF);
            tex(texCraft,     BTN_X, BTN_Y0 + BTN_STEP, BTN_W, BTN_H, 0xFFFFFFFF);
            tex(texPause,     BTN_X, BTN_Y0 + BTN_STEP * 2, BTN_W, BTN_H, 0xFFFFFFFF);
        } else {
            tex(texKeyboard,  BTN_X, BTN_Y0, BTN_W, BTN_H, 0xFFFFFFFF);
            tex(texSettings,  BTN_X, BTN_Y0 + BTN_STEP, BTN_W, BTN_H, 0xFFFFFFFF);
            tex(texDebug,     BTN_X, BTN_Y0 + BTN_STEP * 2, BTN_W, BTN_H, 0xFFFFFFFF);
        }
        // The arrow is drawn on both pages because it is the only way back to the other button
        // set.
        tex(texArrow, ARROW_X, ARROW_Y, ARROW_W, ARROW_H, 0xFFFFFFFF);
        // PcBottomVisibilityOverlay is applied last in the base layout, over everything drawn
        // above.
        PcBottomVisibilityOverlay.apply(this);
    }

    private void drawPlayerArrow() {
        // When PcHudParity.drawPlayerMarker returns true, the built-in triangle is not drawn.
        if (PcHudParity.drawPlayerMarker(this)) return;
        // Map pixels are one block each, offset from the page origin. Before the first page these
        // return -1, which the range check below rejects.
        int pxLocal = pcMap.playerPixelX(playerX);
        int pzLocal = pcMap.playerPixelZ(playerZ);
        // No marker is drawn once the player stands outside the current 128-block page.
        if (pxLocal < 0 || pzLocal < 0 || pxLocal >= 128 || pzLocal >= 128) return;
        // The marker centre is the middle of the player's map pixel scaled to the 238-pixel map
        // area. For pixel 64, cx = 89 + 64.5 * 238 / 128 = 208.9.
        float cx = MAP_X + 17 + ((pxLocal + 0.5f) * (MAP_W - 34) / 128f);
        float cy = MAP_Y + 17 + ((pzLocal + 0.5f) * (MAP_H - 34) / 128f);
        double yawRad = Math.toRadians(playerYaw);
        // Yaw 0 gives the direction (0,1), down the screen toward +Z. Yaw 90 gives (-1,0), toward
        // -X. Screen y grows downward, matching map rows that grow with z.
        float dx = (float) -Math.sin(yawRad);
        float dy = (float) Math.cos(yawRad);
        // (px, py) is the direction turned a quarter turn, used to spread the base of the triangle
        // sideways.
        float px = -dy;
        float py = dx;

        // The triangle reaches 9 pixels ahead of the centre, and its base sits 5 pixels behind
        // with a half-width of 5, giving a 14-pixel long, 10-pixel wide arrow.
        float tipLen = 9f;
        float baseHalf = 5f;
        float baseBack = 5f;
        float tipX = cx + dx * tipLen;
        float tipY = cy + dy * tipLen;
        float baseCx = cx - dx * baseBack;
        float baseCy = cy - dy * baseBack;
        float b1x = baseCx + px * baseHalf;
        float b1y = baseCy + py * baseHalf;
        float b2x = baseCx - px * baseHalf;
        float b2y = baseCy - py * baseHalf;

        // A white triangle is drawn first. The black one on top is 1 pixel lower with its base
        // corners 1 pixel further in, so the white shows only along the uncovered edges as an
        // outline.
        tri(tipX, tipY, b1x, b1y, b2x, b2y, 0xFFFFFFFF);
        tri(tipX, tipY + 1f, b1x + px * -1f, b1y + py * -1f + 1f,
                b2x - px * -1f, b2y - py * -1f + 1f, 0xFF000000);
    }

    // ------------------------------------------------------------------------
    // Companion-window touch input (polled; works without touching the main window)
    // ------------------------------------------------------------------------

    private void installGlfwInputCallbacks() {
        try {
            // Runs during GLFW event processing. It ignores presses while the WndProc hook is
            // installed, because that hook already queues them. Otherwise it queues the press at
            // the cursor and handles it at once instead of waiting for the next tick.
            glfwMouseCallback = (win, button, action, mods) -> {
                if (nativeWinInputHooked) return;
                if (win != companionWindow || button != GLFW.GLFW_MOUSE_BUTTON_LEFT || action != GLFW.GLFW_PRESS) return;
                queueNativePointerFromGlfwCursor();
                drainNativePointerPresses();
                if (needsFocusFallback()) requestDeferredMinecraftFocusRestore();
            };
            // Set through LWJGL directly rather than reflection; an exception here leaves
            // glfwPointerHooked false, so polling stays the input path.
            GLFW.glfwSetMouseButtonCallback(companionWindow, glfwMouseCallback);
            glfwPointerHooked = true;
            log("GLFW direct mouse/touch press callback installed; first press is captured exactly once");
        } catch (Throwable t) {
            glfwPointerHooked = false;
            log("GLFW direct mouse callback unavailable; retaining polling fallback: " + msg(t));
        }
        try {
            // When the companion gains focus without the no-activate style, the press that caused
            // it is queued and a refocus of the game window is scheduled. If the mouse callback
            // reports the same press too, queueNativePointerPress drops the duplicate.
            glfwFocusCallback = (win, focused) -> {
                if (win != companionWindow) return;
                if (focused && !nativeNoActivateApplied) {
                    Object mc = getMinecraft();
                    if (mc != null) keepGameplayActiveWhileCompanionUsed(mc);
                    queueNativePointerFromGlfwCursor();
                    requestDeferredMinecraftFocusRestore();
                }
            };
            GLFW.glfwSetWindowFocusCallback(companionWindow, glfwFocusCallback);
            log("GLFW direct focus callback installed");
        } catch (Throwable t) {
            log("GLFW direct focus callback unavailable: " + msg(t));
        }
    }

    private void pollCompanionPointer() {
        if (companionWindow == 0L) return;
        try {
            // Only the left button's up-to-down transition counts as a press.
            boolean down = glfwInt("glfwGetMouseButton", new Class<?>[]{long.class, int.class}, companionWindow, GLFW_MOUSE_LEFT) == GLFW.GLFW_PRESS;
            if (down && !companionMouseWasDown) {
                handleMouseClick();
            }
            companionMouseWasDown = down;
        } catch (Throwable t) {
            // Logs when the previous state was up; the state is then reset to up.
            if (!companionMouseWasDown) {
                log("PC pointer polling unavailable: " + msg(t));
            }
            companionMouseWasDown = false;
        }
    }

    private void applyWindowsDualWindowPolicy() {
        // Starts false so every exit path that does not reach the no-activate step leaves the
        // focus fallback enabled.
        nativeNoActivateApplied = false;
        try {
            // Keep AUTO_ICONIFY off on the main window and FOCUS_ON_SHOW off on the
            // companion, so focus moving between the windows does not minimize either.
            try { glfw("glfwSetWindowAttrib", new Class<?>[]{long.class, int.class, int.class}, mainWindow, GLFW.GLFW_AUTO_ICONIFY, 0); } catch (Throwable ignored) {}
            try { glfw("glfwSetWindowAttrib", new Class<?>[]{long.class, int.class, int.class}, companionWindow, GLFW.GLFW_FOCUS_ON_SHOW, 0); } catch (Throwable ignored) {}

            // On systems other than Windows only the two GLFW attributes apply, and the focus
            // fallback stays active.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (!os.contains("win")) return;

            // Reached through reflection on LWJGL's Win32 bindings, so the class is only loaded on
            // Windows.
            long hwnd = ((Number) Class.forName("org.lwjgl.glfw.GLFWNativeWin32")
                    .getMethod("glfwGetWin32Window", long.class).invoke(null, companionWindow)).longValue();
            if (hwnd == 0L) throw new IllegalStateException("glfwGetWin32Window returned 0");
            companionHwnd = hwnd;

            Class<?> user32 = Class.forName("org.lwjgl.system.windows.User32");
            Method getExStyle = findWindowLongMethod(user32, true);
            Method setExStyle = findWindowLongMethod(user32, false);
            Method setWindowPos = findStaticMethod(user32, "setwindowpos", 7);
            if (getExStyle == null || setExStyle == null) {
                throw new NoSuchMethodException("User32 Get/SetWindowLong or Get/SetWindowLongPtr");
            }
            // The extended style is a 32-bit value; masking keeps a sign-extended result positive
            // before the no-activate bit is added.
            long ex = getWindowLongValue(getExStyle, hwnd, GWL_EXSTYLE) & 0xFFFF_FFFFL;
            ex |= WS_EX_NOACTIVATE;
            setWindowLongValue(setExStyle, hwnd, GWL_EXSTYLE, ex);
            if (setWindowPos != null) {
                // SWP_FRAMECHANGED makes Windows apply the changed style. The other flags keep the
                // position, size, stacking order and activation as they are.
                try { setWindowPos.invoke(null, hwnd, 0L, 0, 0, 0, 0, SWP_FRAMECHANGED | SWP_NOMOVE | SWP_NOSIZE | SWP_NOZORDER | SWP_NOACTIVATE); } catch (Throwable ignored) {}
            }
            // From here the no-activate style holds even if the window procedure hook below fails.
            nativeNoActivateApplied = true;

            // WndProc interception is optional; a failure here must not undo the
            // WS_EX_NOACTIVATE style applied above. GLFW callbacks then remain
            // the input path.
            try {
                // The window procedure is replaced only through a setter whose value is a 64-bit
                // long, since the procedure address is a pointer.
                if (setExStyle.getParameterTypes().length == 3
                        && setExStyle.getParameterTypes()[2] == long.class) {
                    installWin32NoActivateWndProc(user32, setExStyle);
                } else {
                    log("WS_EX_NOACTIVATE applied through User32 SetWindowLong; pointer-sized WndProc hook not required for first-tap input");
                }
            } catch (Throwable optionalWndProc) {
                nativeWinInputHooked = false;
                log("WS_EX_NOACTIVATE active; optional WndProc interception unavailable: " + msg(optionalWndProc));
            }
            noActivateLogged = true;
            log("Windows no-activate policy active; bottom input will not steal Minecraft focus or trigger F11 flicker");
        } catch (Throwable t) {
            nativeWinInputHooked = false;
            // When the handle was found before the failure, the same style change is tried again
            // through the Java foreign function API.
            if (companionHwnd != 0L && applyWin32NoActivateViaForeignApi(companionHwnd)) {
                nativeNoActivateApplied = true;
                noActivateLogged = true;
                log("Windows no-activate policy active through Java 25 FFM/User32 fallback; bottom input will not steal Minecraft focus or trigger F11 flicker");
                return;
            }
            nativeNoActivateApplied = false;
            log("Windows native no-activate policy unavailable; using focus fallback: " + msg(t));
        }
    }

    /**
     * Calls user32's GetWindowLongW and SetWindowLongW through java.lang.foreign, reached by
     * reflection so the class still loads where those types are absent. It returns true only when
     * a re-read of the style shows the no-activate bit set.
     */
    private static boolean applyWin32NoActivateViaForeignApi(long hwnd) {
        try {
            Class<?> arenaCls = Class.forName("java.lang.foreign.Arena");
            Class<?> slCls = Class.forName("java.lang.foreign.SymbolLookup");
            Class<?> linkerCls = Class.forName("java.lang.foreign.Linker");
            Class<?> layoutCls = Class.forName("java.lang.foreign.MemoryLayout");
            Class<?> valueCls = Class.forName("java.lang.foreign.ValueLayout");
            Class<?> descCls = Class.forName("java.lang.foreign.FunctionDescriptor");
            Class<?> segCls = Class.forName("java.lang.foreign.MemorySegment");

            // An automatic arena lets the library lookup be released by the garbage collector.
            Object arena = arenaCls.getMethod("ofAuto").invoke(null);
            Method libraryLookup = null;
            // Finds the static libraryLookup(String, Arena) overload by shape, since SymbolLookup
            // has several overloads.
            for (Method m : slCls.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equals("libraryLookup")
                        && m.getParameterCount() == 2 && m.getParameterTypes()[0] == String.class) {
                    libraryLookup = m;
                    break;
                }
            }
            if (libraryLookup == null) return false;
            Object user32 = libraryLookup.invoke(null, "user32", arena);
            Object linker = linkerCls.getMethod("nativeLinker").invoke(null);
            // The window handle is passed as an address and the index and style as 32-bit ints,
            // matching both functions' signatures.
            Object withAddress = valueCls.getField("ADDRESS").get(null);
            Object withInt = valueCls.getField("JAVA_INT").get(null);
            Object hwndSegment = segCls.getMethod("ofAddress", long.class).invoke(null, hwnd);

            MethodHandle getEx = foreignDowncall(slCls, user32, linkerCls, linker, descCls, layoutCls,
                    "GetWindowLongW", withInt, new Object[]{withAddress, withInt});
            MethodHandle setEx = foreignDowncall(slCls, user32, linkerCls, linker, descCls, layoutCls,
                    "SetWindowLongW", withInt, new Object[]{withAddress, withInt, withInt});
            if (getEx == null || setEx == null) return false;

            int ex = ((Number) getEx.invokeWithArguments(hwndSegment, GWL_EXSTYLE)).intValue();
            ex |= (int) WS_EX_NOACTIVATE;
            setEx.invokeWithArguments(hwndSegment, GWL_EXSTYLE, ex);
            // The style is read again to confirm the bit really stuck instead of trusting the
            // setter's return value.
            int verify = ((Number) getEx.invokeWithArguments(hwndSegment, GWL_EXSTYLE)).intValue();
            return (verify & WS_EX_NOACTIVATE) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks up the named symbol and builds FunctionDescriptor.of(returnType, argTypes...) through
     * reflection, then a downcall handle for it. A missing symbol or missing linker method gives
     * null instead of an exception.
     */
    private static MethodHandle foreignDowncall(Class<?> slCls, Object user32, Class<?> linkerCls, Object linker,
                                                Class<?> descCls, Class<?> layoutCls, String name, Object returnType,
                                                Object[] argTypes) throws Throwable {
        Object maybe = slCls.getMethod("find", String.class).invoke(user32, name);
        if (!(maybe instanceof Optional<?> opt) || opt.isEmpty()) return null;
        Object symbol = opt.get();
        // The argument layouts are copied into a MemoryLayout array because FunctionDescriptor.of
        // takes them as varargs.
        Object arr = Array.newInstance(layoutCls, argTypes.length);
        for (int i = 0; i < argTypes.length; i++) Array.set(arr, i, argTypes[i]);
        Method of = descCls.getMethod("of", layoutCls, arr.getClass());
        Object desc = of.invoke(null, returnType, arr);
        Method downcall = null;
        for (Method m : linkerCls.getMethods()) {
            if (!m.getName().equals("downcallHandle") || m.getParameterCount() < 2) continue;
            Class<?>[] ps = m.getParameterTypes();
            if (ps[0].getName().equals("java.lang.foreign.MemorySegment")
                    && ps[1].getName().equals("java.lang.foreign.FunctionDescriptor")) {
                downcall = m;
                break;
            }
        }
        if (downcall == null) return null;
        // The three-parameter downcallHandle overload takes a varargs array of linker options, so
        // an empty array of that component type is passed.
        Object handle = downcall.getParameterCount() == 2
                ? downcall.invoke(linker, symbol, desc)
                : downcall.invoke(linker, symbol, desc, Array.newInstance(downcall.getParameterTypes()[2].getComponentType(), 0));
        return (MethodHandle) handle;
    }

    /**
     * Finds User32's window-long getter (2 arguments: handle and index) or setter (3 arguments) by
     * name. A name containing "ptr", the pointer-sized variant, wins at once; otherwise the first
     * match is kept. Public methods are searched before declared ones.
     */
    private static Method findWindowLongMethod(Class<?> user32, boolean getter) {
        String needle = getter ? "getwindowlong" : "setwindowlong";
        int args = getter ? 2 : 3;
        Method fallback = null;
        for (Method m : user32.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != args) continue;
            String lower = m.getName().toLowerCase(Locale.ROOT);
            if (!lower.contains(needle)) continue;
            if (lower.contains("ptr")) return m;
            if (fallback == null) fallback = m;
        }
        for (Method m : user32.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != args) continue;
            String lower = m.getName().toLowerCase(Locale.ROOT);
            if (!lower.contains(needle)) continue;
            try { m.setAccessible(true); } catch (Throwable ignored) {}
            if (lower.contains("ptr")) return m;
            if (fallback == null) fallback = m;
        }
        return fallback;
    }

    /**
     * A result that is not a Number is read as 0.
     */
    private static long getWindowLongValue(Method m, long hwnd, int index) throws Exception {
        Object r = m.invoke(null, hwnd, index);
        return r instanceof Number n ? n.longValue() : 0L;
    }

    private static long setWindowLongValue(Method m, long hwnd, int index, long value) throws Exception {
        // The setter's third parameter is either int or long, and reflection will not widen or
        // narrow it, so the value is boxed to match. Casting to int keeps the low 32 bits, which
        // is the whole style.
        Class<?> third = m.getParameterTypes()[2];
        // Cast to Object so the Integer branch is not promoted to a Long.
        Object arg = (third == int.class || third == Integer.class) ? (Object) Integer.valueOf((int) value) : Long.valueOf(value);
        Object r = m.invoke(null, hwnd, index, arg);
        return r instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * Replaces the companion's window procedure with a Java proxy, wrapped in LWJGL's WindowProc
     * upcall. The proxy refuses activation, queues left presses and forwards every message to the
     * previous procedure. Any failure throws before the procedure is replaced, except a zero
     * previous value, which is treated as a failure.
     */
    private void installWin32NoActivateWndProc(Class<?> user32, Method setWindowLongValue) throws Exception {
        Class<?> procI = Class.forName("org.lwjgl.system.windows.WindowProcI");
        Class<?> procClass = Class.forName("org.lwjgl.system.windows.WindowProc");
        Method create = null;
        for (Method m : procClass.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || !m.getName().equals("create") || m.getParameterCount() != 1) continue;
            if (m.getParameterTypes()[0].isAssignableFrom(procI)) { create = m; break; }
        }
        // When no create method takes the WindowProcI interface, any static one-argument create is
        // used.
        if (create == null) {
            for (Method m : procClass.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equals("create") && m.getParameterCount() == 1) { create = m; break; }
            }
        }
        if (create == null) throw new NoSuchMethodException("WindowProc.create");
        Method callWindowProc = findStaticMethod(user32, "callwindowproc", 5);
        if (callWindowProc == null) throw new NoSuchMethodException("User32.CallWindowProc");

        // A dynamic proxy implements WindowProcI, so the handler sees every interface call and has
        // to tell the callback invoke apart from the other methods.
        Object proc = Proxy.newProxyInstance(procI.getClassLoader(), new Class<?>[]{procI}, (p, method, args) -> {
            // Default methods (address(), the native callback entry) run as the interface defines them.
            if (method.isDefault()) return InvocationHandler.invokeDefault(p, method, args);
            // Any other non-default method, or a call with too few arguments, answers 0.
            if (!"invoke".equals(method.getName()) || args == null || args.length < 4) return 0L;
            long hwnd = ((Number) args[0]).longValue();
            int msg = ((Number) args[1]).intValue();
            long wParam = ((Number) args[2]).longValue();
            long lParam = ((Number) args[3]).longValue();
            // Refuse activation on WM_MOUSEACTIVATE / WM_POINTERACTIVATE.
            if (msg == 0x0021 || msg == 0x024B) return 3L; // MA_NOACTIVATE
            if (msg == 0x0201) { // WM_LBUTTONDOWN: client coordinates in lParam
                // lParam holds the client x in its low 16 bits and y in the next 16; the short
                // casts keep them signed, so positions left of or above the client area stay
                // negative.
                queueNativePointerPress((short) (lParam & 0xFFFF), (short) ((lParam >>> 16) & 0xFFFF));
            } else if (msg == 0x7FFE) {
                // For this message a press is queued at the current GLFW cursor position.
                queueNativePointerFromGlfwCursor();
            }
            // Every message, including presses already queued, is forwarded to the previous
            // procedure so GLFW keeps receiving its normal input.
            long prev = oldWndProc;
            if (prev == 0L) return 0L;
            try {
                return ((Number) callWindowProc.invoke(null, prev, hwnd, msg, wParam, lParam)).longValue();
            } catch (Throwable ignored) {
                return 0L;
            }
        });
        Object wrapper = create.invoke(null, proc);
        long ptr = ((Number) wrapper.getClass().getMethod("address").invoke(wrapper)).longValue();
        if (ptr == 0L) throw new IllegalStateException("WindowProc callback address is 0");
        // SetWindowLongPtr returns the previous procedure; that value is what the proxy forwards
        // to.
        long previous = ((Number) setWindowLongValue.invoke(null, companionHwnd, GWLP_WNDPROC, ptr)).longValue();
        if (previous == 0L) throw new IllegalStateException("SetWindowLongPtr(GWLP_WNDPROC) returned 0");
        oldWndProc = previous;
        nativeWndProcCallback = wrapper; // keep the upcall stub alive while installed
        nativeWinInputHooked = true;
        log("Win32 no-activate WndProc installed; native press queue enabled");
    }

    /**
     * Returns the first static method with the given argument count whose lower-cased name
     * contains the text. Public methods are searched first, then declared ones; null means no
     * match.
     */
    private static Method findStaticMethod(Class<?> type, String contains, int args) {
        String needle = contains.toLowerCase(Locale.ROOT);
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args
                    && m.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                try { m.setAccessible(true); } catch (Throwable ignored) {}
                return m;
            }
        }
        for (Method m : type.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args
                    && m.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                try { m.setAccessible(true); } catch (Throwable ignored) {}
                return m;
            }
        }
        return null;
    }

    private void queueNativePointerFromGlfwCursor() {
        // Queues a press at the current GLFW cursor position of the companion window.
        try {
            DoubleBuffer mx = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
            DoubleBuffer my = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
            invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetCursorPos", new Class<?>[]{long.class, DoubleBuffer.class, DoubleBuffer.class}, companionWindow, mx, my);
            // The cursor position comes as doubles in window coordinates and is rounded to whole
            // pixels before queueing.
            queueNativePointerPress((int) Math.round(mx.get(0)), (int) Math.round(my.get(0)));
        } catch (Throwable ignored) {}
    }

    private void queueNativePointerPress(int x, int y) {
        long now = System.nanoTime();
        // A press within 120 ms and within 4 pixels on both axes of the last accepted one is
        // dropped. A WndProc press at (100,200) followed 30 ms later by a GLFW one at (101,199) is
        // therefore handled once.
        if (now - lastNativePressNs < 120_000_000L && Math.abs(x - lastNativePressX) <= 4 && Math.abs(y - lastNativePressY) <= 4) return;
        lastNativePressNs = now;
        lastNativePressX = x;
        lastNativePressY = y;
        pointerPresses.offer(new PointerPress(x, y));
    }

    private void drainNativePointerPresses() {
        PointerPress press;
        while ((press = pointerPresses.poll()) != null) handleLogicalClick(press.x, press.y);
    }

    /**
     * Polling path: reads the cursor at the moment the press edge was seen and hands it on in
     * window coordinates.
     */
    private void handleMouseClick() {
        try {
            DoubleBuffer mx = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
            DoubleBuffer my = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
            invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetCursorPos", new Class<?>[]{long.class, DoubleBuffer.class, DoubleBuffer.class}, companionWindow, mx, my);
            double cx = mx.get(0);
            double cy = my.get(0);
            handleLogicalClick(cx, cy);
        } catch (Throwable t) { log("PC touch click failed: " + msg(t)); if (needsFocusFallback()) requestDeferredMinecraftFocusRestore(); }
    }

    /**
     * Hit-tests a press in the logical 640x480 layout. Window size, not framebuffer size, is used
     * for the mapping because cursor and client positions are in window coordinates. Every branch
     * that runs to the end, hit or not, asks for a game refocus when the focus fallback is active.
     */
    private void handleLogicalClickOriginal(double x, double y) {
        try {
            int gw = windowDim(companionWindow, true), gh = windowDim(companionWindow, false);
            double[] p = logicalPointFromWindow(x, y, gw, gh);
            if (p == null) return;
            x = p[0]; y = p[1];

            // hotbarSlot
            if (y >= 5 && y < 81 && x >= 5 && x < 635) {
                int slot = (int) ((x - 5) * 9 / 630);
                selectHotbarSlot(Math.max(0, Math.min(8, slot)));
                if (needsFocusFallback()) requestDeferredMinecraftFocusRestore();
                return;
            } else if (x >= ARROW_X && x < ARROW_X + ARROW_W && y >= ARROW_Y && y < ARROW_Y + ARROW_H) {
                // The arrow only flips the page; the new button set shows on the next draw.
                secondaryPage = !secondaryPage;
                if (needsFocusFallback()) requestDeferredMinecraftFocusRestore();
                return;
            }

            // Buttons are tested top to bottom; i is the row, and its action depends on the
            // current page.
            for (int i = 0; i < 3; i++) {
                int bx = BTN_X, by = BTN_Y0 + i * BTN_STEP;
                if (x >= bx && x < bx + BTN_W && y >= by && y < by + BTN_H) {
                    if (!secondaryPage) {
                        if (i == 0 || i == 1) toggleInventoryScreen(); // both inventory and craft open the inventory
                        else togglePauseScreen();
                    } else {
                        if (i == 0) openWindowsKeyboard(); // Windows/PC only
                        else if (i == 1) openMinecraftOptions();
                        else synthesizeKey(GLFW_KEY_F3);   // debug HUD toggle
                    }
                    if (needsFocusFallback()) requestDeferredMinecraftFocusRestore();
                    return;
                }
            }
            if (needsFocusFallback()) requestDeferredMinecraftFocusRestore();
        } catch (Throwable t) { log("PC logical click failed: " + msg(t)); if (needsFocusFallback()) requestDeferredMinecraftFocusRestore(); }
    }

    private static void openWindowsKeyboard() {
        // PC/Windows only: launch the built-in on-screen keyboard. Best-effort and
        // failure-safe — a missing osk.exe just throws and the click is a no-op.
        try { new ProcessBuilder("osk.exe").start(); } catch (Throwable ignored) {}
    }

    // ------------------------------------------------------------------------
    // 2D draw primitives
    // ------------------------------------------------------------------------

    private void rect(float x, float y, float w, float h, int color) {
        // A rectangle is the white texture tinted with the colour, drawn through the same path as
        // textured quads.
        tex(whiteTex, x, y, w, h, color);
    }

    private void tex(int textureId, float x, float y, float w, float h, int color) {
        if (gl == null) return;
        // Passing the logical 640x480 size makes every draw call use layout coordinates, while the
        // viewport scales them to the actual content area.
        gl.drawQuad(program, vao, vbo, textureId, x, y, w, h, color, W, H);
    }

    private void tri(float ax, float ay, float bx, float by, float cx, float cy, int color) {
        if (gl == null) return;
        gl.drawTri(program, vao, vbo, whiteTex, ax, ay, bx, by, cx, cy, color, W, H);
    }

    private void restoreOriginalWin32WndProc() {
        // Nothing is restored unless a window procedure was actually replaced.
        if (companionHwnd == 0L || oldWndProc == 0L) return;
        try {
            // The previous procedure is set back through the pointer-sized setter before the
            // window goes away, since the proxy's native stub is released along with its
            // reference.
            Method set = findStaticMethod(Class.forName("org.lwjgl.system.windows.User32"), "setwindowlongptr", 3);
            if (set != null) set.invoke(null, companionHwnd, GWLP_WNDPROC, oldWndProc);
        } catch (Throwable ignored) {}
        oldWndProc = 0L;
        companionHwnd = 0L;
        nativeWinInputHooked = false;
        nativeWndProcCallback = null;
    }

    private void destroyWindow() {
        try {
            // The window procedure is restored first, then GLFW's callbacks are freed, then the
            // window is destroyed, so no hook outlives the window.
            restoreOriginalWin32WndProc();
            if (companionWindow != 0L) {
                // The window's GLFW input callbacks are native stubs that outlive it unless freed.
                try { invokeStatic("org.lwjgl.glfw.Callbacks", "glfwFreeCallbacks", new Class<?>[]{long.class}, companionWindow); } catch (Throwable ignored) {}
                glfw("glfwDestroyWindow", new Class<?>[]{long.class}, companionWindow);
            }
        } catch (Throwable ignored) {}
        // Zero makes the next tick treat the companion as absent and create it again.
        companionWindow = 0L;
        log("Native PC companion window closed");
    }

    // ------------------------------------------------------------------------
    // Reflection helpers
    // ------------------------------------------------------------------------

    private static Object getMinecraft() {
        // Tries the usual static accessors by name, then any static no-argument method returning
        // the client class. Null means the client object is not available yet.
        try {
            Class<?> cls = Class.forName("net.minecraft.client.Minecraft");
            for (String name : new String[]{"getInstance", "getMinecraft"}) {
                try {
                    Method m = cls.getDeclaredMethod(name);
                    m.setAccessible(true);
                    Object result = m.invoke(null);
                    if (result != null) return result;
                } catch (Throwable ignored) {}
            }
            for (Method m : cls.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0 && cls.isAssignableFrom(m.getReturnType())) {
                    try {
                        m.setAccessible(true);
                        Object result = m.invoke(null);
                        if (result != null) return result;
                    } catch (Throwable ignored) {}
                }
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Runs the task inline when the caller is already on the game thread. This is judged by the
     * client's thread-check methods, or failing those by a thread name containing "render" or
     * "client". Otherwise it is posted through execute or any one-Runnable method whose name
     * contains execute, schedule or tell. With no client, the task is dropped.
     */
    private static void runOnMinecraftThread(Runnable runnable) {
        Object mc = getMinecraft();
        if (mc == null) return;
        try {
            for (String name : new String[]{"isSameThread", "isOnThread", "isCallingFromMinecraftThread"}) {
                try {
                    Object result = mc.getClass().getMethod(name).invoke(mc);
                    if (Boolean.TRUE.equals(result)) { runnable.run(); return; }
                } catch (Throwable ignored) {}
            }
            String threadName = Thread.currentThread().getName().toLowerCase(Locale.ROOT);
            if (threadName.contains("render") || threadName.contains("client")) { runnable.run(); return; }
        } catch (Throwable ignored) {}
        try {
            mc.getClass().getMethod("execute", Runnable.class).invoke(mc, runnable);
            return;
        } catch (Throwable ignored) {}
        for (Method m : mc.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && Runnable.class.isAssignableFrom(m.getParameterTypes()[0])) {
                String mn = m.getName().toLowerCase(Locale.ROOT);
                if (mn.contains("execute") || mn.contains("schedule") || mn.contains("tell")) {
                    try { m.invoke(mc, runnable); return; } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * Finds the game's window object, then returns the result of the first no-argument
     * long-returning method with "window" in its name, which is taken as the GLFW handle. Any
     * failure returns 0, which makes the tick keep waiting.
     */
    private static long findMainWindow(Object minecraft) {
        try {
            Object win = findWindowObject(minecraft);
            if (win == null) {
                // direct Minecraft method fallback
                for (Method m : minecraft.getClass().getMethods()) {
                    if (m.getParameterCount() != 0) continue;
                    String n = m.getName().toLowerCase(Locale.ROOT);
                    if (n.contains("window")) {
                        Object r = m.invoke(minecraft);
                        if (r != null) { win = r; break; }
                    }
                }
            }
            if (win != null) {
                for (Method m : win.getClass().getMethods()) {
                    if (m.getParameterCount() != 0) continue;
                    if (m.getReturnType() == long.class || m.getReturnType() == Long.class) {
                        String n = m.getName().toLowerCase(Locale.ROOT);
                        if (n.equals("getwindow") || n.contains("window")) {
                            Object r = m.invoke(win);
                            return ((Number) r).longValue();
                        }
                    }
                }
            }
            return 0L;
        } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Looks for the window object first in a field named like "window" whose class name also
     * contains "window". It then tries any field whose type name contains "window", then any
     * no-argument method whose return type does.
     */
    private static Object findWindowObject(Object minecraft) {
        if (minecraft == null) return null;
        try {
            Object f = fieldByHints(minecraft, "window");
            if (f != null && f.getClass().getName().toLowerCase(Locale.ROOT).contains("window")) return f;
            for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType().getName().toLowerCase(Locale.ROOT).contains("window")) {
                        try { field.setAccessible(true); Object v = field.get(minecraft); if (v != null) return v; } catch (Throwable ignored) {}
                    }
                }
            }
            for (Method m : minecraft.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getReturnType().getName().toLowerCase(Locale.ROOT).contains("window")) {
                    try { Object v = m.invoke(minecraft); if (v != null) return v; } catch (Throwable ignored) {}
                }
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns framebuffer pixels per GUI pixel. A 1920x1080 framebuffer with a 640x360 GUI gives
     * 3.0 on both axes, and the average 3.0 is returned. Only values between 0.5 and 16 are
     * accepted; otherwise a method named like guiscale is tried, and 1.0 is the final default.
     */
    private static double findGuiScale(Object minecraft, int framebufferWidth, int framebufferHeight) {
        try {
            Object win = findWindowObject(minecraft);
            if (win == null) return 1.0;
            int guiW = 0, guiH = 0;
            for (String methodName : new String[]{"getGuiScaledWidth", "getGuiWidth"}) {
                try {
                    Object r = win.getClass().getMethod(methodName).invoke(win);
                    if (r instanceof Number n) { guiW = n.intValue(); break; }
                } catch (Throwable ignored) {}
            }
            for (String methodName : new String[]{"getGuiScaledHeight", "getGuiHeight"}) {
                try {
                    Object r = win.getClass().getMethod(methodName).invoke(win);
                    if (r instanceof Number n) { guiH = n.intValue(); break; }
                } catch (Throwable ignored) {}
            }
            if (guiW <= 0 || guiH <= 0) {
                for (Method m : win.getClass().getMethods()) {
                    if (m.getParameterCount() != 0) continue;
                    if (m.getReturnType() != int.class && !Number.class.isAssignableFrom(m.getReturnType())) continue;
                    String n = m.getName().toLowerCase(Locale.ROOT);
                    try {
                        if (guiW <= 0 && n.contains("gui") && n.contains("width")) guiW = ((Number) m.invoke(win)).intValue();
                        if (guiH <= 0 && n.contains("gui") && n.contains("height")) guiH = ((Number) m.invoke(win)).intValue();
                    } catch (Throwable ignored) {}
                }
            }
            if (guiW > 0 && framebufferWidth > 0) {
                double xScale = (double) framebufferWidth / guiW;
                if (guiH > 0 && framebufferHeight > 0) {
                    double yScale = (double) framebufferHeight / guiH;
                    if (xScale > 0.5 && xScale < 16.0 && yScale > 0.5 && yScale < 16.0) return (xScale + yScale) * 0.5;
                }
                if (xScale > 0.5 && xScale < 16.0) return xScale;
            }
            for (Method m : win.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() == double.class || m.getReturnType() == float.class) {
                    String n = m.getName().toLowerCase(Locale.ROOT);
                    if (n.contains("guiscale")) {
                        double v = ((Number) m.invoke(win)).doubleValue();
                        if (v > 0.5 && v < 16) return v;
                    }
                }
            }
            return 1.0;
        } catch (Throwable ignored) { return 1.0; }
    }

    /**
     * Returns the first non-null field whose lower-cased name contains any hint, searching from
     * the runtime class up through its superclasses.
     */
    private static Object fieldByHints(Object target, String... hints) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                boolean match = false;
                for (String h : hints) if (n.contains(h.toLowerCase(Locale.ROOT))) match = true;
                if (!match) continue;
                try { f.setAccessible(true); Object v = f.get(target); if (v != null) return v; } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static int intMethod(Object target, String[] names, int fallback) {
        Number v = numberMethod(target, names);
        return v == null ? fallback : v.intValue();
    }

    private static float floatMethod(Object target, String[] names, float fallback) {
        Number v = numberMethod(target, names);
        return v == null ? fallback : v.floatValue();
    }

    /**
     * Tries each named public no-argument method in order and returns the first result that is a
     * Number; null means none worked.
     */
    private static Number numberMethod(Object target, String[] names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Object v = target.getClass().getMethod(name).invoke(target);
                if (v instanceof Number n) return n;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Reads the yaw through the usual method names, then any float or double no-argument method
     * named like yaw or yrot, then a matching field. The caller's previous value is kept when all
     * of these fail.
     */
    private static float yawValue(Object player, float fallback) {
        Number direct = numberMethod(player, new String[]{"getYRot", "getYaw", "getRotationYaw"});
        if (direct != null) return direct.floatValue();
        if (player == null) return fallback;
        try {
            for (Method m : player.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() != float.class && m.getReturnType() != double.class) continue;
                String n = m.getName().toLowerCase(Locale.ROOT);
                if (n.contains("yrot") || n.contains("yaw")) return ((Number) m.invoke(player)).floatValue();
            }
            for (Class<?> c = player.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    if (!(n.contains("yrot") || n.contains("yaw"))) continue;
                    if (f.getType() == float.class || f.getType() == double.class) {
                        try { f.setAccessible(true); Object v = f.get(player); if (v instanceof Number num) return num.floatValue(); } catch (Throwable ignored) {}
                    }
                }
            }
            return fallback;
        } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Selects a hotbar slot on the game thread. It first writes the slot straight into the
     * player's inventory through a setter or field, and only if that fails and no screen is open
     * does it send the matching number key. The slot is clamped to 0..8 first.
     */
    private void selectHotbarSlot(int slot) {
        final int hotbarSlot = Math.max(0, Math.min(8, slot));
        runOnMinecraftThread(() -> {
            try {
                Object mc = getMinecraft();
                Object player = findPlayer(mc);
                if (player == null) return;

                // Primary path: LocalPlayer#getInventory() -> Inventory#setSelectedSlot(int).
                Object inventory = null;
                // Looks for the inventory through a no-argument method on the player or its
                // superclasses, by return type name or the name getinventory; the first non-null
                // result wins.
                for (Class<?> c = player.getClass(); c != null && inventory == null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getParameterCount() != 0) continue;
                        String rt = m.getReturnType().getName().toLowerCase(Locale.ROOT);
                        String mn = m.getName().toLowerCase(Locale.ROOT);
                        if (rt.endsWith(".inventory") || rt.contains("world.entity.player.inventory") || mn.equals("getinventory")) {
                            try {
                                m.setAccessible(true);
                                Object candidate = m.invoke(player);
                                if (candidate != null) { inventory = candidate; break; }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
                if (inventory == null) {
                    inventory = findObjectByTypeHints(player, "world.entity.player.Inventory", "PlayerInventory", "Inventory");
                }

                boolean direct = false;
                if (inventory != null) {
                    // A one-int method named like a selected-slot setter is preferred; a matching
                    // int field is written only if no such method worked.
                    for (Class<?> c = inventory.getClass(); c != null && !direct; c = c.getSuperclass()) {
                        for (Method m : c.getDeclaredMethods()) {
                            String mn = m.getName().toLowerCase(Locale.ROOT);
                            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == int.class &&
                                    (mn.equals("setselectedslot") || mn.equals("setselected") || mn.contains("selectedslot"))) {
                                try { m.setAccessible(true); m.invoke(inventory, hotbarSlot); direct = true; break; } catch (Throwable ignored) {}
                            }
                        }
                    }
                    if (!direct) {
                        for (Class<?> c = inventory.getClass(); c != null && !direct; c = c.getSuperclass()) {
                            for (Field f : c.getDeclaredFields()) {
                                String fn = f.getName().toLowerCase(Locale.ROOT);
                                if (f.getType() == int.class && (fn.equals("selected") || fn.contains("selectedslot") || fn.contains("selection"))) {
                                    try { f.setAccessible(true); f.setInt(inventory, hotbarSlot); direct = true; break; } catch (Throwable ignored) {}
                                }
                            }
                        }
                    }
                }

                // Fall back to the 1..9 number key only when no direct slot write
                // succeeded and no screen is open.
                Object screen = getCurrentMinecraftScreen(mc);
                // GLFW digit key codes are consecutive, so slot 0 sends the code for 1 and slot 8
                // the code for 9.
                if (!direct && screen == null) synthesizeKey(GLFW_KEY_1 + hotbarSlot);
                // The holder's static flag logs the chosen path once per process.
                if (!HotbarLogHolder.logged) {
                    HotbarLogHolder.logged = true;
                    log("Bottom hotbar input resolved via " + (direct ? "direct Inventory selection" : "Minecraft number-key fallback"));
                }
                if (screen == null) restoreGameplayMouseCapture(mc);
            } catch (Throwable t) { log("hotbar selection failed: " + msg(t)); }
        });
    }

    /**
     * Closes the inventory when it is the current screen. Otherwise it builds an InventoryScreen
     * from a one-argument constructor that accepts the player and shows it. The E key is sent when
     * no constructor fits or any step throws.
     */
    private void toggleInventoryScreenOriginal() {
        runOnMinecraftThread(() -> {
            try {
                Object mc = getMinecraft();
                Object player = findPlayer(mc);
                if (mc == null || player == null) return;

                Object current = getCurrentMinecraftScreen(mc);
                // The open screen is matched by class name ending so subclasses with other names
                // are not closed by this press.
                if (current != null && current.getClass().getName().endsWith(".InventoryScreen")) {
                    Class<?> screenClass = Class.forName("net.minecraft.client.gui.screens.Screen", false, mc.getClass().getClassLoader());
                    setMinecraftScreen(mc, screenClass, null);
                    restoreGameplayMouseCapture(mc);
                    return;
                }

                ClassLoader cl = mc.getClass().getClassLoader();
                Class<?> screenClass = Class.forName("net.minecraft.client.gui.screens.Screen", false, cl);
                Class<?> invScreenClass = Class.forName("net.minecraft.client.gui.screens.inventory.InventoryScreen", false, cl);
                Object newScreen = null;
                for (Constructor<?> ctor : invScreenClass.getDeclaredConstructors()) {
                    Class<?>[] params = ctor.getParameterTypes();
                    if (params.length == 1 && params[0].isInstance(player)) {
                        ctor.setAccessible(true);
                        newScreen = ctor.newInstance(player);
                        break;
                    }
                }
                if (newScreen == null) {
                    // Last resort: simulate KEY_E only if the screen object could not be built.
                    synthesizeKey(GLFW_KEY_E);
                    return;
                }
                setMinecraftScreen(mc, screenClass, newScreen);
            } catch (Throwable t) {
                log("inventory/craft toggle failed: " + msg(t));
                synthesizeKey(GLFW_KEY_E);
            }
        });
    }

    /**
     * Closes the pause screen when it is open and otherwise constructs one, with a boolean
     * constructor given true or a no-argument one, and shows it. Escape is sent when no
     * constructor works or a step throws.
     */
    private void togglePauseScreenOriginal() {
        // PC/Windows: open pause menu directly (or close if already open).
        runOnMinecraftThread(() -> {
            try {
                Object mc = getMinecraft();
                if (mc == null) return;

                ClassLoader cl = mc.getClass().getClassLoader();
                Class<?> screenClass = Class.forName("net.minecraft.client.gui.screens.Screen", false, cl);
                Class<?> pauseClass = Class.forName("net.minecraft.client.gui.screens.PauseScreen", false, cl);

                Object current = getCurrentMinecraftScreen(mc);
                if (current != null && pauseClass.isInstance(current)) {
                    setMinecraftScreen(mc, screenClass, null); // close the pause menu
                    restoreGameplayMouseCapture(mc);
                    return;
                }
                // Open the pause menu directly via its boolean or no-arg ctor.
                Object pause = null;
                for (Constructor<?> ctor : pauseClass.getDeclaredConstructors()) {
                    Class<?>[] p = ctor.getParameterTypes();
                    try {
                        ctor.setAccessible(true);
                        if (p.length == 1 && (p[0] == boolean.class || p[0] == Boolean.class)) {
                            pause = ctor.newInstance(true); break;
                        }
                        if (p.length == 0) { pause = ctor.newInstance(); break; }
                    } catch (Throwable ignored) {}
                }
                if (pause == null) { synthesizeKey(GLFW_KEY_ESCAPE); return; }
                setMinecraftScreen(mc, screenClass, pause);
            } catch (Throwable t) {
                log("pause toggle failed: " + msg(t));
                synthesizeKey(GLFW_KEY_ESCAPE);
            }
        });
    }
    /**
     * Runs only when no screen is open. It finds the mouse handler by field type or name and calls
     * its first no-argument void method named like grab mouse or lock mouse.
     */
    private static void restoreGameplayMouseCaptureOriginal(Object minecraft) {
        if (minecraft == null || getCurrentMinecraftScreen(minecraft) != null) return;
        try {
            Object mouseHandler = findObjectByTypeHints(minecraft, "MouseHandler", "Mouse");
            if (mouseHandler == null) mouseHandler = fieldByHints(minecraft, "mouseHandler", "mouse");
            if (mouseHandler == null) return;
            Method grab = null;
            for (Class<?> c = mouseHandler.getClass(); c != null && grab == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getParameterCount() != 0 || m.getReturnType() != void.class) continue;
                    String n = m.getName().toLowerCase(Locale.ROOT);
                    if (n.equals("grabmouse") || n.contains("grab") && n.contains("mouse") || n.contains("lockmouse")) { grab = m; break; }
                }
            }
            if (grab != null) { grab.setAccessible(true); grab.invoke(mouseHandler); }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the value of the first field whose type is exactly the Screen class, so a null value
     * there means no screen is open. The name-based lookup is tried only when no such field
     * exists, and it accepts only objects from the gui.screens package.
     */
    private static Object getCurrentMinecraftScreen(Object minecraft) {
        if (minecraft == null) return null;
        try {
            for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType().getName().equals("net.minecraft.client.gui.screens.Screen")) {
                        try { f.setAccessible(true); return f.get(minecraft); } catch (Throwable ignored) {}
                    }
                }
            }
            Object s = fieldByHints(minecraft, "screen");
            if (s != null && s.getClass().getName().contains("gui.screens")) return s;
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Calls the client's one-argument method that accepts a Screen, preferring a name containing
     * "screen". A null screen argument closes the current screen.
     */
    private static void setMinecraftScreen(Object minecraft, Class<?> screenClass, Object screen) throws Exception {
        Method best = null;
        for (Method m : minecraft.getClass().getMethods()) {
            if (m.getParameterCount() != 1) continue;
            if (!screenClass.isAssignableFrom(m.getParameterTypes()[0])) continue;
            String n = m.getName().toLowerCase(Locale.ROOT);
            if (n.contains("screen")) { best = m; break; }
            if (best == null) best = m;
        }
        if (best == null) throw new NoSuchMethodException("Minecraft#setScreen");
        best.invoke(minecraft, screen);
    }

    // --- Native keyboard input ------------------------------------------------
    // Delivers a synthesized press+release to the game window through
    // Minecraft's own KeyboardHandler, the same path a physical key takes.

    private void synthesizeKey(int key) {
        // The key is delivered on the game thread. It needs both the keyboard handler and a window
        // handle, found from mainWindow, the client object or the current context in that order.
        runOnMinecraftThread(() -> {
            try {
                Object mc = getMinecraft();
                if (mc == null) return;
                Object keyboard = findObjectByTypeHints(mc, "KeyboardHandler");
                if (keyboard == null) keyboard = fieldByHints(mc, "keyboard");
                long win = mainWindow;
                if (win == 0L) win = findMainWindow(mc);
                if (win == 0L) {
                    try {
                        Object ctx = invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetCurrentContext", new Class<?>[]{});
                        if (ctx instanceof Number n) win = n.longValue();
                    } catch (Throwable ignored) {}
                }
                if (keyboard == null || win == 0L) {
                    log("key injection unavailable: keyboard=" + (keyboard == null ? "null" : keyboard.getClass().getName()) + " mainWindow=0x" + Long.toHexString(win));
                    return;
                }
                Method keyMethod = null;
                // Takes the first five-argument (long, int, int, int, int) method on the handler,
                // which matches the window, key, scancode, action and modifiers order of a GLFW
                // key callback.
                for (Class<?> c = keyboard.getClass(); c != null && keyMethod == null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        Class<?>[] p = m.getParameterTypes();
                        if (p.length == 5 && p[0] == long.class && p[1] == int.class && p[2] == int.class && p[3] == int.class && p[4] == int.class) {
                            keyMethod = m; break;
                        }
                    }
                }
                if (keyMethod == null) { log("key injection unavailable: KeyboardHandler 5-arg method not found"); return; }
                keyMethod.setAccessible(true);
                // press then release, with scancode 0 and no modifiers
                keyMethod.invoke(keyboard, win, key, 0, GLFW_PRESS, 0);
                keyMethod.invoke(keyboard, win, key, 0, GLFW_RELEASE, 0);
            } catch (Throwable t) { log("key injection failed: " + msg(t)); }
        });
    }

    private void enforceFallbackDualWindowFocusPolicy() {
        // Fallback-only policy. Keeping this disabled whenever native Win32 no-activate
        // hooking is active prevents glfwFocusWindow calls from crossing the two windows.
        if (!needsFocusFallback() || companionWindow == 0L || mainWindow == 0L) return;
        try {
            // GLFW reports focus as 1, so any other value, including a failed read that gives 0,
            // counts as not focused.
            boolean companionFocused = glfwInt("glfwGetWindowAttrib", new Class<?>[]{long.class, int.class}, companionWindow, GLFW.GLFW_FOCUSED) == 1;
            if (companionFocused && !companionWasFocused) {
                // A press on the bottom screen may make Windows focus that window.
                // Pump it immediately, then schedule restoration for a later tick.
                queueNativePointerFromGlfwCursor();
                if (!focusRestorePending) requestDeferredMinecraftFocusRestore();
            } else if (companionFocused && !focusRestorePending) {
                // A second click may arrive while the companion still owns focus.
                // Keep Minecraft focus converging back to the in-world display.
                requestDeferredMinecraftFocusRestore();
            }
            // The state is stored for the next tick's edge test.
            companionWasFocused = companionFocused;
        } catch (Throwable ignored) {}
    }

    /**
     * The refocus waits 30 ms, so the companion can finish handling the press before the game
     * window takes focus back.
     */
    private void requestDeferredMinecraftFocusRestore() {
        focusRestorePending = true;
        focusRestoreAfterNs = System.nanoTime() + 30_000_000L;
    }

    private boolean needsFocusFallback() {
        return !nativeNoActivateApplied;
    }

    private void performDeferredMinecraftFocusRestoreOriginal() {
        // With the no-activate style in place any pending refocus is cancelled, since the
        // companion never takes focus.
        if (nativeNoActivateApplied) { focusRestorePending = false; return; }
        if (!focusRestorePending || System.nanoTime() < focusRestoreAfterNs) return;
        try {
            if (mainWindow != 0L) {
                // Asks GLFW to focus the game window and then checks whether it actually has
                // focus; only a confirmed success ends the retries.
                glfw("glfwFocusWindow", new Class<?>[]{long.class}, mainWindow);
                boolean restored = glfwInt("glfwGetWindowAttrib", new Class<?>[]{long.class, int.class}, mainWindow, GLFW.GLFW_FOCUSED) == 1;
                if (restored) {
                    focusRestorePending = false;
                    return;
                }
            }
        } catch (Throwable ignored) {}
        // Retry on the next tick if Windows rejected the focus request.
        focusRestoreAfterNs = System.nanoTime() + 30_000_000L;
    }

    /**
     * A field named like "player" is used when its class name also contains "player"; otherwise
     * the first field typed like a client player is taken.
     */
    private static Object findPlayer(Object minecraft) {
        Object player = fieldByHints(minecraft, "player");
        if (player != null && player.getClass().getName().toLowerCase(Locale.ROOT).contains("player")) return player;
        return findObjectByTypeHints(minecraft, "LocalPlayer", "AbstractClientPlayer", "ClientPlayer");
    }

    /**
     * A field typed like a client level is preferred; a field named level or world counts only
     * when its class name says client level or client world.
     */
    private static Object findLevel(Object minecraft) {
        Object level = findObjectByTypeHints(minecraft, "ClientLevel", "ClientWorld");
        if (level != null) return level;
        level = fieldByHints(minecraft, "level", "world");
        if (level != null) {
            String n = level.getClass().getName().toLowerCase(Locale.ROOT);
            if (n.contains("clientlevel") || n.contains("clientworld")) return level;
        }
        return null;
    }

    /**
     * Returns the first non-null field whose lower-cased type name contains any hint, searching up
     * the class hierarchy.
     */
    private static Object findObjectByTypeHints(Object target, String... hints) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String type = f.getType().getName().toLowerCase(Locale.ROOT);
                boolean ok = false;
                for (String h : hints) if (type.contains(h.toLowerCase(Locale.ROOT))) { ok = true; break; }
                if (!ok) continue;
                try { f.setAccessible(true); Object v = f.get(target); if (v != null) return v; } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Turns off the game's pause when its window loses focus, so clicking the companion does not
     * pause play. It sets the option through a getter returning an object with set(boolean), and
     * through any field named with both "pause" and "focus" on the client or its options. It logs
     * once when something changed.
     */
    private static void keepGameplayActiveWhileCompanionUsed(Object minecraft) {
        if (minecraft == null) return;
        boolean changed = false;
        List<Object> roots = new ArrayList<>();
        roots.add(minecraft);
        Object options = fieldByHints(minecraft, "options");
        if (options == null) options = findObjectByTypeHints(minecraft, "Options");
        if (options != null) roots.add(options);

        // Best effort: options.pauseOnLostFocus = false, without editing options.txt.
        if (options != null) {
            for (String getter : new String[]{"pauseOnLostFocus", "getPauseOnLostFocus"}) {
                try {
                    Object i = options.getClass().getMethod(getter).invoke(options);
                    if (i != null) {
                        Method set = null;
                        for (Method m : i.getClass().getMethods()) {
                            if (m.getName().equals("set") && m.getParameterCount() == 1) {
                                Class<?> pt = m.getParameterTypes()[0];
                                if (pt == boolean.class || pt == Boolean.class || pt == Object.class) { set = m; break; }
                            }
                        }
                        if (set != null) { set.invoke(i, Boolean.FALSE); changed = true; }
                    }
                } catch (Throwable ignored) {}
            }
        }
        for (Object root : roots) {
            for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    if (!(n.contains("pause") && n.contains("focus"))) continue;
                    try {
                        f.setAccessible(true);
                        // A plain boolean field is written directly; any other type is treated as
                        // an option holder and its set method is called with false.
                        if (f.getType() == boolean.class || f.getType() == Boolean.class) { f.set(root, false); changed = true; continue; }
                        Object input = f.get(root);
                        if (input != null) {
                            Method set = null;
                            for (Method m : input.getClass().getMethods()) {
                                if (m.getName().equals("set") && m.getParameterCount() == 1) {
                                    Class<?> pt = m.getParameterTypes()[0];
                                    if (pt == boolean.class || pt == Boolean.class || pt == Object.class) { set = m; break; }
                                }
                            }
                            if (set != null) { set.invoke(input, Boolean.FALSE); changed = true; }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
        if (changed && !FocusLogHolder.logged) {
            FocusLogHolder.logged = true;
            log("Minecraft pause-on-lost-focus disabled for dual-window PC mode");
        }
    }

    /**
     * Opens the options screen on the game thread with the current screen as its parent and the
     * client's options. Escape is sent instead when no two-argument constructor fits or no options
     * object is found.
     */
    private void openMinecraftOptions() {
        runOnMinecraftThread(() -> {
            try {
                Object mc = getMinecraft();
                if (mc == null) return;
                Object options = fieldByHints(mc, "options");
                if (options == null) options = findObjectByTypeHints(mc, "Options");
                Object current = fieldByHints(mc, "screen");
                ClassLoader cl = mc.getClass().getClassLoader();
                Class<?> screenClass = Class.forName("net.minecraft.client.gui.screens.Screen", false, cl);
                Class<?> optionsScreenClass = Class.forName("net.minecraft.client.gui.screens.OptionsScreen", false, cl);
                Constructor<?> ctor = null;
                for (Constructor<?> candidate : optionsScreenClass.getDeclaredConstructors()) {
                    Class<?>[] p = candidate.getParameterTypes();
                    // The constructor must take a Screen-compatible first parameter and an
                    // options-like second one, judged by instance or by type name.
                    if (p.length == 2 && screenClass.isAssignableFrom(p[0]) && (options == null || p[1].isInstance(options) || p[1].getName().contains("Options"))) {
                        ctor = candidate; break;
                    }
                }
                if (ctor == null || options == null) {
                    // Only fall back to pause when the official Options screen cannot be constructed.
                    synthesizeKey(GLFW_KEY_ESCAPE);
                    return;
                }
                ctor.setAccessible(true);
                Object settings = ctor.newInstance(current, options);
                Method setMethod = null;
                for (Method m : mc.getClass().getMethods()) {
                    if (m.getParameterCount() == 1 && screenClass.isAssignableFrom(m.getParameterTypes()[0]) && m.getName().toLowerCase(Locale.ROOT).contains("screen")) { setMethod = m; break; }
                }
                if (setMethod == null) for (Method m : mc.getClass().getMethods()) if (m.getParameterCount() == 1 && screenClass.isAssignableFrom(m.getParameterTypes()[0])) { setMethod = m; break; }
                if (setMethod != null) setMethod.invoke(mc, settings);
            } catch (Throwable t) { log("settings button failed: " + msg(t)); }
        });
    }

    // --- Image/pixel helpers --------------------------------------------------

    private static ByteBuffer imageBuffer(BufferedImage src) {
        // Reads the image as ARGB ints in row order from the top, then converts them with
        // rgbaBuffer.
        int w = src.getWidth(), h = src.getHeight();
        int[] argb = new int[w * h];
        src.getRGB(0, 0, w, h, argb, 0, w);
        return rgbaBuffer(argb, w, h);
    }

    /**
     * Converts ARGB ints to R, G, B, A bytes with rows stored bottom first, as OpenGL textures
     * expect. The pixel 0x80FF0000 becomes the bytes FF 00 00 80, and the top image row ends up
     * last in the buffer.
     */
    private static ByteBuffer rgbaBuffer(int[] argbLittleEndianPixels, int w, int h) {
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int y = h - 1; y >= 0; y--) { // flip vertically for OpenGL Y coordinate
            for (int x = 0; x < w; x++) {
                int c = argbLittleEndianPixels[y * w + x];
                buf.put((byte) ((c >> 16) & 0xFF)).put((byte) ((c >> 8) & 0xFF)).put((byte) (c & 0xFF)).put((byte) ((c >>> 24) & 0xFF));
            }
        }
        // Flipping resets the position to 0 so GL reads the buffer from the start.
        buf.flip();
        return buf;
    }

    // --- Reflection helpers for GLFW / LWJGL ---------------------------------

    private static final int GLFW_PRESS = 1;
    private static final int GLFW_RELEASE = 0;
    private static final int GLFW_FALSE = 0;
    private static final int GLFW_MOUSE_LEFT = 0;
    private static final int GLFW_KEY_E = 69;
    private static final int GLFW_KEY_F3 = 292;
    private static final int GLFW_KEY_1 = 49;
    // GLFW named keys (kept local; we only need a handful).
    private static final int GLFW_KEY_ESCAPE = 256;
    /**
     * These are the Win32 values for the no-activate extended style and the GetWindowLong indices
     * of the extended style and window procedure.
     */
    private static final long WS_EX_NOACTIVATE = 0x08000000L;
    private static final int GWL_EXSTYLE = -20;
    private static final int GWLP_WNDPROC = -4;
    /**
     * These SetWindowPos flags are combined in one call that only refreshes the window frame after
     * the style change.
     */
    private static final int SWP_NOSIZE = 0x0001;
    private static final int SWP_NOMOVE = 0x0002;
    private static final int SWP_NOZORDER = 0x0004;
    private static final int SWP_NOACTIVATE = 0x0010;
    private static final int SWP_FRAMECHANGED = 0x0020;

    /**
     * Returns the framebuffer size in pixels, used for viewports and the hotbar crop. On a scaled
     * display it can differ from windowDim, which gives screen coordinates for mapping cursor
     * positions.
     */
    private static int framebufferDim(long window, boolean width) {
        IntBuffer w = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        IntBuffer h = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetFramebufferSize", new Class<?>[]{long.class, IntBuffer.class, IntBuffer.class}, window, w, h);
        return width ? w.get(0) : h.get(0);
    }

    private static int windowDim(long window, boolean width) {
        IntBuffer w = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        IntBuffer h = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        invokeStatic("org.lwjgl.glfw.GLFW", "glfwGetWindowSize", new Class<?>[]{long.class, IntBuffer.class, IntBuffer.class}, window, w, h);
        return width ? w.get(0) : h.get(0);
    }

    private static Object glfw(String name, Class<?>[] types, Object... args) {
        return invokeStatic("org.lwjgl.glfw.GLFW", name, types, args);
    }

    /**
     * A result that is not a Number reads as 0.
     */
    private static int glfwInt(String name, Class<?>[] types, Object... args) {
        Object r = glfw(name, types, args); return r instanceof Number n ? n.intValue() : 0;
    }

    /**
     * Accepts either a Boolean or a numeric GLFW true value, so both LWJGL return styles work.
     */
    private static boolean glfwBool(String name, Class<?>[] types, Object... args) {
        Object r = glfw(name, types, args); return r instanceof Boolean b ? b : r instanceof Number n && n.intValue() != 0;
    }

    /**
     * Looks up and calls a public static method by name on each call. Every failure, including a
     * missing class, comes back as an unchecked RuntimeException, which callers catch or let reach
     * guardedNativeTick.
     */
    private static Object invokeStatic(String className, String method, Class<?>[] types, Object... args) {
        try {
            Class<?> cls = Class.forName(className);
            Method m = cls.getMethod(method, types);
            return m.invoke(null, args);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static Object primitiveDefault(Class<?> t) {
        if (t == null || t == void.class) return null;
        if (t == boolean.class) return false;
        if (t == byte.class) return (byte) 0;
        if (t == short.class) return (short) 0;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == char.class) return '\0';
        return null;
    }

    // --- Logging --------------------------------------------------------------

    private static String msg(Throwable t) {
        // Walks to the deepest cause, which reflection otherwise hides inside
        // InvocationTargetException, and stops if a cause points to itself. A null message becomes
        // the text "null".
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return String.valueOf(c.getMessage());
    }

    private static void log(String message) {
        // Every log line goes to standard output with a fixed prefix.
        System.out.println("[DualScreenHUD] " + message);
    }

    // --- Layout adapter -------------------------------------------------------
    private void drawLayout() {
        // The settings page draws after the base layout, so it paints over it.
        drawLayoutOriginal();
        PcBottomSettingsPage.drawConfig(this);
    }

    /**
     * PcTouchFocusPatch.allowClick can refuse the click. PcBottomSettingsPage.handleClick gets the next
     * chance, and when it returns true the built-in hit-testing is skipped.
     * PcBottomSettingsPage.afterBottomInteraction runs on both of those paths.
     */
    private void handleLogicalClick(double x, double y) {
        if (!PcTouchFocusPatch.allowClick(this)) return;
        if (PcBottomSettingsPage.handleClick(this, x, y)) {
            PcBottomSettingsPage.afterBottomInteraction(this);
            return;
        }
        // x and y are still window coordinates here; the built-in handler converts them to the
        // layout itself.
        handleLogicalClickOriginal(x, y);
        PcBottomSettingsPage.afterBottomInteraction(this);
    }

    /**
     * Both toggles go through synthesized keys, so the game's own handling of E and Escape decides
     * whether a screen opens or closes.
     */
    private void toggleInventoryScreen() { synthesizeKey(GLFW_KEY_E); }

    private void togglePauseScreen() { synthesizeKey(GLFW_KEY_ESCAPE); }

    private static void restoreGameplayMouseCapture(Object minecraft) {}

    /**
     * PcBottomSettingsPage.maintainMainInput runs every tick after the restore step, whether or not a
     * restore was due.
     */
    private void performDeferredMinecraftFocusRestore() {
        performDeferredMinecraftFocusRestoreOriginal();
        PcBottomSettingsPage.maintainMainInput(this);
    }

    /**
     * Static holders share the one-time log flags across instances, so each message appears once
     * per process.
     */
    private static final class HotbarLogHolder { static volatile boolean logged; }

    private static final class FocusLogHolder { static volatile boolean logged; }

    private static final class PointerPress {
        final int x, y;
        PointerPress(int x, int y) { this.x = x; this.y = y; }
    }

    // --- Small OpenGL wrapper over LWJGL reflection --------------------------

    private static final class Gl {
        /**
         * The GL classes are loaded when a Gl is constructed, and construction throws if LWJGL's
         * OpenGL bindings are not present. Every GL call then goes through reflection on these
         * classes.
         */
        final Class<?> GL11 = Class.forName("org.lwjgl.opengl.GL11");
        final Class<?> GL13 = Class.forName("org.lwjgl.opengl.GL13");
        final Class<?> GL15 = Class.forName("org.lwjgl.opengl.GL15");
        final Class<?> GL20 = Class.forName("org.lwjgl.opengl.GL20");
        final Class<?> GL30 = Class.forName("org.lwjgl.opengl.GL30");

        Gl() throws Exception {}

        /**
         * Calls a static GL method and returns its result as an int; any reflection failure is
         * rethrown unchecked.
         */
        int intCall(Class<?> type, String name, Class<?>[] types, Object... args) {
            try { Method m = type.getMethod(name, types); return ((Number) m.invoke(null, args)).intValue(); }
            catch (Exception e) { throw new RuntimeException(e); }
        }

        void voidCall(Class<?> type, String name, Class<?>[] types, Object... args) {
            try { Method m = type.getMethod(name, types); m.invoke(null, args); }
            catch (Exception e) { throw new RuntimeException(e); }
        }

        /**
         * Compiles both shaders, links them into a program and deletes the shader objects, which
         * the linked program no longer needs.
         */
        int createProgram(String vertexSource, String fragmentSource) {
            int vs = shader(35633 /* GL_VERTEX_SHADER */, vertexSource);
            int fs = shader(35632 /* GL_FRAGMENT_SHADER */, fragmentSource);
            int p = intCall(GL20, "glCreateProgram", new Class<?>[]{});
            voidCall(GL20, "glAttachShader", new Class<?>[]{int.class, int.class}, p, vs);
            voidCall(GL20, "glAttachShader", new Class<?>[]{int.class, int.class}, p, fs);
            voidCall(GL20, "glLinkProgram", new Class<?>[]{int.class}, p);
            voidCall(GL20, "glDeleteShader", new Class<?>[]{int.class}, vs);
            voidCall(GL20, "glDeleteShader", new Class<?>[]{int.class}, fs);
            return p;
        }

        /**
         * A compile failure throws with the driver's info log in the message.
         */
        int shader(int type, String source) {
            int s = intCall(GL20, "glCreateShader", new Class<?>[]{int.class}, type);
            voidCall(GL20, "glShaderSource", new Class<?>[]{int.class, CharSequence.class}, s, source);
            voidCall(GL20, "glCompileShader", new Class<?>[]{int.class}, s);
            int ok = intCall(GL20, "glGetShaderi", new Class<?>[]{int.class, int.class}, s, 35713 /* GL_COMPILE_STATUS */);
            if (ok == 0) throw new IllegalStateException("shader: " + stringCall(GL20, "glGetShaderInfoLog", new Class<?>[]{int.class}, s));
            return s;
        }

        /**
         * Returns the exception text instead of throwing, so building an error message cannot
         * itself fail.
         */
        String stringCall(Class<?> type, String name, Class<?>[] types, Object... args) {
            try { Method m = type.getMethod(name, types); return (String) m.invoke(null, args); }
            catch (Exception e) { return e.toString(); }
        }

        /**
         * These use LWJGL's single-name overloads, which return one new object name directly.
         */
        int genVao() { return intCall(GL30, "glGenVertexArrays", new Class<?>[]{}); }
        int genBuffer() { return intCall(GL15, "glGenBuffers", new Class<?>[]{}); }
        int genTex() { return intCall(GL11, "glGenTextures", new Class<?>[]{}); }
        void deleteTexture(int id) { voidCall(GL11, "glDeleteTextures", new Class<?>[]{int.class}, id); }

        void bindVao(int id) { voidCall(GL30, "glBindVertexArray", new Class<?>[]{int.class}, id); }
        void bindArrayBuffer(int id) { voidCall(GL15, "glBindBuffer", new Class<?>[]{int.class, int.class}, 34962 /* GL_ARRAY_BUFFER */, id); }
        /**
         * The vertex buffer is allocated once as stream data and overwritten on every draw.
         */
        void allocArrayBuffer(long bytes) { voidCall(GL15, "glBufferData", new Class<?>[]{int.class, long.class, int.class}, 34962, bytes, 35040 /* GL_STREAM_DRAW */); }
        void enableAttrib(int index) { voidCall(GL20, "glEnableVertexAttribArray", new Class<?>[]{int.class}, index); }
        void attrib(int index, int size, int stride, long offset) {
            voidCall(GL20, "glVertexAttribPointer", new Class<?>[]{int.class, int.class, int.class, boolean.class, int.class, long.class}, index, size, 5126 /* GL_FLOAT */, false, stride, offset);
        }
        void activeTexture0() { voidCall(GL13, "glActiveTexture", new Class<?>[]{int.class}, 33984 /* GL_TEXTURE0 */); }
        /**
         * Always selects texture unit 0 first; the shader's tex0 sampler is never assigned and
         * reads unit 0.
         */
        void bindTexture(int id) { activeTexture0(); voidCall(GL11, "glBindTexture", new Class<?>[]{int.class, int.class}, 3553 /* GL_TEXTURE_2D */, id); }

        void viewport(int x, int y, int w, int h) { voidCall(GL11, "glViewport", new Class<?>[]{int.class, int.class, int.class, int.class}, x, y, w, h); }
        void clearColor(float r, float g, float b, float a) { voidCall(GL11, "glClearColor", new Class<?>[]{float.class, float.class, float.class, float.class}, r, g, b, a); }
        void clear() { voidCall(GL11, "glClear", new Class<?>[]{int.class}, 16384 /* GL_COLOR_BUFFER_BIT */); }
        void enableBlend() { voidCall(GL11, "glEnable", new Class<?>[]{int.class}, 3042 /* GL_BLEND */); voidCall(GL11, "glBlendFunc", new Class<?>[]{int.class,int.class}, 770 /* GL_SRC_ALPHA */, 771 /* GL_ONE_MINUS_SRC_ALPHA */); }
        void flush() { voidCall(GL11, "glFlush", new Class<?>[]{}); }

        /**
         * Creates a texture with nearest filtering, so pixel art stays sharp, and clamped edges.
         * An unpack alignment of 1 allows any row width. A null pixel buffer allocates storage
         * without contents, which the hotbar capture then fills.
         */
        int makeTexture(int w, int h, ByteBuffer pixels) {
            int id = genTex();
            bindTexture(id);
            voidCall(GL11, "glPixelStorei", new Class<?>[]{int.class, int.class}, 3317 /* GL_UNPACK_ALIGNMENT */, 1);
            voidCall(GL11, "glTexParameteri", new Class<?>[]{int.class,int.class,int.class}, 3553, 10241 /* GL_TEXTURE_MIN_FILTER */, 9728 /* GL_NEAREST */);
            voidCall(GL11, "glTexParameteri", new Class<?>[]{int.class,int.class,int.class}, 3553, 10240 /* GL_TEXTURE_MAG_FILTER */, 9728 /* GL_NEAREST */);
            voidCall(GL11, "glTexParameteri", new Class<?>[]{int.class,int.class,int.class}, 3553, 10242 /* GL_TEXTURE_WRAP_S */, 33071 /* GL_CLAMP_TO_EDGE */);
            voidCall(GL11, "glTexParameteri", new Class<?>[]{int.class,int.class,int.class}, 3553, 10243 /* GL_TEXTURE_WRAP_T */, 33071 /* GL_CLAMP_TO_EDGE */);
            voidCall(GL11, "glTexImage2D", new Class<?>[]{int.class,int.class,int.class,int.class,int.class,int.class,int.class,int.class,ByteBuffer.class}, 3553, 0, 32856 /* GL_RGBA8 */, w, h, 0, 6408 /* GL_RGBA */, 5121 /* GL_UNSIGNED_BYTE */, pixels);
            return id;
        }

        /**
         * Replaces the region from (0,0) in the currently bound texture, which must be at least w
         * by h.
         */
        void updateTexture(int w, int h, ByteBuffer pixels) {
            voidCall(GL11, "glPixelStorei", new Class<?>[]{int.class, int.class}, 3317 /* GL_UNPACK_ALIGNMENT */, 1);
            voidCall(GL11, "glTexSubImage2D", new Class<?>[]{int.class,int.class,int.class,int.class,int.class,int.class,int.class,int.class,ByteBuffer.class}, 3553, 0, 0, 0, w, h, 6408 /* GL_RGBA */, 5121 /* GL_UNSIGNED_BYTE */, pixels);
        }

        /**
         * Copies from the read framebuffer of the current context into the bound texture at offset
         * (0,0); the game's context must be current for this to read the game image.
         */
        void copyTexFromFramebuffer(int x, int y, int w, int h) {
            voidCall(GL11, "glCopyTexSubImage2D", new Class<?>[]{int.class,int.class,int.class,int.class,int.class,int.class,int.class,int.class}, 3553, 0, 0, 0, x, y, w, h);
        }

        /**
         * A quad is two triangles of six vertices, drawn in one call.
         */
        void drawQuad(int program, int vao, int vbo, int texture, float x, float y, float w, float h, int color, int screenW, int screenH) {
            float[] verts = quad(x, y, w, h, color, screenW, screenH);
            draw(program, vao, vbo, texture, verts, 6);
        }

        /**
         * A triangle uses only the first 24 floats of the buffer and a uv of (0,0), which samples
         * the white texture's single texel.
         */
        void drawTri(int program, int vao, int vbo, int texture, float ax, float ay, float bx, float by, float cx, float cy, int color, int screenW, int screenH) {
            float[] verts = new float[24];
            put(verts, 0, ax, ay, 0,0, color, screenW, screenH);
            put(verts, 8, bx, by, 0,0, color, screenW, screenH);
            put(verts, 16, cx, cy, 0,0, color, screenW, screenH);
            draw(program, vao, vbo, texture, verts, 3);
        }

        /**
         * Each draw uploads its vertices into the shared buffer and issues its own draw call, so
         * primitives are drawn strictly in call order.
         */
        void draw(int program, int vao, int vbo, int texture, float[] verts, int count) {
            FloatBuffer buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(verts).flip();
            voidCall(GL20, "glUseProgram", new Class<?>[]{int.class}, program);
            bindVao(vao);
            bindArrayBuffer(vbo);
            voidCall(GL15, "glBufferSubData", new Class<?>[]{int.class, long.class, FloatBuffer.class}, 34962 /* GL_ARRAY_BUFFER */, 0L, buf);
            bindTexture(texture);
            voidCall(GL11, "glDrawArrays", new Class<?>[]{int.class,int.class,int.class}, 4 /* GL_TRIANGLES */, 0, count);
        }

        /**
         * The top edge gets v = 1 and the bottom v = 0 because texture rows are stored bottom
         * first; an image therefore appears upright.
         */
        static float[] quad(float x, float y, float w, float h, int color, int screenW, int screenH) {
            float[] v = new float[48];
            put(v, 0, x, y, 0,1, color, screenW, screenH);
            put(v, 8, x, y+h, 0,0, color, screenW, screenH);
            put(v, 16, x+w, y+h, 1,0, color, screenW, screenH);
            put(v, 24, x, y, 0,1, color, screenW, screenH);
            put(v, 32, x+w, y+h, 1,0, color, screenW, screenH);
            put(v, 40, x+w, y, 1,1, color, screenW, screenH);
            return v;
        }

        /**
         * Converts layout coordinates to clip space and ARGB to RGBA floats. With w = 640 and h =
         * 480, (320,0) becomes (0,1), the top centre, and (640,480) becomes (1,-1), the bottom
         * right.
         */
        static void put(float[] v, int i, float x, float y, float u, float t, int color, int w, int h) {
            v[i] = x * 2f / w - 1f;
            v[i+1] = 1f - y * 2f / h;
            v[i+2] = u;
            v[i+3] = t;
            v[i+4] = ((color >> 16) & 0xFF) / 255f;
            v[i+5] = ((color >> 8) & 0xFF) / 255f;
            v[i+6] = (color & 0xFF) / 255f;
            v[i+7] = ((color >>> 24) & 0xFF) / 255f;
        }
    }

    // --- Exploration-map collection for the bottom-left map page -------------

    private static final class PcMap {
        /**
         * Holds the current 128x128 page, one ARGB pixel per block, with row z - originZ and
         * column x - originX.
         */
        final int[] argb = new int[128 * 128];
        /**
         * An access-ordered LinkedHashMap that drops its least recently used page once it holds
         * more than 16.
         */
        final LinkedHashMap<Long, int[]> pages = new LinkedHashMap<Long, int[]>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) { return size() > 16; }
        };
        Method getHeight, getBlockState, getMapColor, calcColor;
        Object worldSurface;
        Object brightnessNormal;
        Constructor<?> blockPosCtor;
        Class<?> blockPosClass, mapColorClass;
        /**
         * Integer.MIN_VALUE marks "no page yet" for the origin and "no previous point" for the
         * explored path.
         */
        int originX = Integer.MIN_VALUE, originZ = Integer.MIN_VALUE, lastExploreX = Integer.MIN_VALUE, lastExploreZ = Integer.MIN_VALUE;
        boolean dirty = true;
        // Persistent, per-namespace (per-world / per-server) cache of explored terrain
        // pages, so exploring once is enough — on re-entry (and after restarting the game)
        // an already-seen 128x128 block page renders from disk without re-sampling the world.
        private static final int CACHE_MAGIC = 0x44424D31;     // "DBM1"
        /**
         * A page that keeps changing is queued for saving at most every 0.75 s.
         */
        private static final long SAVE_INTERVAL_NS = 750_000_000L;
        /**
         * One daemon thread writes all pages, so writes happen one at a time and never block the
         * game thread.
         */
        private static final ExecutorService MAP_IO = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "DualScreenHUD-PC-MapCache"); t.setDaemon(true); return t; });
        /**
         * Maps directory plus page origin to the newest pixels waiting to be written; a newer save
         * for the same page replaces the older entry.
         */
        private static final ConcurrentHashMap<String, Object[]> PENDING_WRITES = new ConcurrentHashMap<>();
        private static volatile boolean persistenceLogged;
        static {
            // At shutdown any writes still pending are done synchronously so recent exploration is
            // not lost.
            try { Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { for (Object[] e : new ArrayList<>(PENDING_WRITES.values())) if (e != null && e.length >= 4) writePageNow((File) e[0], (Integer) e[1], (Integer) e[2], (int[]) e[3]); } catch (Throwable ignored) {} }, "DualScreenHUD-PC-MapCache-Shutdown")); } catch (Throwable ignored) {}
        }
        String cacheNamespace = "";
        File cacheDir;
        /**
         * Holds the time of the last queued save of the current page, used by queueCurrentIfDue.
         */
        long lastQueuedSaveNs;

        /**
         * Returns the map column for a world x, or -1 before any page exists.
         */
        int playerPixelX(int x) { return originX == Integer.MIN_VALUE ? -1 : x - originX; }
        int playerPixelZ(int z) { return originZ == Integer.MIN_VALUE ? -1 : z - originZ; }

        /**
         * Updates the map for the player's position. It switches page when the position enters
         * another 128-block square, reveals blocks along the path since the last call, and queues
         * saves. PcMapFullPage.afterSample runs afterwards even when sampling fails.
         */
        void sample(Object level, int centerX, int centerZ, int range) {
            try {
                ensureNamespace(level);
                // floorDiv rounds toward negative infinity, so x = -1 gives origin -128 and x =
                // 200 gives origin 128.
                int newX = Math.floorDiv(centerX, 128) * 128;
                int newZ = Math.floorDiv(centerZ, 128) * 128;
                if (newX != originX || newZ != originZ) {
                    // The page being left is stored in memory and queued for disk before the new
                    // one is loaded.
                    if (originX != Integer.MIN_VALUE) { int[] old = argb.clone(); pages.put(pageKey(originX, originZ), old); queueSave(originX, originZ, old); }
                    originX = newX; originZ = newZ;
                    int[] cached = pages.get(pageKey(originX, originZ));
                    if (cached == null) cached = loadPage(originX, originZ);
                    // A page is taken from memory first and from disk second, or else starts
                    // blank. A clone goes back into memory so later edits to argb do not change
                    // the stored copy.
                    if (cached != null) { System.arraycopy(cached, 0, argb, 0, argb.length); pages.put(pageKey(originX, originZ), cached.clone()); }
                    else Arrays.fill(argb, 0);
                    lastExploreX = Integer.MIN_VALUE;
                    lastExploreZ = Integer.MIN_VALUE;
                    dirty = true;
                }
                // Resolution runs only while getHeight is still null; the check below stops
                // sampling while any needed method is unresolved.
                if (getHeight == null) resolve(level);
                if (getHeight == null || getBlockState == null || getMapColor == null || calcColor == null) return;
                if (centerX != lastExploreX || centerZ != lastExploreZ) {
                    int fromX = lastExploreX == Integer.MIN_VALUE ? centerX : lastExploreX;
                    int fromZ = lastExploreZ == Integer.MIN_VALUE ? centerZ : lastExploreZ;
                    // The path from the last point is walked in segment steps and only the last 33
                    // points get a radius-4 reveal. A 10-block move reveals all 11 points; a
                    // 100-block jump reveals only steps 68 to 100.
                    int segment = Math.max(1, Math.max(Math.abs(centerX - fromX), Math.abs(centerZ - fromZ)));
                    for (int step = Math.max(0, segment - 32); step <= segment; step++) {
                        int qx = fromX + (int) Math.round((centerX - fromX) * ((double) step / segment));
                        int qz = fromZ + (int) Math.round((centerZ - fromZ) * ((double) step / segment));
                        revealAround(level, qx, qz, 4);
                    }
                    lastExploreX = centerX; lastExploreZ = centerZ;
                    queueCurrentIfDue();
                } else {
                    queueCurrentIfDue();
                }
            } catch (Throwable t) {
                // Failures are logged only when nanoTime divides by 251, so repeated errors
                // produce an occasional line.
                if (System.nanoTime() % 251L == 0L) log("PC direct map sample skipped: " + msg(t));
            } finally { PcMapFullPage.afterSample(this, level); }
        }

        /**
         * When the world, server or dimension changes, the current page is saved to the old
         * directory. The cache then moves to a directory named by a hash of the new namespace, and
         * all in-memory state is reset.
         */
        private void ensureNamespace(Object level) {
            String namespace = namespace(level);
            if (namespace.equals(cacheNamespace) && cacheDir != null) return;
            if (cacheDir != null && originX != Integer.MIN_VALUE) queueSave(originX, originZ, argb.clone());
            cacheNamespace = namespace;
            // Pages live under the working directory in dual_screen_hud_cache/maps/ followed by a
            // 16-character hash of the namespace.
            cacheDir = new File(new File(new File(System.getProperty("user.dir", "."), "dual_screen_hud_cache"), "maps"), hash(namespace));
            try { cacheDir.mkdirs(); } catch (Throwable ignored) {}
            pages.clear(); Arrays.fill(argb, 0); originX = originZ = lastExploreX = lastExploreZ = Integer.MIN_VALUE; dirty = true; lastQueuedSaveNs = 0L;
            if (!persistenceLogged) { persistenceLogged = true; log("PC persistent exploration-map cache ACTIVE: " + cacheDir.getAbsolutePath()); }
        }

        private void queueCurrentIfDue() {
            // Nothing is queued while the page is unchanged, before the first page, or before a
            // cache directory exists.
            if (!dirty || originX == Integer.MIN_VALUE || cacheDir == null) return;
            long now = System.nanoTime();
            if (now - lastQueuedSaveNs < SAVE_INTERVAL_NS) return;
            lastQueuedSaveNs = now;
            queueSave(originX, originZ, argb.clone());
        }

        /**
         * Queues a page write for the IO thread. The task writes only if its entry is still the
         * newest for that page, and removes the entry only if it was not replaced meanwhile, so a
         * burst of saves writes the latest pixels.
         */
        private void queueSave(int x, int z, int[] pixels) {
            if (cacheDir == null || pixels == null || pixels.length != argb.length) return;
            File dir = cacheDir;
            String key = dir.getAbsolutePath() + "|" + x + "|" + z;
            Object[] entry = new Object[]{dir, x, z, pixels};
            PENDING_WRITES.put(key, entry);
            try { MAP_IO.execute(() -> { if (PENDING_WRITES.get(key) != entry) return; writePageNow(dir, x, z, pixels); PENDING_WRITES.remove(key, entry); }); } catch (Throwable ignored) {}
        }

        /**
         * The file holds the magic number, the page origin x and z, the pixel count and then every
         * pixel, all as 4-byte ints: 16 header bytes plus 65536 pixel bytes. It is written to a
         * .tmp file and moved into place, atomically where supported, so a reader never sees half
         * a page.
         */
        private static void writePageNow(File dir, int x, int z, int[] pixels) {
            if (dir == null || pixels == null || pixels.length != 128 * 128) return;
            File file = new File(dir, "page_" + x + "_" + z + ".dbm");
            File temp = new File(dir, file.getName() + ".tmp");
            try {
                dir.mkdirs();
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                    out.writeInt(CACHE_MAGIC); out.writeInt(x); out.writeInt(z); out.writeInt(pixels.length); for (int pixel : pixels) out.writeInt(pixel);
                }
                try { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException e) { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            } catch (Throwable ignored) { try { temp.delete(); } catch (Throwable ignored2) {} }
        }

        /**
         * Returns the stored pixels only when the magic, both origin values and the pixel count
         * all match; any mismatch or read error gives null, and the page starts blank.
         */
        private int[] loadPage(int x, int z) {
            if (cacheDir == null) return null;
            File file = new File(cacheDir, "page_" + x + "_" + z + ".dbm");
            if (!file.isFile()) return null;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                if (in.readInt() != CACHE_MAGIC || in.readInt() != x || in.readInt() != z || in.readInt() != 128*128) return null;
                int[] out = new int[128*128];
                for (int i = 0; i < out.length; i++) out[i] = in.readInt();
                return out;
            } catch (Throwable ignored) { return null; }
        }

        /**
         * Names the cache as "sp:" plus the world name in single player, or "mp:" plus server
         * details, followed by "|" and the dimension. If the lookup fails, the server part stays
         * "singleplayer".
         */
        private static String namespace(Object level) {
            String server = "singleplayer"; String dimension = dimension(level);
            try {
                Method getInstance = Class.forName("net.minecraft.client.Minecraft", false, level.getClass().getClassLoader()).getDeclaredMethod("getInstance");
                getInstance.setAccessible(true);
                Object minecraft = getInstance.invoke(null);
                Object single = call0(minecraft, "getSingleplayerServer", "getServer");
                if (single != null) { Object name = call0(call0(single, "getWorldData", "worldData"), "getLevelName", "getName"); if (name != null && !String.valueOf(name).isEmpty()) server = "sp:" + name; }
                else { Object data = call0(minecraft, "getCurrentServer", "getCurrentServerData", "getServerData"); if (data != null) server = "mp:" + stableText(data); }
            } catch (Throwable ignored) {}
            return server + "|" + dimension;
        }

        private static String dimension(Object level) {
            try { Object value = call0(level, "dimension"); if (value != null) return String.valueOf(value); } catch (Throwable ignored) {}
            return level == null ? "unknown" : level.getClass().getName();
        }

        /**
         * Tries each name in turn up the class hierarchy using declared methods, and returns the
         * first non-null result of a no-argument call.
         */
        private static Object call0(Object target, String... names) {
            if (target == null) return null;
            for (String name : names) for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) try { Method m = c.getDeclaredMethod(name); if (m.getParameterCount() != 0) continue; m.setAccessible(true); Object value = m.invoke(target); if (value != null) return value; } catch (Throwable ignored) {}
            return null;
        }

        private static String stableText(Object data) {
            if (data == null) return "unknown";
            for (String name : new String[]{"ip", "serverIP", "address", "name"}) for (Class<?> c = data.getClass(); c != null; c = c.getSuperclass()) try { Field f = c.getDeclaredField(name); f.setAccessible(true); Object v = f.get(data); if (v != null) return name + ":" + v; } catch (Throwable ignored) {}
            return String.valueOf(data).replaceAll("@[0-9a-fA-F]+$", "");
        }

        /**
         * Uses the first 8 bytes of the SHA-256 digest, written as 16 lowercase hex characters,
         * for the directory name; the string's hashCode in hex is the fallback.
         */
        private static String hash(String value) {
            try {
                byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
                StringBuilder out = new StringBuilder(); for (int i = 0; i < 8; i++) out.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff)); return out.toString();
            } catch (Throwable ignored) { return Integer.toHexString(value.hashCode()); }
        }

        /**
         * Samples every block within the radius on a filled disc; radius 4 covers 49 blocks.
         */
        private void revealAround(Object level, int x, int z, int radius) throws Exception {
            int radiusSq = radius * radius;
            for (int oz = -radius; oz <= radius; oz++) for (int ox = -radius; ox <= radius; ox++) if (ox * ox + oz * oz <= radiusSq) samplePixel(level, x + ox, z + oz);
        }
        private void samplePixel(Object level, int worldX, int worldZ) throws Exception {
            PcClassicMapSampler.sample(this, level, worldX, worldZ);
        }
        // Identifies a cached 128x128 page by its origin, packing originX and originZ
        // as the two 32-bit halves of a long.
        private static long pageKey(int originX, int originZ) { return (((long) originX) << 32) ^ (originZ & 0xffffffffL); }

        /**
         * Finds, by reflection, everything the map needs: BlockPos construction, the WORLD_SURFACE
         * heightmap, height and block-state lookups, the NORMAL map brightness and the colour
         * calculation. It then finds the two-argument getMapColor on a real block state's class.
         * Any piece still missing throws.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void resolve(Object level) throws Exception {
            ClassLoader cl = level.getClass().getClassLoader();
            blockPosClass = Class.forName("net.minecraft.core.BlockPos", false, cl);
            blockPosCtor = blockPosClass.getConstructor(int.class, int.class, int.class);
            Class<?> heightTypes = Class.forName("net.minecraft.world.level.levelgen.Heightmap$Types", false, cl);
            worldSurface = Enum.valueOf((Class) heightTypes, "WORLD_SURFACE");
            try { getHeight = level.getClass().getMethod("getHeight", heightTypes, int.class, int.class); } catch (Throwable ignored) {}
            if (getHeight == null) for (Method m : level.getClass().getMethods()) if (m.getParameterCount() == 3 && m.getParameterTypes()[0] == heightTypes && m.getParameterTypes()[1] == int.class && m.getParameterTypes()[2] == int.class && m.getReturnType() == int.class) { getHeight = m; break; }
            try { getBlockState = level.getClass().getMethod("getBlockState", blockPosClass); } catch (Throwable ignored) {}
            if (getBlockState == null) for (Method m : level.getClass().getMethods()) if (m.getParameterCount() == 1 && m.getReturnType().getName().contains("BlockState") && m.getParameterTypes()[0].getName().contains("BlockPos")) { getBlockState = m; break; }
            mapColorClass = Class.forName("net.minecraft.world.level.material.MapColor", false, cl);
            Class<?> brightnessClass = Class.forName("net.minecraft.world.level.material.MapColor$Brightness", false, cl);
            // If NORMAL is not found, the constant at index 1, or the only one, is used instead.
            try { brightnessNormal = Enum.valueOf((Class) brightnessClass, "NORMAL"); } catch (Throwable ignored) { Object[] all = brightnessClass.getEnumConstants(); brightnessNormal = all[Math.min(1, all.length - 1)]; }
            try { calcColor = mapColorClass.getMethod("calculateARGBColor", brightnessClass); } catch (Throwable ignored) {}
            if (calcColor == null) for (Method m : mapColorClass.getMethods()) if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == brightnessClass && (m.getReturnType() == int.class || m.getReturnType() == Integer.class)) { calcColor = m; break; }
            if (getHeight == null || getBlockState == null || calcColor == null) throw new IllegalStateException("map base API unresolved height=" + getHeight + " blockState=" + getBlockState + " color=" + calcColor);
            // The probe block is one below the surface height at the page origin, or at (0,0)
            // before any page exists, so it is the top solid block.
            Object sample = blockPosCtor.newInstance(originX == Integer.MIN_VALUE ? 0 : originX, ((Number) getHeight.invoke(level, worldSurface, originX == Integer.MIN_VALUE ? 0 : originX, originZ == Integer.MIN_VALUE ? 0 : originZ)).intValue() - 1, originZ == Integer.MIN_VALUE ? 0 : originZ);
            Object state = getBlockState.invoke(level, sample);
            // getMapColor is looked up on the probe state's runtime class by name and shape, then
            // by shape alone, accepting any two-argument method returning a map colour whose
            // second parameter is a block position.
            for (Method m : state.getClass().getMethods()) if (m.getName().equals("getMapColor") && m.getParameterCount() == 2 && mapColorClass.isAssignableFrom(m.getReturnType()) && m.getParameterTypes()[1].getName().contains("BlockPos")) { getMapColor = m; break; }
            if (getMapColor == null) for (Method m : state.getClass().getMethods()) if (m.getParameterCount() == 2 && mapColorClass.isAssignableFrom(m.getReturnType()) && m.getParameterTypes()[1].getName().contains("BlockPos")) { getMapColor = m; break; }
            if (getMapColor == null) throw new IllegalStateException("BlockState#getMapColor unresolved on " + state.getClass().getName());
            log("PC direct map renderer resolved: height=" + getHeight.getName() + " state=" + getBlockState.getName() + " mapColor=" + getMapColor.getName() + " color=" + calcColor.getName());
        }
    }
}
