import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Display;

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

    /**
     * Key codes as the emulated device sends them. 35 is the '#' key, which is the game's help
     * slot.
     */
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

    /** Starts the game; extra MicroEmulator arguments (such as --rms file) go first. */
    public GameDriver(String... options) throws Exception {
        // Registered before the launch so startup messages are caught. Every driver adds one more
        // static listener.
        org.microemu.app.ui.Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        List<String> args = new ArrayList<String>(java.util.Arrays.asList(options));
        // Options from jarWith bring their own --appclasspath, which replaces game.jar.
        if (!args.contains("--appclasspath")) {
            args.addAll(java.util.Arrays.asList("--appclasspath", "target/game.jar"));
        }
        // The jad and the MIDlet class come after the options.
        args.addAll(java.util.Arrays.asList("--propertiesjad", "target/game.jad", "Ghostbusters"));
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        screen = get(midlet, "screen");
    }

    /**
     * Options that start a copy of target/game.jar in which the resource entry holds content, or
     * which lacks it when content is null.
     */
    public static String[] jarWith(String entry, byte[] content) throws Exception {
        // One copy per entry: "lang_en.txt" becomes target/game-lang_en-txt.jar, overwritten on
        // each call.
        String path = "target/game-" + entry.replace('.', '-') + ".jar";
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("target/game.jar"));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
            byte[] buffer = new byte[4096];
            for (ZipEntry next; (next = in.getNextEntry()) != null;) {
                // The old bytes of the entry are never copied. The entry is replaced when content
                // is given and dropped when it is null.
                if (next.getName().equals(entry)) {
                    if (content != null) {
                        out.putNextEntry(new ZipEntry(entry));
                        out.write(content);
                    }
                    continue;
                }
                // A fresh entry with only the name, so sizes and compression are worked out again.
                out.putNextEntry(new ZipEntry(next.getName()));
                for (int read; (read = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, read);
                }
            }
        }
        return new String[]{"--appclasspath", path};
    }

    /** A class of the game, as MicroEmulator loaded it. */
    public Class<?> gameClass(String name) throws Exception {
        // Loaded through the game's loader, because the test's own loader would give a separate
        // class whose statics the game never touches.
        return screen.getClass().getClassLoader().loadClass(name);
    }

    public static Object get(Object target, String name) throws Exception {
        // A Class target means a static field.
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
        // Climbs the superclasses so fields declared in BaseCanvas are found on the screen.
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

    /** Waits for frames of the game's loop, or for the loop to end. */
    public void waitFrames(int frames) throws Exception {
        int end = num("frameCounter") + frames;
        // Also ends when the loop stops, so waits after exit do not time out.
        waitFor("frame " + end, () -> num("frameCounter") >= end || !(Boolean) get(screen, "running"));
    }

    public void waitFor(String what, Condition condition) throws Exception {
        // 30 second limit, polled every 10 ms. The failure names the screen that was reached.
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
        // Both events are queued before any frame, so the game sees the press through bit 0 of its
        // slot.
        display.keyPressed(key);
        display.keyReleased(key);
        settle();
        waitFrames(2);
    }

    /** Waits until MicroEmulator's event thread has handed the queued key events to the canvas. */
    private void settle() throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        // A timeout here is not reported, and the press carries on.
        handled.await(5, TimeUnit.SECONDS);
    }

    public void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public void hold(int key) throws Exception {
        display.keyPressed(key);
        settle();
    }

    public void release(int key) throws Exception {
        display.keyReleased(key);
        settle();
    }

    /** Job 1's path: splash, promo sequence A, language list, sound prompt, main menu. */
    public GameDriver toMainMenu(boolean sound) throws Exception {
        waitForScreen(-6, 0);
        // the promo's second step waits for the right soft key
        Class<?> story = gameClass("StoryPlayer");
        waitFor("promo step 2", () -> num(story, "stepIndex") == 1 && num(story, "state") == 1);
        press(SOFT_RIGHT);
        // The language list appears only when no language is saved and there is more than one to
        // choose.
        if (num("selectedLanguage") < 0 && num("languageCount") > 1) {
            waitForScreen(-2, 3);
            press(FIRE);
        }
        waitForScreen(-2, 15);
        if (!sound) {
            // DOWN moves the sound prompt off its first answer.
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(-2, 0);
        return this;
    }

    /** Moves the cursor of the current menu stage to the item showing text id, then selects it. */
    public void select(int id) throws Exception {
        byte[] row = menuRow(stage());
        int visible = 0;
        // id must be in the row, or the loop runs past its end. Entries of -1 are hidden and not
        // counted, so row {5, -1, 6} with id 6 gives cursor 1.
        for (int k = 0; row[k] != id; k++) {
            if (row[k] != -1) {
                visible++;
            }
        }
        cursor(visible);
        press(FIRE);
    }

    /** Moves the cursor of the current stage: left and right on the maps, mode choice and help, else up and down. */
    public void cursor(int target) throws Exception {
        int stage = stage();
        // These stages move their cursor sideways.
        boolean picker = stage == 2 || stage == 5 || stage == 6 || stage == 7 || stage == 9;
        // At most 20 presses. The assertion then reports where the cursor stopped.
        for (int presses = 0; presses < 20 && bytes("menuPositions")[stage] != target; presses++) {
            if (bytes("menuPositions")[stage] < target) {
                press(picker ? RIGHT : DOWN);
            } else {
                press(picker ? LEFT : UP);
            }
        }
        assertEquals("cursor of stage " + stage, target, bytes("menuPositions")[stage]);
    }

    /** Up, up, down, down, left, right, left, right on the main menu. */
    public void secret() throws Exception {
        for (int key : new int[]{UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT}) {
            press(key);
        }
    }

    /** From the main menu without progress: new game, the story pages, world 1, its first level in normal mode. */
    public void newGame() throws Exception {
        select(6);
        waitForScreen(-2, 18);
        press(FIRE, 2);
        waitForScreen(-2, 2);
        press(FIRE);
        playLevel(0, 0);
    }

    /** From the level map: picks a level, then a mode (0 normal, 1 time, 2 energy), and starts play. */
    public void playLevel(int level, int mode) throws Exception {
        waitForScreen(-2, 9);
        cursor(level);
        press(FIRE);
        waitForScreen(-2, 7);
        cursor(mode);
        press(FIRE);
        startPlay();
    }

    /** From the main menu: exit, yes, then promo sequence B to its end. */
    public void exitGame() throws Exception {
        select(13);
        select(111);
        waitForScreen(-6, 2);
        Class<?> story = gameClass("StoryPlayer");
        // the first step of B advances by itself, the second waits for the right soft key
        waitFor("promo B step 2", () -> num(story, "stepIndex") == 1 && num(story, "state") == 3);
        press(SOFT_RIGHT);
        waitFor("closed", this::closed);
    }

    /** From the loading screen: waits for it to finish, starts play, skips the fly-over and the level title. */
    public void startPlay() throws Exception {
        // Loading is done from stage 10.
        waitFor("loading done", () -> state() == -5 && stage() >= 10);
        // the loading screen clears the keys every frame, so a press that lands in the middle of one is lost
        while (state() == -5) {
            press(FIRE);
        }
        // One more press skips the level title.
        press(FIRE);
        waitFor("level title over", () -> num("moveState") == 1 && num("messageId") != 57);
    }

    /** Index of the first object of this type in the level. */
    public int object(int type) throws Exception {
        int[] types = (int[]) get(screen, "enemyTypes");
        for (int n = 0; n < num("enemyCount"); n++) {
            if (types[n] == type) {
                return n;
            }
        }
        throw new AssertionError("no object " + type);
    }

    public int[] ints(String name) throws Exception {
        return (int[]) get(screen, name);
    }

    public Object music() throws Exception {
        return get(screen, "music");
    }

    /** State of the MIDI player of a track, as javax.microedition.media.Player.getState gives it (400 started). */
    public int playerState(int track) throws Exception {
        Object player = ((Object[]) get(music(), "players"))[track];
        Class<?> type = Class.forName("javax.microedition.media.Player", false, player.getClass().getClassLoader());
        return (Integer) type.getMethod("getState").invoke(player);
    }

    public boolean closed() throws Exception {
        // Both must hold: another MIDlet is current and the game's loop has ended.
        return MIDletBridge.getCurrentMIDlet() != midlet && !(Boolean) get(screen, "running");
    }
}
