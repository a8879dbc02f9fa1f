/*
 * begin and end bracket HUD drawing. begin snapshots framebuffer bindings, active texture and its
 * 2D binding, renderbuffer, viewport, clear color and scissor into a per-thread State. It then
 * binds one shared offscreen framebuffer sized to the viewport and clears it, and end removes that
 * State and restores everything. Calls must pair on the same thread, and a second begin before end
 * does nothing. The redirect engages only when DualScreenMod.shouldHideExternalHud, called by
 * reflection, returns true. Framebuffer handles and size are static and rebuilt only when the
 * viewport size changes.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;

/**
 * While the external HUD is hidden, redirects the vanilla HUD draw stream into a
 * module-owned RGBA framebuffer and restores the previous GL state afterwards.
 */
public final class LegacyFabricHudFramebufferRedirect {
    /**
     * Query names for glGetInteger, glIsEnabled, glGetIntegerv and glGetFloatv, used to snapshot
     * state before redirecting.
     */
    private static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    private static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    private static final int GL_RENDERBUFFER_BINDING = 0x8CA7;
    private static final int GL_VIEWPORT = 0x0BA2;
    private static final int GL_COLOR_CLEAR_VALUE = 0x0C22;
    private static final int GL_ACTIVE_TEXTURE = 0x84E0;
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;
    private static final int GL_SCISSOR_TEST = 0x0C11;

    /**
     * Non-null only between a successful begin and its end on this thread; holds what end
     * restores.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<State>();
    /**
     * Shared offscreen target and its attachments; zero means not created. width and height record
     * its size and stay 0 until a build passes the completeness check.
     */
    private static int fbo;
    private static int colorTexture;
    private static int depthStencil;
    private static int width;
    private static int height;
    /**
     * One-time latches so success and failure are each printed once.
     */
    private static boolean logged;
    private static boolean loggedFailure;

    private LegacyFabricHudFramebufferRedirect() {
    }

