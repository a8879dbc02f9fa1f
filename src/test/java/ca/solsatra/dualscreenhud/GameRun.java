package ca.solsatra.dualscreenhud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Starts the built mod jar in the stand-in game the way users start it (the loader's
 * GameLauncher, a fresh game directory), drives it through the game's console and looks at its
 * windows through the X server (xdotool, ImageMagick).
 */
public final class GameRun implements AutoCloseable {
    public static final String BOTTOM = "Dual-screen HUD";
    public static final String GAME = "Minecraft 26.2 stand-in";

    public final Path dir;
    private final Process process;
    private final PrintWriter console;
    private final List<String> lines = new ArrayList<>();

    private GameRun(Path dir) throws IOException {
        this.dir = dir;
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "net.fabricmc.loader.impl.launch.GameLauncher",
                "--mod", new File(System.getProperty("modJar", "target/dual-screen-hud-0.3.0.jar")).getAbsolutePath());
        builder.directory(dir.toFile()).redirectErrorStream(true);
        process = builder.start();
        console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println(line);
                    synchronized (lines) { lines.add(line); lines.notifyAll(); }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the game in a new game directory; files maps relative paths to contents written first. */
    public static GameRun start(String... files) throws Exception {
        Path dir = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "game-");
        for (int i = 0; i + 1 < files.length; i += 2) {
            Path file = dir.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        GameRun run = new GameRun(dir);
        run.await(line -> line.equals("[Game] ready"), 60_000);
        run.await(line -> line.contains("Native PC window created"), 30_000);
        // The game window opens centred, over a corner of the bottom window: it moves aside.
        run("xdotool", "windowmove", window(GAME), "1050", "0");
        // Taps made while the new bottom window still holds the focus are dropped by the mod.
        Thread.sleep(1500);
        return run;
    }

    /** Waits for an output line, from the start of the run, and returns it. */
    public String await(Predicate<String> wanted, long timeoutMs) throws InterruptedException {
        return awaitFrom(0, wanted, timeoutMs);
    }

    public int mark() {
        synchronized (lines) { return lines.size(); }
    }

    public String awaitFrom(int from, Predicate<String> wanted, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            for (int i = from; ; ) {
                for (; i < lines.size(); i++) if (wanted.test(lines.get(i))) return lines.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && i >= lines.size()) fail("no such line in the game's output");
                lines.wait(Math.min(left, 200));
            }
        }
    }

    /** Lines printed since the mark. */
    public List<String> since(int from) {
        synchronized (lines) { return new ArrayList<>(lines.subList(from, lines.size())); }
    }

    /** Runs a console command and returns the lines it printed before its ok. */
    public List<String> command(String command) throws InterruptedException {
        int from = mark();
        console.println(command);
        String done = awaitFrom(from, line -> line.equals("[Game] ok " + command) || line.startsWith("[Game] error"), 20_000);
        assertEquals("[Game] ok " + command, done);
        List<String> out = since(from);
        return out.subList(0, out.indexOf(done));
    }

    /** The X window id of the window whose title starts with the given text. */
    public static String window(String title) throws Exception {
        String out = run("xdotool", "search", "--name", "^" + title).trim();
        if (out.isEmpty()) fail("no window " + title);
        String[] ids = out.split("\\s+");
        return ids[ids.length - 1];
    }

    public static BufferedImage screenshot(String title) throws Exception {
        Process shot = new ProcessBuilder("import", "-window", window(title), "png:-").start();
        byte[] png = shot.getInputStream().readAllBytes();
        shot.waitFor();
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    /** How many pixels in [x0, x1) x [y0, y1) lie within tolerance of one of the RGB colours. */
    public static int count(BufferedImage image, int x0, int y0, int x1, int y1, int tolerance, int... colours) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            int p = image.getRGB(x, y);
            for (int c : colours) {
                if (Math.abs((p >> 16 & 255) - (c >> 16 & 255)) <= tolerance && Math.abs((p >> 8 & 255) - (c >> 8 & 255)) <= tolerance
                        && Math.abs((p & 255) - (c & 255)) <= tolerance) { n++; break; }
            }
        }
        return n;
    }

    /** A left click at window coordinates, through the X server. */
    public static void click(String title, int x, int y) throws Exception {
        run("xdotool", "mousemove", "--window", window(title), String.valueOf(x), String.valueOf(y), "click", "1");
    }

    /** Asks a window to close as a window manager's close box does: a WM_PROTOCOLS / WM_DELETE_WINDOW client message. */
    public static void requestClose(String title) throws Exception {
        String script = String.join("\n",
                "import ctypes, sys",
                "x = ctypes.CDLL('libX11.so.6')",
                "x.XOpenDisplay.restype = ctypes.c_void_p",
                "x.XInternAtom.restype = ctypes.c_ulong",
                "x.XInternAtom.argtypes = [ctypes.c_void_p, ctypes.c_char_p, ctypes.c_int]",
                "x.XSendEvent.argtypes = [ctypes.c_void_p, ctypes.c_ulong, ctypes.c_int, ctypes.c_long, ctypes.c_void_p]",
                "x.XFlush.argtypes = [ctypes.c_void_p]",
                "class Event(ctypes.Structure):",
                "    _fields_ = [('type', ctypes.c_int), ('serial', ctypes.c_ulong), ('send_event', ctypes.c_int), ('display', ctypes.c_void_p),",
                "                ('window', ctypes.c_ulong), ('message_type', ctypes.c_ulong), ('format', ctypes.c_int), ('data', ctypes.c_long * 19)]",
                "d = x.XOpenDisplay(None)",
                "w = int(sys.argv[1])",
                "e = Event(type=33, window=w, message_type=x.XInternAtom(d, b'WM_PROTOCOLS', 0), format=32)",
                "e.data[0] = x.XInternAtom(d, b'WM_DELETE_WINDOW', 0)",
                "x.XSendEvent(d, w, 0, 0, ctypes.byref(e))",
                "x.XFlush(d)");
        run("python3", "-c", script, window(title));
    }

    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    public String file(String relative) throws IOException {
        return Files.readString(dir.resolve(relative));
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) console.println("quit");
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
