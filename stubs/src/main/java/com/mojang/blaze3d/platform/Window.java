// Stand-in for Minecraft's game window: a GLFW window with an OpenGL 3.3 core context and the GUI scale derived from its size.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;

import java.nio.IntBuffer;

public final class Window implements AutoCloseable {
    private final WindowEventHandler eventHandler;
    private final long handle;
    private boolean fullscreen;
    private int windowedX;
    private int windowedY;
    private int windowedWidth;
    private int windowedHeight;
    private int framebufferWidth;
    private int framebufferHeight;
    private int guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /**
     * Opens the window and makes its context current on the calling thread, which becomes the
     * only thread that may draw to it.
     */
    public Window(WindowEventHandler eventHandler, int width, int height, String title) {
        this.eventHandler = eventHandler;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("GLFW could not open a window with an OpenGL 3.3 core context");
        }
        // Centred on the primary monitor, as the game places its window, then shown.
        long monitor = GLFW.glfwGetPrimaryMonitor();
        GLFWVidMode mode = monitor == 0L ? null : GLFW.glfwGetVideoMode(monitor);
        if (mode != null) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer mx = stack.mallocInt(1);
                IntBuffer my = stack.mallocInt(1);
                GLFW.glfwGetMonitorPos(monitor, mx, my);
                GLFW.glfwSetWindowPos(handle, mx.get(0) + (mode.width() - width) / 2, my.get(0) + (mode.height() - height) / 2);
            }
        }
        GLFW.glfwShowWindow(handle);
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(1);
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, w, h) -> onFramebufferResize());
        GLFW.glfwSetWindowFocusCallback(handle, (window, focused) -> eventHandler.setWindowActive(focused));
        readFramebufferSize();
        updateGuiScale();
    }

    /** The GLFW handle. */
    public long getWindow() {
        return handle;
    }

    /** The framebuffer width in pixels. */
    public int getWidth() {
        return framebufferWidth;
    }

    /** The framebuffer height in pixels. */
    public int getHeight() {
        return framebufferHeight;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Fullscreen takes the primary monitor at its current video mode; leaving it puts the window
     * back where and as large as it was. Without a monitor the window stays windowed.
     */
    public void toggleFullScreen() {
        if (!fullscreen) {
            long monitor = GLFW.glfwGetPrimaryMonitor();
            GLFWVidMode mode = monitor == 0L ? null : GLFW.glfwGetVideoMode(monitor);
            if (mode == null) return;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer a = stack.mallocInt(1);
                IntBuffer b = stack.mallocInt(1);
                GLFW.glfwGetWindowPos(handle, a, b);
                windowedX = a.get(0);
                windowedY = b.get(0);
                GLFW.glfwGetWindowSize(handle, a, b);
                windowedWidth = a.get(0);
                windowedHeight = b.get(0);
            }
            GLFW.glfwSetWindowMonitor(handle, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
            fullscreen = true;
        } else {
            GLFW.glfwSetWindowMonitor(handle, 0L, windowedX, windowedY, windowedWidth, windowedHeight, GLFW.GLFW_DONT_CARE);
            fullscreen = false;
        }
        onFramebufferResize();
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(handle);
    }

    /** Shows the frame just drawn and handles the window system's events (input, resizes). */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    @Override
    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }

    private void onFramebufferResize() {
        int oldWidth = framebufferWidth;
        int oldHeight = framebufferHeight;
        readFramebufferSize();
        if (framebufferWidth == oldWidth && framebufferHeight == oldHeight) return;
        updateGuiScale();
        eventHandler.resizeDisplay();
    }

    private void readFramebufferSize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(handle, w, h);
            framebufferWidth = w.get(0);
            framebufferHeight = h.get(0);
        }
    }

    /**
     * The automatic GUI scale: the largest whole scale that leaves at least 320x240 GUI units.
     * Example: 854x480 gives 2 (427x240), 1920x1200 gives 5 (384x240).
     */
    private void updateGuiScale() {
        int scale = 1;
        while (scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        guiScale = scale;
        guiScaledWidth = framebufferWidth / scale + (framebufferWidth % scale != 0 ? 1 : 0);
        guiScaledHeight = framebufferHeight / scale + (framebufferHeight % scale != 0 ? 1 : 0);
    }
}