    public static void begin() {
        // A nested begin would snapshot the private framebuffer as the state to restore, so it is
        // ignored.
        if (STATE.get() != null) {
            return;
        }
        if (!shouldUseLegacyRedirect()) {
            return;
        }
        try {
            State state = new State();
            state.drawFramebuffer = GL11C.glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            state.readFramebuffer = GL11C.glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            state.activeTexture = GL11C.glGetInteger(GL_ACTIVE_TEXTURE);
            state.texture2d = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D);
            state.renderbuffer = GL11C.glGetInteger(GL_RENDERBUFFER_BINDING);
            state.scissor = GL11C.glIsEnabled(GL_SCISSOR_TEST);
            state.viewport = int4(GL_VIEWPORT);
            state.clearColor = float4(GL_COLOR_CLEAR_VALUE);
            int vw = state.viewport[2];
            int vh = state.viewport[3];
            // A viewport of zero, or over 8192 in either dimension, skips the redirect. Only
            // queries have run so far, so nothing needs restoring.
            if (vw <= 0 || vh <= 0 || vw > 8192 || vh > 8192) {
                return;
            }
            // For a 1920 by 1080 viewport this reuses the existing buffer if it is already 1920 by
            // 1080, and otherwise rebuilds it.
            ensureFramebuffer(vw, vh, state);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, fbo);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
            GL11C.glViewport(0, 0, vw, vh);
            // Scissor is switched off only for the clear so the whole private buffer is wiped.
            if (state.scissor) GL11C.glDisable(GL_SCISSOR_TEST);
            GL11C.glClearColor(0f, 0f, 0f, 0f);
            GL11C.glClearDepth(1.0d);
            // Clears color to transparent black, depth to 1 and stencil too, then puts back the
            // caller's clear color so only the binding and viewport differ from before.
            GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
            GL11C.glClearColor(state.clearColor[0], state.clearColor[1], state.clearColor[2], state.clearColor[3]);
            if (state.scissor) GL11C.glEnable(GL_SCISSOR_TEST);
            // Stored last, so isRedirecting and end see a State only once the private buffer is
            // bound and cleared.
            STATE.set(state);
            if (!logged) {
                logged = true;
                System.out.println("[DualScreen] Fabric 1.16.5-1.21.4 HUD redirect active; vanilla HUD renders privately for exact icon capture");
            }
        } catch (Throwable t) {
            // Restore runs only if a State was already stored for this thread. The failure is
            // printed once with its deepest cause.
            State state = STATE.get();
            STATE.remove();
            if (state != null) restore(state);
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DualScreen] Legacy HUD redirect unavailable; leaving Minecraft HUD path untouched: " + root(t));
            }
        }
    }

    public static void end() {
        // The State is removed before restoring, so the thread is no longer marked as redirecting
        // even if restore fails. end without begin does nothing.
        State state = STATE.get();
        STATE.remove();
        if (state == null) return;
        restore(state);
    }

    public static boolean isRedirecting() {
        return STATE.get() != null;
    }

    /**
     * Any lookup or call failure, or a result other than Boolean TRUE, gives false and leaves the
     * normal HUD path in place.
     */
    private static boolean shouldUseLegacyRedirect() {
        try {
            Class<?> mod = Class.forName("ca.solsatra.dualscreenhud.core.DualScreenMod", false, LegacyFabricHudFramebufferRedirect.class.getClassLoader());
            Method method = mod.getMethod("shouldHideExternalHud");
            Object value = method.invoke(null);
            return Boolean.TRUE.equals(value);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks whether the class can be loaded, without initializing it.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name, false, LegacyFabricHudFramebufferRedirect.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Synchronized because the handles and size are static. Current bindings are saved first and
     * put back in finally, so building the buffer leaves GL bindings as the caller had them even
     * when it throws.
     */
    private static synchronized void ensureFramebuffer(int w, int h, State previous) {
        if (fbo != 0 && width == w && height == h) return;
        deleteFramebuffer();
        int oldDraw = GL11C.glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int oldRead = GL11C.glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int oldActive = GL11C.glGetInteger(GL_ACTIVE_TEXTURE);
        int old2d = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D);
        int oldRb = GL11C.glGetInteger(GL_RENDERBUFFER_BINDING);
        try {
            fbo = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            colorTexture = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTexture);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            // RGBA8 storage with no initial data, using nearest filtering and edge clamping so
            // sampling neither blends nor wraps texels.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, w, h, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, colorTexture, 0);
            depthStencil = GL30C.glGenRenderbuffers();
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, depthStencil);
            // A combined 24-bit depth and 8-bit stencil renderbuffer matches the depth and stencil
            // bits cleared in begin.
            GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL30C.GL_DEPTH24_STENCIL8, w, h);
            GL30C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_STENCIL_ATTACHMENT, GL30C.GL_RENDERBUFFER, depthStencil);
            int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
            if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                // The size is not recorded on this path, so the next call deletes the buffer and
                // retries.
                throw new IllegalStateException("legacy HUD FBO incomplete: 0x" + Integer.toHexString(status));
            }
            width = w;
            height = h;
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, oldDraw);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, oldRead);
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, oldRb);
            GL13C.glActiveTexture(oldActive);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, old2d);
        }
    }

    private static synchronized void deleteFramebuffer() {
        // Each deletion has its own try so one failure does not skip the rest. Zeroing the handles
        // then forces the next ensureFramebuffer to rebuild.
        try { if (depthStencil != 0) GL30C.glDeleteRenderbuffers(depthStencil); } catch (Throwable ignored) {}
        try { if (colorTexture != 0) GL11C.glDeleteTextures(colorTexture); } catch (Throwable ignored) {}
        try { if (fbo != 0) GL30C.glDeleteFramebuffers(fbo); } catch (Throwable ignored) {}
        fbo = 0;
        colorTexture = 0;
        depthStencil = 0;
        width = 0;
        height = 0;
    }

    private static void restore(State state) {
        // Each step has its own try so one failing call does not stop the others.
        try { GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, state.drawFramebuffer); } catch (Throwable ignored) {}
        try { GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, state.readFramebuffer); } catch (Throwable ignored) {}
        try { GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, state.renderbuffer); } catch (Throwable ignored) {}
        // The active unit is restored before the 2D binding, since glBindTexture applies to the
        // active unit.
        try { GL13C.glActiveTexture(state.activeTexture); } catch (Throwable ignored) {}
        try { GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, state.texture2d); } catch (Throwable ignored) {}
        try { GL11C.glViewport(state.viewport[0], state.viewport[1], state.viewport[2], state.viewport[3]); } catch (Throwable ignored) {}
        try { GL11C.glClearColor(state.clearColor[0], state.clearColor[1], state.clearColor[2], state.clearColor[3]); } catch (Throwable ignored) {}
        try { if (state.scissor) GL11C.glEnable(GL_SCISSOR_TEST); else GL11C.glDisable(GL_SCISSOR_TEST); } catch (Throwable ignored) {}
    }

    private static int[] int4(int name) {
        // LWJGL needs a direct buffer in native byte order. The 16 bytes hold four values, such as
        // viewport x, y, width and height.
        IntBuffer buffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
        GL11C.glGetIntegerv(name, buffer);
        return new int[] { buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3) };
    }

    private static float[] float4(int name) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        GL11C.glGetFloatv(name, buffer);
        return new float[] { buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3) };
    }

    private static Throwable root(Throwable t) {
        Throwable cur = t;
        while (cur != null && cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        return cur == null ? t : cur;
    }

    /**
     * Per-thread snapshot filled by begin and replayed by restore. viewport is x, y, width,
     * height, and clearColor is red, green, blue, alpha.
     */
    private static final class State {
        int drawFramebuffer;
        int readFramebuffer;
        int activeTexture;
        int texture2d;
        int renderbuffer;
        boolean scissor;
        int[] viewport;
        float[] clearColor;
    }
}
