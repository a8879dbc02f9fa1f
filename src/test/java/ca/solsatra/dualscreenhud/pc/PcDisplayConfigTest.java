package ca.solsatra.dualscreenhud.pc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Job 2: the bottom screen's settings file, read from config/ in the working directory. */
class PcDisplayConfigTest {
    private static final File FILE = new File("config", "dual_screen_hud_pc.properties");

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = PcNativeMod.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Test
    void absentFileIsWrittenWithDefaultsAndFourThreeLetterboxes() throws Exception {
        FILE.delete();
        PcNativeMod mod = new PcNativeMod();
        call(mod, "loadPcConfig", new Class<?>[0]);
        Properties written = new Properties();
        try (FileInputStream in = new FileInputStream(FILE)) { written.load(in); }
        assertEquals("fit", written.getProperty("bottomAspect"));
        assertEquals("false", written.getProperty("bottomFullscreen"));
        assertEquals("auto", written.getProperty("bottomMonitor"));
        Class<?>[] size = {int.class, int.class};
        assertArrayEquals(new int[]{0, 0, 1920, 1080}, (int[]) call(mod, "contentViewport", size, 1920, 1080));

        try (FileWriter out = new FileWriter(FILE)) { out.write("bottomAspect=4:3\n"); }
        call(mod, "loadPcConfig", new Class<?>[0]);
        assertArrayEquals(new int[]{240, 0, 1440, 1080}, (int[]) call(mod, "contentViewport", size, 1920, 1080));
    }
}
