/*
 * Routes physical keyboard and mouse input into Minecraft while the Minecraft window or a
 * companion window has the foreground, and turns touch on the companion window into pointer
 * presses for the HUD. A daemon thread runs loop, which finds the PcNativeMod entrypoint, rereads
 * its companion HWND and main GLFW window every few milliseconds, swaps in RawWindowProc as the
 * companion window's procedure, and calls bridgeTick. RawWindowProc runs on the companion window's
 * message thread and records raw key, button and motion state into shared fields, starting a short
 * quarantine whenever touch or touch-promoted mouse messages arrive. bridgeTick reads that state
 * and replays only the differences into Minecraft's keyboard handler, mouse handler and player
 * turn method, each through runOnMinecraftThread. Win32 calls go through method handles bound in
 * initNativeCalls and native memory through LWJGL MemoryUtil reached by reflection, so both init
 * methods must run before install or any buffer access.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;

import org.lwjgl.system.windows.WindowProcI;

/**
 * Fabric client entrypoint; every field and helper is static, so the whole bridge is one
 * process-wide instance shared by the loop thread and the window-procedure thread.
 */
public final class PcRawInputBridge implements ClientModInitializer {
    private static final int GWLP_WNDPROC = -4;
    private static final int GWL_EXSTYLE = -20;
    private static final long WS_EX_NOACTIVATE = 0x08000000L;
    private static final long WS_EX_TOOLWINDOW = 0x00000080L;

    private static final int WM_INPUT = 0x00FF;
    private static final int WM_MOUSEACTIVATE = 0x0021;
    private static final int WM_MOUSEMOVE = 0x0200;
    private static final int WM_LBUTTONDOWN = 0x0201;
    private static final int WM_LBUTTONUP = 0x0202;
    private static final int WM_POINTERUPDATE = 0x0245;
    private static final int WM_POINTERDOWN = 0x0246;
    private static final int WM_POINTERUP = 0x0247;
    private static final int WM_POINTERACTIVATE = 0x024B;
    private static final long MA_NOACTIVATE = 3L;
    private static final long PA_NOACTIVATE = 3L;
    private static final int RID_INPUT = 0x10000003;
    private static final int RIM_TYPEMOUSE = 0;
    private static final int RIM_TYPEKEYBOARD = 1;
    private static final int RIDEV_INPUTSINK = 0x00000100;
    /**
     * Bytes per RAWINPUTDEVICE: two 16-bit usage fields, a 32-bit flags word and a 64-bit target
     * HWND, matching the offsets written in registerRawDevices.
     */
    private static final int RAWINPUTDEVICE_SIZE = 16;
    /**
     * Header size on 64-bit Windows (two 32-bit fields plus two 64-bit fields); the mouse and
     * keyboard payloads are read at this offset from rawBuffer.
     */
    private static final int RAWINPUTHEADER_SIZE = 24;
    /**
     * Capacity of rawBuffer; GetRawInputData results larger than this are discarded in
     * handleRawInput.
     */
    private static final int RAW_BUFFER_SIZE = 256;

    private static final int MOUSE_MOVE_ABSOLUTE = 0x0001;
    private static final int RI_MOUSE_LEFT_BUTTON_DOWN = 0x0001;
    private static final int RI_MOUSE_LEFT_BUTTON_UP = 0x0002;
    private static final int RI_MOUSE_RIGHT_BUTTON_DOWN = 0x0004;
    private static final int RI_MOUSE_RIGHT_BUTTON_UP = 0x0008;
    private static final int RI_MOUSE_MIDDLE_BUTTON_DOWN = 0x0010;
    private static final int RI_MOUSE_MIDDLE_BUTTON_UP = 0x0020;

    private static final int RI_KEY_BREAK = 0x0001;
    private static final int RI_KEY_E0 = 0x0002;

    /**
     * Guards both rawDown and injectedDown, which are written from the window-procedure thread and
     * the loop thread respectively and read by the loop thread.
     */
    private static final Object KEY_LOCK = new Object();
    /**
     * Keys the hardware currently reports as held, mapping GLFW key code to the scan code of the
     * last make record; filled by handleRawInput.
     */
    private static final Map<Integer, Integer> rawDown = new HashMap<>();
    /**
     * GLFW keys this bridge has sent as pressed to Minecraft and not yet released; compared with
     * rawDown on each tick.
     */
    private static final Set<Integer> injectedDown = new HashSet<>();
    /**
     * Bit 0 left, bit 1 right, bit 2 middle, matching the GLFW button index used when the bit is
     * replayed; written only by updateMouseButtons.
     */
    private static final AtomicInteger rawMouseButtons = new AtomicInteger();
    /**
     * Same bit layout as rawMouseButtons but for what has been sent to Minecraft; touched only
     * from the loop thread, so it is a plain field.
     */
    private static int injectedMouseButtons;
    /**
     * Relative motion summed across WM_INPUT records until bridgeTick drains it with getAndSet.
     */
    private static final AtomicLong rawDx = new AtomicLong();
    private static final AtomicLong rawDy = new AtomicLong();

    private static final long TOUCH_MOUSE_QUARANTINE_NS = 140_000_000L;
    private static final long TAKEOVER_SETTLE_NS = 90_000_000L;
    /**
     * Deadline in System.nanoTime units before which raw mouse data is ignored; only ever moved
     * later by quarantineTouchMouse.
     */
    private static volatile long touchMouseQuarantineUntilNs;
    /**
     * Earliest time mouse buttons and look are forwarded after a takeover begins, so motion from
     * the switch itself is not replayed.
     */
    private static volatile long rawTakeoverReadyNs;
    /**
     * Previous tick's takeover result, used to detect the moment takeover starts.
     */
    private static volatile boolean rawTakeoverWasActive;

    private static volatile boolean stopped;
    /**
     * Companion HWND whose procedure has been replaced; a different HWND read from PcNativeMod
     * triggers a fresh install.
     */
    private static volatile long hookedHwnd;
    /**
     * Previous window procedure returned by SetWindowLongPtrW; every message RawWindowProc does
     * not consume is passed to it.
     */
    private static volatile long oldWndProc;
    /**
     * The static reference keeps the LWJGL callback object reachable for as long as the window
     * procedure points at its address.
     */
    private static volatile Object callbackObject;
    private static volatile Object nativeMod;
    private static volatile long companionHwnd;
    private static volatile long mainGlfwWindow;
    private static volatile long mainNativeHwnd;
    /**
     * Last logged state line, so the state is printed only when it changes.
     */
    private static volatile String lastState = "";
    private static volatile String lastLog = "";
    /**
     * Name of the step in progress, included in error logs from loop so a failure inside install
     * can be located.
     */
    private static volatile String installStage = "startup";

