// Stand-in for Minecraft's client: the game the mod runs in (see README).
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL11;

/**
 * Built and run on one thread, the game thread: it initialises the mods, opens the window, builds
 * the level and the player, then loops. Each pass runs the queued tasks, the client ticks that are
 * due (20 a second, each followed by the END_CLIENT_TICK listeners) and one frame.
 */
public class Minecraft implements WindowEventHandler {
    public static final String TITLE = "Minecraft 26.2 stand-in";
    private static final int TICKS_PER_SECOND = 20;
    private static final int SKY = 0x78A7FF;
    private static final int SKY_DIMMED = 0x2F3E5C;

    private static Minecraft instance;

    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final Options options;
    public final KeyboardHandler keyboardHandler;
    public final Gui gui;
    private final Window window;
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final GuiRenderer guiRenderer;
    private final DeltaTracker deltaTracker = new DeltaTracker() {
    };
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private volatile boolean running = true;
    private boolean active = true;
    private boolean announcedReady;

    public Minecraft(int width, int height) {
        instance = this;
        gameThread = Thread.currentThread();
        options = new Options();
        keyboardHandler = new KeyboardHandler(this);
        gui = new Gui(this);
        // Mods are initialised before the window opens, as in the game.
        FabricLoaderImpl.INSTANCE.invokeClientEntrypoints();
        window = new Window(this, width, height, TITLE);
        keyboardHandler.setup(window.getWindow());
        guiRenderer = new GuiRenderer(window);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        level = new ClientLevel();
        player = new LocalPlayer();
        player.setPos(0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task on the game thread at the start of the next pass of the loop. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Opens the screen at the window's GUI size; null closes the open one. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        // A screen set before the window opens is laid out once it has opened.
        if (screen != null && window != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (screen != old) {
            System.out.println("[Game] screen " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        }
    }

    /** Ends the loop after the current pass. */
    public void stop() {
        running = false;
    }

    /** Opens the pause menu unless a screen is open. */
    void pauseGame() {
        if (screen == null) setScreen(new PauseScreen(true));
    }

    @Override
    public void setWindowActive(boolean active) {
        this.active = active;
    }

    @Override
    public void resizeDisplay() {
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** The loop; returns once stopped or the window is closed. */
    public void run() {
        long tickLength = TimeUnit.SECONDS.toNanos(1) / TICKS_PER_SECOND;
        long nextTick = System.nanoTime();
        while (running && !window.shouldClose()) {
            long frameStart = System.nanoTime();
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            // At most 10 ticks catch up after a stall; the rest are dropped.
            for (int i = 0; i < 10 && System.nanoTime() >= nextTick; i++) {
                tick();
                nextTick += tickLength;
            }
            if (System.nanoTime() >= nextTick) nextTick = System.nanoTime();
            renderFrame();
            window.updateDisplay();
            if (!announcedReady) {
                announcedReady = true;
                System.out.println("[Game] ready");
            }
            long frameLength = TimeUnit.SECONDS.toNanos(1) / Math.max(1, options.framerateLimit);
            long left = frameStart + frameLength - System.nanoTime();
            if (left > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
        window.close();
    }

    /** A game window that has lost focus pauses the game, unless the options say otherwise. */
    private void tick() {
        if (!active && options.pauseOnLostFocus) pauseGame();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /**
     * The sky; over it the HUD, whose items the GUI renderer draws once it is done, then the debug
     * overlay's panel and the open screen with its widgets, as plain rectangles (text is not drawn).
     */
    private void renderFrame() {
        GL11.glViewport(0, 0, window.getWidth(), window.getHeight());
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        clearColor(screen == null ? SKY : SKY_DIMMED);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GuiGraphics graphics = new GuiGraphics(this, guiRenderState);
        gui.render(graphics, deltaTracker);
        guiRenderer.render(guiRenderState);
        if (options.renderDebug) graphics.fill(2, 2, 152, 92, 0x50505A);
        if (screen != null) {
            for (AbstractWidget widget : screen.children()) {
                int x = widget.getX();
                int y = widget.getY();
                graphics.fill(x, y, x + widget.getWidth(), y + widget.getHeight(), 0x000000);
                graphics.fill(x + 1, y + 1, x + widget.getWidth() - 1, y + widget.getHeight() - 1, 0x8B8B8B);
            }
        }
    }

    private static void clearColor(int rgb) {
        GL11.glClearColor((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
    }
}
