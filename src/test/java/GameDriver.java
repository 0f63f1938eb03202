import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.MessageListener;

/**
 * Starts target/game.jar in MicroEmulator as its Headless launcher does (memory record store),
 * presses keys on the game's canvas and reads the game's fields by reflection.
 */
public final class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8, POUND = 35;

    /** What MicroEmulator reported, platform requests among it. */
    public final List<String> messages = new ArrayList<String>();
    public final MIDlet midlet;
    public final Object screen;
    private final DisplayAccess display;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public GameDriver() throws Exception {
        org.microemu.app.ui.Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        Headless.main(new String[]{"--propertiesjad", "target/game.jad", "--appclasspath", "target/game.jar",
                "Ghostbusters"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        screen = get(midlet, "screen");
    }

    /** A class of the game, as MicroEmulator loaded it. */
    public Class<?> gameClass(String name) throws Exception {
        return screen.getClass().getClassLoader().loadClass(name);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field found = type.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public int num(String name) throws Exception {
        return num(screen, name);
    }

    public int state() throws Exception {
        return num("screenState");
    }

    public int stage() throws Exception {
        return num("stage");
    }

    public byte[] bytes(String name) throws Exception {
        return (byte[]) get(screen, name);
    }

    public byte[] menuRow(int stage) throws Exception {
        return ((byte[][]) get(screen, "menuItemIds"))[stage];
    }

    public String text(int index) throws Exception {
        return ((String[]) get(screen, "texts"))[index];
    }

    public void waitFrames(int frames) throws Exception {
        int end = num("frameCounter") + frames;
        waitFor("frame " + end, () -> num("frameCounter") >= end);
    }

    public void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " at state " + state() + ", stage " + stage());
            }
            Thread.sleep(10);
        }
    }

    public void waitForScreen(int state, int stage) throws Exception {
        waitFor("screen " + state + "/" + stage, () -> state() == state && stage() == stage);
    }

    /** One press and release, then two frames for the game to act on it. */
    public void press(int key) throws Exception {
        display.keyPressed(key);
        display.keyReleased(key);
        waitFrames(2);
    }

    public void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public void hold(int key) {
        display.keyPressed(key);
    }

    public void release(int key) {
        display.keyReleased(key);
    }

    /** Job 1's path: splash, promo sequence A, language list, sound prompt, main menu. */
    public GameDriver toMainMenu(boolean sound) throws Exception {
        waitForScreen(-6, 0);
        // the promo's second step waits for the right soft key
        Class<?> story = gameClass("StoryPlayer");
        waitFor("promo step 2", () -> num(story, "stepIndex") == 1 && num(story, "state") == 1);
        press(SOFT_RIGHT);
        if (num("selectedLevel") < 0) {
            waitForScreen(-2, 3);
            press(FIRE);
        }
        waitForScreen(-2, 15);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(-2, 0);
        return this;
    }

    public boolean closed() throws Exception {
        return MIDletBridge.getCurrentMIDlet() != midlet && !(Boolean) get(screen, "running");
    }
}