    /**
     * Reflected members of PcNativeMod, filled together by resolveNativeMod only when all four are
     * found.
     */
    private static Field companionHwndField;
    private static Field mainWindowField;
    private static Method queuePointerPress;
    private static Method runOnMinecraftThread;

    /**
     * Minecraft singleton and the reflected handlers and options, filled once by
     * resolveMinecraftInput; any member may stay null when no matching field or method exists, and
     * the code that uses it then does nothing.
     */
    private static Object minecraft;
    private static Field screenField;
    private static Field playerField;
    private static Object keyboardHandler;
    private static Method keyboardKeyPress;
    private static Object mouseHandler;
    private static Method mouseButtonPress;
    private static Field optionsField;
    private static Field sensitivityField;
    private static Field invertMouseField;
    /**
     * Cached turn method of the player; re-resolved in forwardMouseLook when the player object's
     * class no longer fits it.
     */
    private static Method playerTurn;

    /**
     * User32 entry points bound by initNativeCalls; setWindowLongPtr doubles as the marker that
     * binding already happened.
     */
    private static MethodHandle setWindowLongPtr;
    private static MethodHandle getWindowLongPtr;
    private static MethodHandle callWindowProc;
    private static MethodHandle registerRawInputDevices;
    private static MethodHandle getRawInputData;
    private static MethodHandle getForegroundWindow;
    private static MethodHandle screenToClient;
    private static MethodHandle getMessageExtraInfo;

    /**
     * GLFW methods reached by reflection and cached on first use.
     */
    private static Method glfwGetWindowAttrib;
    private static Method glfwGetInputMode;
    private static Method glfwGetWin32Window;
    private static final int GLFW_FOCUSED = 0x00020001;
    private static final int GLFW_CURSOR = 0x00033001;
    private static final int GLFW_CURSOR_DISABLED = 0x00034003;

    /**
     * LWJGL MemoryUtil methods used through the small put/get helpers below.
     */
    private static Class<?> memoryUtilClass;
    private static Method nmemAlloc;
    private static Method nmemFree;
    private static Method memPutShort;
    private static Method memPutInt;
    private static Method memPutLong;
    private static Method memGetShort;
    private static Method memGetInt;
    private static Method memGetLong;
    /**
     * Native scratch buffers allocated once in initMemory and reused by every WM_INPUT and touch
     * message.
     */
    private static long rawBuffer;
    private static long rawSizePtr;
    private static long pointPtr;

    @Override
    public void onInitializeClient() {
        // Non-Windows systems return silently; 32-bit Windows logs why the bridge stays off, since
        // the struct offsets and handle widths assume 64-bit pointers.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win")) return;
        if (!(arch.contains("64") || arch.contains("amd64") || arch.contains("x86_64"))) {
            logOnce("Raw Input bridge disabled: 64-bit Windows is required");
            return;
        }
        // A daemon thread so the polling loop never keeps the JVM alive on exit.
        Thread thread = new Thread(PcRawInputBridge::loop, "DualScreenHUD-PC-RawInput");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Polls about every 4 ms; waits 100 ms while the PcNativeMod entrypoint is missing and 50 ms
     * after a failing iteration, so one bad step is logged and retried rather than ending the
     * thread. Failures in initNativeCalls or initMemory end the loop for good.
     */
    private static void loop() {
        try {
            initNativeCalls();
            initMemory();
            System.out.println("[DualScreenHUD] Raw Input bridge armed (Win32 HWND-aware physical keyboard/mouse -> Minecraft; touch -> companion HUD)");
            while (!stopped) {
                try {
                    // Resolution is retried on each pass until PcNativeMod exposes all required
                    // members.
                    if (nativeMod == null) resolveNativeMod();
                    if (nativeMod == null) {
                        Thread.sleep(100);
                        continue;
                    }

                    // Both handles are reread every pass, so a recreated companion window with a
                    // new HWND is picked up and hooked again.
                    long hwnd = readLong(companionHwndField, nativeMod);
                    long mainGlfw = readLong(mainWindowField, nativeMod);
                    companionHwnd = hwnd;
                    mainGlfwWindow = mainGlfw;
                    // Resolved once; a failed lookup leaves 0 and is retried on the next pass.
                    if (mainGlfw != 0L && mainNativeHwnd == 0L) mainNativeHwnd = resolveMainNativeHwnd(mainGlfw);

                    if (hwnd != 0L && hwnd != hookedHwnd) install(hwnd);
                    if (minecraft == null) resolveMinecraftInput();
                    bridgeTick();
                    Thread.sleep(4);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    stopped = true;
                } catch (Throwable loopError) {
                    logOnce("stage=" + installStage + " failed: " + message(loopError));
                    Thread.sleep(50);
                }
            }
        } catch (Throwable fatal) {
            logOnce("Raw Input bridge disabled: " + message(fatal));
        }
    }

    /**
     * Looks up the PcNativeMod entrypoint and its four members, walking superclasses; nativeMod is
     * only published after every member is found and made accessible, so other code seeing a
     * non-null nativeMod may use all of them.
     */
    private static void resolveNativeMod() throws Exception {
        Object candidate = findDualScreenHudEntrypoint();
        if (candidate == null) return;
        Class<?> targetClass = candidate.getClass();
        Field foundCompanionHwnd = findField(targetClass, "companionHwnd");
        Field foundMainWindow = findField(targetClass, "mainWindow");
        Method foundQueuePointerPress = findMethod(targetClass, "queueNativePointerPress", int.class, int.class);
        Method foundRunOnMinecraftThread = findMethod(targetClass, "runOnMinecraftThread", Runnable.class);
        if (foundCompanionHwnd == null || foundMainWindow == null || foundQueuePointerPress == null || foundRunOnMinecraftThread == null) return;
        foundCompanionHwnd.setAccessible(true);
        foundMainWindow.setAccessible(true);
        foundQueuePointerPress.setAccessible(true);
        foundRunOnMinecraftThread.setAccessible(true);
        nativeMod = candidate;
        companionHwndField = foundCompanionHwnd;
        mainWindowField = foundMainWindow;
        queuePointerPress = foundQueuePointerPress;
        runOnMinecraftThread = foundRunOnMinecraftThread;
    }

    /**
     * Finds Minecraft's screen, player, keyboard handler, mouse handler and options by field name
     * or type name across the class and its superclasses, taking the first match of each. Missing
     * keyboard or mouse handlers fall back to helper lookups on PcNativeMod. The press methods are
     * then found by signature, and the sensitivity and invert options by substrings of field
     * names. Everything is assigned at the end, with minecraft last among the checks in loop, so a
     * thrown exception leaves minecraft null and the whole lookup is repeated.
     */
    private static void resolveMinecraftInput() throws Exception {
        Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
        Object mc = mcClass.getMethod("getInstance").invoke(null);
        if (mc == null) return;

        Field foundScreen = null;
        Field foundPlayer = null;
        Field keyboardField = null;
        Field mouseField = null;
        Field optionsFieldLocal = null;
        for (Field field : allFields(mcClass)) {
            String fieldTypeName = field.getType().getName();
            String fieldTypeSimpleName = field.getType().getSimpleName();
            if (foundScreen == null && (field.getName().equals("screen") || fieldTypeName.endsWith(".gui.screens.Screen"))) foundScreen = field;
            if (foundPlayer == null && (field.getName().equals("player") || fieldTypeName.contains("client.player.LocalPlayer"))) foundPlayer = field;
            if (keyboardField == null && fieldTypeSimpleName.contains("KeyboardHandler")) keyboardField = field;
            if (mouseField == null && fieldTypeSimpleName.contains("MouseHandler")) mouseField = field;
            if (optionsFieldLocal == null && (field.getName().equals("options") || fieldTypeSimpleName.equals("Options"))) optionsFieldLocal = field;
        }
        if (foundScreen != null) foundScreen.setAccessible(true);
        if (foundPlayer != null) foundPlayer.setAccessible(true);
        if (keyboardField != null) keyboardField.setAccessible(true);
        if (mouseField != null) mouseField.setAccessible(true);
        if (optionsFieldLocal != null) optionsFieldLocal.setAccessible(true);

        Object keyboardInstance = keyboardField == null ? null : keyboardField.get(mc);
        Object mouseInstance = mouseField == null ? null : mouseField.get(mc);
        if (keyboardInstance == null) keyboardInstance = resolveMinecraftObjectViaNativeHelper(mc, new String[] {"KeyboardHandler", "keyboard"});
        if (mouseInstance == null) mouseInstance = resolveMinecraftObjectViaNativeHelper(mc, new String[] {"MouseHandler", "mouseHandler", "mouse"});
        Method foundKeyboardKeyPress = keyboardInstance == null ? null : findFiveArgKeyboardMethod(keyboardInstance.getClass());
        Method foundMouseButtonPress = mouseInstance == null ? null : findFourArgInputMethod(mouseInstance.getClass(), "onPress");
        if (foundKeyboardKeyPress != null) foundKeyboardKeyPress.setAccessible(true);
        if (foundMouseButtonPress != null) foundMouseButtonPress.setAccessible(true);

        Object optionsInstance = optionsFieldLocal == null ? null : optionsFieldLocal.get(mc);
        Field foundSensitivity = null;
        Field foundInvert = null;
        if (optionsInstance != null) {
            for (Field field : allFields(optionsInstance.getClass())) {
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (foundSensitivity == null && name.contains("sensitivity")) foundSensitivity = field;
                if (foundInvert == null && name.contains("invert") && name.contains("mouse")) foundInvert = field;
            }
            if (foundSensitivity != null) foundSensitivity.setAccessible(true);
            if (foundInvert != null) foundInvert.setAccessible(true);
        }

        minecraft = mc;
        screenField = foundScreen;
        playerField = foundPlayer;
        keyboardHandler = keyboardInstance;
        keyboardKeyPress = foundKeyboardKeyPress;
        mouseHandler = mouseInstance;
        mouseButtonPress = foundMouseButtonPress;
        optionsField = optionsFieldLocal;
        sensitivityField = foundSensitivity;
        invertMouseField = foundInvert;
        // Cleared so the turn method is looked up again against the current player class.
        playerTurn = null;
        System.out.println("[DualScreenHUD] Minecraft input resolved: keyboard=" + (keyboardInstance != null && foundKeyboardKeyPress != null)
                + (foundKeyboardKeyPress == null ? "" : "[" + foundKeyboardKeyPress.getName() + "]")
                + " mouseButtons=" + (mouseInstance != null && foundMouseButtonPress != null)
                + (foundMouseButtonPress == null ? "" : "[" + foundMouseButtonPress.getName() + "]")
                + " player=" + (foundPlayer != null));
    }

    /**
     * Decides each tick whether raw input drives Minecraft: a game window is in front, no screen
     * is open and Minecraft has not captured the cursor itself. Outside takeover everything
     * injected is released and motion is dropped. Keys are synced at once; buttons and look wait
     * until both the settle time and any touch quarantine have passed. Example: a touch at t=0 ms
     * quarantines until 140 ms; takeover starting at 100 ms sets ready to max(190, 140) = 190 ms.
     */
    private static void bridgeTick() throws Throwable {
        // Until the window is hooked and Minecraft resolved, nothing is forwarded and any held
        // injected input is released.
        if (hookedHwnd == 0L || companionHwnd == 0L || minecraft == null) {
            releaseInjected();
            rawDx.set(0L);
            rawDy.set(0L);
            return;
        }

        long foreground = number(getForegroundWindow.invokeWithArguments()).longValue();
        boolean companionFront = foreground == companionHwnd;
        boolean mainFront = mainNativeHwnd != 0L && foreground == mainNativeHwnd;
        boolean minecraftFront = companionFront || mainFront;
        boolean screenOpen = currentScreenOpen();
        boolean minecraftGrabbed = minecraftOwnsGlfwMouse();
        boolean rawTakeoverActive = minecraftFront && !screenOpen && !minecraftGrabbed;
        long nowNs = System.nanoTime();
        // On the rising edge, motion gathered before takeover is discarded and the settle deadline
        // is set.
        if (rawTakeoverActive && !rawTakeoverWasActive) {
            rawDx.set(0L);
            rawDy.set(0L);
            rawTakeoverReadyNs = Math.max(nowNs + TAKEOVER_SETTLE_NS, touchMouseQuarantineUntilNs);
        }
        rawTakeoverWasActive = rawTakeoverActive;

        String state = "fg=0x" + Long.toHexString(foreground)
            + " mainHwnd=0x" + Long.toHexString(mainNativeHwnd)
            + " companion=0x" + Long.toHexString(companionHwnd)
            + " mainGrab=" + minecraftGrabbed
            + " screenOpen=" + screenOpen
            + " rawTakeover=" + rawTakeoverActive;
        if (!state.equals(lastState)) {
            lastState = state;
            System.out.println("[DualScreenHUD] Raw Input state: " + state);
        }

        if (!rawTakeoverActive) {
            releaseInjected();
            rawDx.set(0L);
            rawDy.set(0L);
            return;
        }

        syncKeyboard();
        // Motion keeps being zeroed while waiting, so nothing built up during the wait is replayed
        // afterwards.
        if (nowNs < Math.max(rawTakeoverReadyNs, touchMouseQuarantineUntilNs)) {
            rawDx.set(0L);
            rawDy.set(0L);
            return;
        }
        syncMouseButtons();
        long dx = rawDx.getAndSet(0L);
        long dy = rawDy.getAndSet(0L);
        if (dx != 0L || dy != 0L) forwardMouseLook(dx, dy);
    }

    /**
     * Any reflection failure counts as no screen open.
     */
    private static boolean currentScreenOpen() {
        try {
            return screenField != null && screenField.get(minecraft) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Works on a snapshot of rawDown so the lock is never held while queuing tasks. Keys injected
     * but no longer held are released first, then held keys not yet injected are pressed; keys
     * already in both sets generate nothing, so auto-repeat records do not produce extra presses.
     */
    private static void syncKeyboard() throws Throwable {
        if (keyboardHandler == null || keyboardKeyPress == null || mainGlfwWindow == 0L) return;
        Map<Integer, Integer> desired;
        synchronized (KEY_LOCK) {
            desired = new HashMap<>(rawDown);
        }

        List<Integer> toRelease = new ArrayList<>();
        synchronized (KEY_LOCK) {
            for (Integer key : injectedDown) if (!desired.containsKey(key)) toRelease.add(key);
        }
        // A released key is absent from desired, so the scan code sent with its release is 0.
        for (Integer key : toRelease) injectKey(key, desired.getOrDefault(key, 0), 0);

        for (Map.Entry<Integer, Integer> entry : desired.entrySet()) {
            boolean alreadyInjected;
            synchronized (KEY_LOCK) {
                alreadyInjected = injectedDown.contains(entry.getKey());
            }
            if (!alreadyInjected) injectKey(entry.getKey(), entry.getValue(), 1);
        }
    }

    /**
     * Sends a press (action 1) or release (action 0) with no modifiers through the five-argument
     * keyboard method on the Minecraft thread. injectedDown is updated as soon as the task is
     * queued, not when it runs, so a failed task still counts as delivered.
     */
    private static void injectKey(int glfwKey, int scanCode, int action) throws Throwable {
        if (keyboardHandler == null || keyboardKeyPress == null) return;
        Runnable task = () -> {
            try {
                keyboardKeyPress.invoke(keyboardHandler, mainGlfwWindow, glfwKey, scanCode, action, 0);
            } catch (Throwable throwable) {
                logOnce("Raw keyboard inject: " + message(throwable));
            }
        };
        runOnMinecraftThread.invoke(null, task);
        synchronized (KEY_LOCK) {
            if (action == 1) injectedDown.add(glfwKey);
            else injectedDown.remove(glfwKey);
        }
    }

    /**
     * Compares desired and injected masks for the three buttons and queues one press or release
     * per changed bit; e.g. desired 0b011 with injected 0b001 sends only a right-button press and
     * leaves injected at 0b011.
     */
    private static void syncMouseButtons() throws Throwable {
        if (mouseHandler == null || mouseButtonPress == null || mainGlfwWindow == 0L) return;
        int desired = rawMouseButtons.get();
        for (int button = 0; button < 3; button++) {
            int mask = 1 << button;
            boolean desiredDown = (desired & mask) != 0;
            boolean injectedDownState = (injectedMouseButtons & mask) != 0;
            if (desiredDown == injectedDownState) continue;
            final int glfwButtonIndex = button;
            final int action = desiredDown ? 1 : 0;
            Runnable task = () -> {
                try {
                    mouseButtonPress.invoke(mouseHandler, mainGlfwWindow, glfwButtonIndex, action, 0);
                } catch (Throwable throwable) {
                    logOnce("Raw mouse button inject: " + message(throwable));
                }
            };
            runOnMinecraftThread.invoke(null, task);
            if (desiredDown) injectedMouseButtons |= mask;
            else injectedMouseButtons &= ~mask;
        }
    }

    /**
     * Releases every injected key and button and clears both records; errors are swallowed so this
     * can run on every non-takeover tick without breaking the loop.
     */
    private static void releaseInjected() {
        try {
            List<Integer> keys;
            synchronized (KEY_LOCK) { keys = new ArrayList<>(injectedDown); }
            for (Integer key : keys) injectKey(key, 0, 0);
            if (injectedMouseButtons != 0) {
                int mask = injectedMouseButtons;
                for (int button = 0; button < 3; button++) {
                    if ((mask & (1 << button)) == 0) continue;
                    final int glfwButtonIndex = button;
                    if (mouseHandler != null && mouseButtonPress != null && runOnMinecraftThread != null) {
                        runOnMinecraftThread.invoke(null, (Runnable) () -> {
                            try { mouseButtonPress.invoke(mouseHandler, mainGlfwWindow, glfwButtonIndex, 0, 0); }
                            catch (Throwable ignored) {}
                        });
                    }
                }
                // Cleared even when no mouse handler is available, so the record never stays
                // nonzero.
                injectedMouseButtons = 0;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clamps each axis to ±2000 counts (a dx of 5000 becomes 2000) and turns the player on the
     * Minecraft thread, scaled by the sensitivity gain and with Y negated when invert is on. The
     * screen is rechecked inside the task because one may have opened after the tick decided to
     * forward.
     */
    private static void forwardMouseLook(long dx, long dy) throws Throwable {
        if (playerField == null) return;
        double cleanX = Math.max(-2000.0, Math.min(2000.0, (double) dx));
        double cleanY = Math.max(-2000.0, Math.min(2000.0, (double) dy));
        Runnable task = () -> {
            try {
                if (screenField != null && screenField.get(minecraft) != null) return;
                Object player = playerField.get(minecraft);
                if (player == null) return;
                Method turn = playerTurn;
                if (turn == null || !turn.getDeclaringClass().isAssignableFrom(player.getClass())) {
                    turn = findTurnMethod(player.getClass());
                    playerTurn = turn;
                }
                if (turn == null) return;
                double scale = mouseSensitivityGain();
                double yDelta = invertMouse() ? -cleanY : cleanY;
                turn.invoke(player, cleanX * scale, yDelta * scale);
            } catch (Throwable throwable) {
                logOnce("Raw mouse look inject: " + message(throwable));
            }
        };
        runOnMinecraftThread.invoke(null, task);
    }

    /**
     * Cubes a linear remap of the option value and multiplies by 8: value 0.5 gives 0.5³·8 = 1.0,
     * value 1.0 gives 0.8³·8 = 4.096, value 0 gives 0.2³·8 = 0.064. Any missing option,
     * non-numeric value or reflection failure yields 1.0.
     */
    private static double mouseSensitivityGain() {
        try {
            if (optionsField == null || sensitivityField == null) return 1.0;
            Object options = optionsField.get(minecraft);
            Object option = sensitivityField.get(options);
            if (option == null) return 1.0;
            Object value = option.getClass().getMethod("get").invoke(option);
            if (!(value instanceof Number)) return 1.0;
            double scaled = ((Number) value).doubleValue() * 0.6 + 0.2;
            return scaled * scaled * scaled * 8.0;
        } catch (Throwable ignored) { return 1.0; }
    }

    /**
     * The option object is read through a reflective get(); anything but Boolean true, including
     * errors, means not inverted.
     */
    private static boolean invertMouse() {
        try {
            if (optionsField == null || invertMouseField == null) return false;
            Object options = optionsField.get(minecraft);
            Object option = invertMouseField.get(options);
            if (option == null) return false;
            Object value = option.getClass().getMethod("get").invoke(option);
            return value instanceof Boolean && (boolean) value;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns the first declared method, walking from the player class upward, that takes two
     * doubles, returns void and has "turn" in its name; getDeclaredMethods has no fixed order, so
     * if a class declares several such methods which one wins is unspecified.
     */
    private static Method findTurnMethod(Class<?> playerClass) {
        for (Class<?> current = playerClass; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length != 2 || types[0] != double.class || types[1] != double.class) continue;
                if (method.getReturnType() != void.class) continue;
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("turn")) continue;
                try { method.setAccessible(true); } catch (Throwable ignored) {}
                return method;
            }
        }
        return null;
    }

    /**
     * Synchronized so two installs cannot interleave. Order matters: the window gets its
     * no-activate style and raw-input registration before its procedure is replaced, and the old
     * procedure, callback and hookedHwnd are stored only after SetWindowLongPtrW succeeds, so a
     * failure leaves hookedHwnd unchanged and loop tries again.
     */
    private static synchronized void install(long hwnd) throws Throwable {
        installStage = "native-calls"; initNativeCalls();
        installStage = "noactivate-style"; applyNoActivateStyle(hwnd);
        installStage = "register-raw-devices"; registerRawDevices(hwnd);
        installStage = "load-WindowProc";
        Class<?> iface = Class.forName("org.lwjgl.system.windows.WindowProcI");
        Class<?> wrapper = Class.forName("org.lwjgl.system.windows.WindowProc");
        installStage = "create-concrete-WndProc"; RawWindowProc proc = new RawWindowProc();
        installStage = "resolve-WindowProc.create";
        Method create = null;
        // Prefers the static create whose single parameter accepts WindowProcI; any one-argument
        // static create is the fallback.
        for (Method method : wrapper.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals("create") || method.getParameterCount() != 1) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (param.isAssignableFrom(iface)) { create = method; break; }
        }
        if (create == null) {
            for (Method method : wrapper.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getName().equals("create") && method.getParameterCount() == 1) { create = method; break; }
            }
        }
        if (create == null) throw new NoSuchMethodException("WindowProc.create");
        installStage = "WindowProc.create"; Object callback = create.invoke(null, proc);
        long address = ((Number) callback.getClass().getMethod("address").invoke(callback)).longValue();
        if (address == 0L) throw new IllegalStateException("WindowProc callback address is 0");
        installStage = "SetWindowLongPtrW-WndProc";
        long old = number(setWindowLongPtr.invokeWithArguments(hwnd, GWLP_WNDPROC, address)).longValue();
        // A previous procedure of 0 is treated as failure, since it is also the value the call
        // reports on error.
        if (old == 0L) throw new IllegalStateException("SetWindowLongPtrW(GWLP_WNDPROC) returned 0");
        oldWndProc = old; callbackObject = callback; hookedHwnd = hwnd; installStage = "installed";
        System.out.println("[DualScreenHUD] Raw Input + touch-quarantine WndProc installed on companion HWND 0x"
            + Long.toHexString(hwnd) + " main HWND 0x" + Long.toHexString(mainNativeHwnd));
    }

    /**
     * Adds the no-activate and tool-window extended styles, writing only when a bit is actually
     * missing.
     */
    private static void applyNoActivateStyle(long hwnd) throws Throwable {
        long current = number(getWindowLongPtr.invokeWithArguments(hwnd, GWL_EXSTYLE)).longValue();
        long updated = current | WS_EX_NOACTIVATE | WS_EX_TOOLWINDOW;
        if (updated != current) setWindowLongPtr.invokeWithArguments(hwnd, GWL_EXSTYLE, updated);
    }

    /**
     * Registers both devices with RIDEV_INPUTSINK and the companion HWND as target, so WM_INPUT
     * reaches that window even when it is not in front. The temporary array is freed whether or
     * not registration succeeds.
     */
    private static void registerRawDevices(long hwnd) throws Throwable {
        long pointer = nalloc(RAWINPUTDEVICE_SIZE * 2);
        try {
            // Two RAWINPUTDEVICE entries: generic desktop mouse (1/2) and keyboard (1/6)
            putShort(pointer, (short) 1); putShort(pointer + 2, (short) 2); putInt(pointer + 4, RIDEV_INPUTSINK); putLong(pointer + 8, hwnd);
            long second = pointer + RAWINPUTDEVICE_SIZE;
            putShort(second, (short) 1); putShort(second + 2, (short) 6); putInt(second + 4, RIDEV_INPUTSINK); putLong(second + 8, hwnd);
            int ok = number(registerRawInputDevices.invokeWithArguments(pointer, 2, RAWINPUTDEVICE_SIZE)).intValue();
            if (ok == 0) throw new IllegalStateException("RegisterRawInputDevices returned FALSE");
        } finally { nfree(pointer); }
    }

    /**
     * Copies one raw record into rawBuffer; the size slot is set to the buffer capacity before
     * each call because the API uses it for both input and output. Results of 0, negative or above
     * 256 bytes are ignored. The record type sits at offset 0 of the header, and the device
     * payload starts right after the 24-byte header.
     */
    private static void handleRawInput(long lParam) throws Throwable {
        if (lParam == 0L) return;
        putInt(rawSizePtr, RAW_BUFFER_SIZE);
        int size = number(getRawInputData.invokeWithArguments(lParam, RID_INPUT, rawBuffer, rawSizePtr, RAWINPUTHEADER_SIZE)).intValue();
        if (size <= 0 || size > RAW_BUFFER_SIZE) return;
        int type = getInt(rawBuffer);
        if (type == RIM_TYPEMOUSE) {
            // While a touch is in quarantine, raw mouse records are dropped, except for button
            // releases, so a held button is never left down; any motion already gathered is
            // cleared.
            if (System.nanoTime() < touchMouseQuarantineUntilNs) {
                rawDx.set(0L);
                rawDy.set(0L);
                updateMouseButtons(getShort(rawBuffer + RAWINPUTHEADER_SIZE + 4) & (RI_MOUSE_LEFT_BUTTON_UP | RI_MOUSE_RIGHT_BUTTON_UP | RI_MOUSE_MIDDLE_BUTTON_UP));
                return;
            }
            int flags = getShort(rawBuffer + RAWINPUTHEADER_SIZE + 0) & 0xFFFF;
            int buttons = getShort(rawBuffer + RAWINPUTHEADER_SIZE + 4) & 0xFFFF;
            // Only relative motion is summed; records flagged absolute are skipped entirely,
            // including their button flags.
            if ((flags & MOUSE_MOVE_ABSOLUTE) == 0) {
                int rawDeltaX = getInt(rawBuffer + RAWINPUTHEADER_SIZE + 12);
                int rawDeltaY = getInt(rawBuffer + RAWINPUTHEADER_SIZE + 16);
                if (rawDeltaX != 0) rawDx.addAndGet(rawDeltaX);
                if (rawDeltaY != 0) rawDy.addAndGet(rawDeltaY);
                updateMouseButtons(buttons);
            }
            return;
        }
        // A key is down when the break flag is clear; a repeated make record overwrites the same
        // rawDown entry, and keys vkToGlfw cannot map are dropped.
        if (type == RIM_TYPEKEYBOARD) {
            int scanCode = getShort(rawBuffer + RAWINPUTHEADER_SIZE + 0) & 0xFFFF;
            int flags = getShort(rawBuffer + RAWINPUTHEADER_SIZE + 2) & 0xFFFF;
            int virtualKey = getShort(rawBuffer + RAWINPUTHEADER_SIZE + 6) & 0xFFFF;
            // Records with this virtual-key value are skipped.
            if (virtualKey == 0xFF) return;
            int glfwKey = vkToGlfw(virtualKey, scanCode, flags);
            if (glfwKey < 0) return;
            boolean down = (flags & RI_KEY_BREAK) == 0;
            synchronized (KEY_LOCK) {
                if (down) rawDown.put(glfwKey, scanCode);
                else rawDown.remove(glfwKey);
            }
        }
    }

    /**
     * Down flags are applied before up flags, so a record carrying both for one button leaves it
     * released. Example: mask 0b001 with a right-down flag becomes 0b011.
     */
    private static void updateMouseButtons(int buttons) {
        int value = rawMouseButtons.get();
        if ((buttons & RI_MOUSE_LEFT_BUTTON_DOWN) != 0) value |= 1;
        if ((buttons & RI_MOUSE_LEFT_BUTTON_UP) != 0) value &= ~1;
        if ((buttons & RI_MOUSE_RIGHT_BUTTON_DOWN) != 0) value |= 2;
        if ((buttons & RI_MOUSE_RIGHT_BUTTON_UP) != 0) value &= ~2;
        if ((buttons & RI_MOUSE_MIDDLE_BUTTON_DOWN) != 0) value |= 4;
        if ((buttons & RI_MOUSE_MIDDLE_BUTTON_UP) != 0) value &= ~4;
        rawMouseButtons.set(value);
    }

    /**
     * lParam carries screen coordinates as two signed 16-bit halves; e.g. 0x0064FFF6 gives x =
     * -10, y = 100. ScreenToClient converts them in place in pointPtr, and a zero result skips the
     * press.
     */
    private static void queueTouchPoint(long hwnd, long lParam) throws Throwable {
        if (queuePointerPress == null || nativeMod == null) return;
        short x = (short) (lParam & 0xFFFFL);
        short y = (short) ((lParam >>> 16) & 0xFFFFL);
        putInt(pointPtr, x); putInt(pointPtr + 4L, y);
        int converted = number(screenToClient.invokeWithArguments(hwnd, pointPtr)).intValue();
        if (converted == 0) return;
        int clientX = getInt(pointPtr);
        int clientY = getInt(pointPtr + 4L);
        queuePointerPress.invoke(nativeMod, clientX, clientY);
    }


    /**
     * Extends the quarantine to 140 ms from now but never shortens a later deadline, and drops
     * motion already gathered.
     */
    private static void quarantineTouchMouse() {
        long until = System.nanoTime() + TOUCH_MOUSE_QUARANTINE_NS;
        if (until > touchMouseQuarantineUntilNs) touchMouseQuarantineUntilNs = until;
        rawDx.set(0L);
        rawDy.set(0L);
    }

    // Mouse messages synthesized from touch input carry this signature in their extra info
    private static boolean isPromotedTouchMouse() {
        try {
            long extra = number(getMessageExtraInfo.invokeWithArguments()).longValue() & 0xFFFFFFFFL;
            // Only the low 32 bits of the extra info are used, and the lowest eight bits are not
            // compared, so both pen and touch (bit 0x80) messages match.
            return (extra & 0xFFFFFF00L) == 0xFF515700L;
        } catch (Throwable ignored) { return false; }
    }


    /**
     * Maps a Windows virtual key to a GLFW key code, or -1 for unmapped keys, which handleRawInput
     * drops. Letters and digits are returned as is; two ranges map linearly, e.g. 0x72 gives 290 +
     * 2 = 292 and 0x63 gives 320 + 3 = 323.
     */
    private static int vkToGlfw(int vk, int scanCode, int flags) {
        if (vk >= 'A' && vk <= 'Z') return vk;
        if (vk >= '0' && vk <= '9') return vk;
        switch (vk) {
            case 0x25: return 263; case 0x26: return 265; case 0x27: return 262; case 0x28: return 264;
            case 0x1B: return 256; case 0x0D: return 257; case 0x20: return 32; case 0x09: return 258;
            case 0x08: return 259; case 0x2D: return 260; case 0x2E: return 261; case 0x24: return 268;
            case 0x23: return 269; case 0x21: return 266; case 0x22: return 267; case 0xBD: return 45;
            case 0xBB: return 61; case 0xDB: return 91; case 0xDD: return 93; case 0xDC: return 92;
            case 0xBA: return 59; case 0xDE: return 39; case 0xBC: return 44; case 0xBE: return 46;
            case 0xBF: return 47; case 0xC0: return 96; case 0x14: return 280; case 0x90: return 282;
            case 0x91: return 281; case 0x13: return 284; case 0x2C: return 283; case 0x5D: return 348;
            case 0x5B: return 343; case 0x5C: return 347; default: break;
        }
        if (vk >= 0x70 && vk <= 0x88) return 290 + (vk - 0x70);
        if (vk >= 0x60 && vk <= 0x69) return 320 + (vk - 0x60);
        switch (vk) {
            case 0x6A: return 332; case 0x6B: return 334; case 0x6D: return 333; case 0x6E: return 330; case 0x6F: return 331;
            // The generic shift, control and alt codes are split into two results: shift by scan
            // code, control and alt by the E0 flag of the record.
            case 0x10: return scanCode == 0x36 ? 344 : 340; case 0x11: return (flags & RI_KEY_E0) != 0 ? 345 : 341;
            case 0x12: return (flags & RI_KEY_E0) != 0 ? 346 : 342;
            case 0xA0: return 340; case 0xA1: return 344; case 0xA2: return 341; case 0xA3: return 345;
            case 0xA4: return 342; case 0xA5: return 346; default: return -1;
        }
    }

    /**
     * Uses GLFWNativeWin32 to get the HWND behind the main GLFW window; returns 0 on any failure
     * so loop retries later.
     */
    private static long resolveMainNativeHwnd(long glfwWindow) {
        try {
            if (glfwGetWin32Window == null) {
                glfwGetWin32Window = Class.forName("org.lwjgl.glfw.GLFWNativeWin32").getMethod("glfwGetWin32Window", long.class);
            }
            Object raw = glfwGetWin32Window.invoke(null, glfwWindow);
            long hwnd = raw instanceof Number ? ((Number) raw).longValue() : 0L;
            if (hwnd != 0L) System.out.println("[DualScreenHUD] main GLFW 0x" + Long.toHexString(glfwWindow) + " -> HWND 0x" + Long.toHexString(hwnd));
            return hwnd;
        } catch (Throwable error) {
            logOnce("main HWND resolve: " + message(error));
            return 0L;
        }
    }

    /**
     * True only when the main GLFW window is focused and its cursor is disabled, meaning Minecraft
     * is reading the mouse itself and raw takeover must stay off. Errors count as false.
     */
    private static boolean minecraftOwnsGlfwMouse() {
        try {
            long window = mainGlfwWindow;
            if (window == 0L) return false;
            if (glfwGetWindowAttrib == null || glfwGetInputMode == null) {
                Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
                glfwGetWindowAttrib = glfw.getMethod("glfwGetWindowAttrib", long.class, int.class);
                glfwGetInputMode = glfw.getMethod("glfwGetInputMode", long.class, int.class);
            }
            int focused = ((Number) glfwGetWindowAttrib.invoke(null, window, GLFW_FOCUSED)).intValue();
            int cursorMode = ((Number) glfwGetInputMode.invoke(null, window, GLFW_CURSOR)).intValue();
            return focused != 0 && cursorMode == GLFW_CURSOR_DISABLED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Calls static helpers on the PcNativeMod class, first findObjectByTypeHints and then
     * fieldByHints, returning the first non-null result; all errors give null.
     */
    private static Object resolveMinecraftObjectViaNativeHelper(Object mc, String[] typeHints) {
        if (mc == null || nativeMod == null) return null;
        try {
            Class<?> mod = nativeMod.getClass();
            Method byType = findMethod(mod, "findObjectByTypeHints", Object.class, String[].class);
            if (byType != null) {
                byType.setAccessible(true);
                Object instance = byType.invoke(null, mc, typeHints);
                if (instance != null) return instance;
            }
            Method byField = findMethod(mod, "fieldByHints", Object.class, String[].class);
            if (byField != null) {
                byField.setAccessible(true);
                return byField.invoke(null, mc, typeHints);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Finds a void (long, int, int, int, int) method across the class hierarchy, returning at once
     * on one whose name contains "key" or "press", otherwise the first match seen.
     */
    private static Method findFiveArgKeyboardMethod(Class<?> clazz) {
        Method fallback = null;
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 5 || params[0] != long.class || params[1] != int.class || params[2] != int.class || params[3] != int.class || params[4] != int.class) continue;
                if (method.getReturnType() != void.class) continue;
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (name.contains("key") || name.contains("press")) return method;
                if (fallback == null) fallback = method;
            }
        }
        return fallback;
    }

    /**
     * Binds the user32 calls through the downcall method of PcWinNoActivateGuard, passing the
     * symbol name, return type and parameter types as strings. Only setWindowLongPtr is checked,
     * so a partial failure leaves it null and the next call rebinds everything.
     */
    private static void initNativeCalls() throws Throwable {
        if (setWindowLongPtr != null) return;
        Class<?> guard = Class.forName("ca.solsatra.dualscreenhud.pc.PcWinNoActivateGuard");
        Method downcall = guard.getDeclaredMethod("downcall", String.class, String.class, String[].class);
        downcall.setAccessible(true);
        setWindowLongPtr = downcall(downcall, "SetWindowLongPtrW", "long", "long", "int", "long");
        getWindowLongPtr = downcall(downcall, "GetWindowLongPtrW", "long", "long", "int");
        callWindowProc = downcall(downcall, "CallWindowProcW", "long", "long", "long", "int", "long", "long");
        registerRawInputDevices = downcall(downcall, "RegisterRawInputDevices", "int", "long", "int", "int");
        getRawInputData = downcall(downcall, "GetRawInputData", "int", "long", "int", "long", "long", "int");
        getForegroundWindow = downcall(downcall, "GetForegroundWindow", "long");
        screenToClient = downcall(downcall, "ScreenToClient", "int", "long", "long");
        getMessageExtraInfo = downcall(downcall, "GetMessageExtraInfo", "long");
    }

    /**
     * Unwraps InvocationTargetException so callers see the real cause.
     */
    private static MethodHandle downcall(Method downcall, String name, String returnType, String... params) throws Throwable {
        try { return (MethodHandle) downcall.invoke(null, name, returnType, params); }
        catch (InvocationTargetException error) { throw error.getCause(); }
    }

    /**
     * Runs once per process; the three buffers allocated here stay in use by handleRawInput and
     * queueTouchPoint.
     */
    private static void initMemory() throws Exception {
        if (memoryUtilClass != null) return;
        Class<?> memory = Class.forName("org.lwjgl.system.MemoryUtil");
        memoryUtilClass = memory;
        nmemAlloc = memory.getMethod("nmemAlloc", long.class);
        nmemFree = memory.getMethod("nmemFree", long.class);
        memPutShort = memory.getMethod("memPutShort", long.class, short.class);
        memPutInt = memory.getMethod("memPutInt", long.class, int.class);
        memPutLong = memory.getMethod("memPutLong", long.class, long.class);
        memGetShort = memory.getMethod("memGetShort", long.class);
        memGetInt = memory.getMethod("memGetInt", long.class);
        memGetLong = memory.getMethod("memGetLong", long.class);
        rawBuffer = nalloc(RAW_BUFFER_SIZE);
        rawSizePtr = nalloc(8L);
        pointPtr = nalloc(8L);
    }

    private static long nalloc(long bytes) throws Exception { return ((Number) nmemAlloc.invoke(null, bytes)).longValue(); }
    private static void nfree(long address) { try { if (address != 0L) nmemFree.invoke(null, address); } catch (Throwable ignored) {} }
    private static void putShort(long address, short value) throws Exception { memPutShort.invoke(null, address, value); }
    private static void putInt(long address, int value) throws Exception { memPutInt.invoke(null, address, value); }
    private static void putLong(long address, long value) throws Exception { memPutLong.invoke(null, address, value); }
    private static short getShort(long address) throws Exception { return ((Number) memGetShort.invoke(null, address)).shortValue(); }
    private static int getInt(long address) throws Exception { return ((Number) memGetInt.invoke(null, address)).intValue(); }
    private static long getLong(long address) throws Exception { return ((Number) memGetLong.invoke(null, address)).longValue(); }

    /**
     * Returns a void (long, int, int, int) method named preferredName if one exists in the class
     * or its superclasses, otherwise the first method of that signature found.
     */
    private static Method findFourArgInputMethod(Class<?> clazz, String preferredName) {
        Method fallback = null;
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 4 || params[0] != long.class || params[1] != int.class || params[2] != int.class || params[3] != int.class) continue;
                if (method.getReturnType() != void.class) continue;
                if (method.getName().equals(preferredName)) return method;
                if (fallback == null) fallback = method;
            }
        }
        return fallback;
    }

    /**
     * Scans Fabric's client entrypoint containers for the instance whose class name is exactly
     * PcNativeMod; any lookup failure returns null.
     */
    static Object findDualScreenHudEntrypoint() {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Class<?> entrypointInterface = Class.forName("net.fabricmc.api.ClientModInitializer");
            Object raw = loader.getMethod("getEntrypointContainers", String.class, Class.class).invoke(instance, "client", entrypointInterface);
            if (!(raw instanceof Iterable)) return null;
            for (Object container : (Iterable<?>) raw) {
                Object entrypoint = container.getClass().getMethod("getEntrypoint").invoke(container);
                if (entrypoint != null && entrypoint.getClass().getName().equals("ca.solsatra.dualscreenhud.pc.PcNativeMod")) return entrypoint;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Field findField(Class<?> clazz, String name) { for (Class<?> c = clazz; c != null; c = c.getSuperclass()) { try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) {} } return null; }
    private static Method findMethod(Class<?> clazz, String name, Class<?>... params) { for (Class<?> c = clazz; c != null; c = c.getSuperclass()) { try { return c.getDeclaredMethod(name, params); } catch (NoSuchMethodException ignored) {} } return null; }
    private static List<Field> allFields(Class<?> clazz) { ArrayList<Field> fields = new ArrayList<>(); for (Class<?> c = clazz; c != null; c = c.getSuperclass()) Collections.addAll(fields, c.getDeclaredFields()); return fields; }
    private static long readLong(Field field, Object target) { try { Object value = field.get(target); return value instanceof Number ? ((Number) value).longValue() : 0L; } catch (Throwable ignored) { return 0L; } }
    /**
     * Non-numeric results, including null, become 0, so a failed native call reads as zero or
     * FALSE.
     */
    private static Number number(Object value) { return value instanceof Number ? (Number) value : 0L; }
    /**
     * Strips chained InvocationTargetException wrappers so the log names the underlying error.
     */
    private static String message(Throwable error) { Throwable current = error; while (current instanceof InvocationTargetException && ((InvocationTargetException) current).getCause() != null) current = ((InvocationTargetException) current).getCause(); String msg = current.getMessage(); return current.getClass().getSimpleName() + (msg == null ? "" : ": " + msg); }
    /**
     * Suppresses only an immediate repeat of the previous line, so alternating errors are each
     * printed every time.
     */
    private static synchronized void logOnce(String line) { if (line.equals(lastLog)) return; lastLog = line; System.out.println("[DualScreenHUD] " + line); }

    /**
     * Replacement window procedure for the companion HWND. Activation messages are answered with
     * no-activate so touching or clicking does not take focus. WM_INPUT is recorded and still
     * passed on; pointer messages and mouse messages promoted from touch start a quarantine and
     * are consumed with 0. Every other message, and any that threw, goes to the stored previous
     * procedure.
     */
    private static final class RawWindowProc implements WindowProcI {
        @Override public long invoke(long hwnd, int uMsg, long wParam, long lParam) {
            try {
                if (uMsg == WM_MOUSEACTIVATE) return MA_NOACTIVATE;
                if (uMsg == WM_POINTERACTIVATE) return PA_NOACTIVATE;
                if (uMsg == WM_INPUT) handleRawInput(lParam);
                if (uMsg == WM_POINTERDOWN) { quarantineTouchMouse(); queueTouchPoint(hwnd, lParam); return 0L; }
                if (uMsg == WM_POINTERUPDATE || uMsg == WM_POINTERUP) { quarantineTouchMouse(); return 0L; }
                if ((uMsg == WM_MOUSEMOVE || uMsg == WM_LBUTTONDOWN || uMsg == WM_LBUTTONUP) && isPromotedTouchMouse()) { quarantineTouchMouse(); return 0L; }
            } catch (Throwable error) { logOnce("WndProc: " + message(error)); }
            long previous = oldWndProc;
            if (previous != 0L) {
                try { return number(callWindowProc.invokeWithArguments(previous, hwnd, uMsg, wParam, lParam)).longValue(); }
                catch (Throwable ignored) { return 0L; }
            }
            return 0L;
        }
    }
}
