import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: screen size, screen state, key slots, timing, settings, language
 * texts and the progress kept in a record store.
 */
public abstract class BaseCanvas extends Canvas {

    /**
     * Time and energy of each level, indexed by world * 10 + level. resetLevel gives 125 percent
     * of the time as seconds and 250 percent of the energy as pulls.
     */
    public static int[] levelTimes = {
        6, 6, 7, 6, 6, 7, 6, 8, 15, 5,
        6, 6, 7, 8, 7, 10, 7, 15, 6, 5,
        6, 7, 8, 8, 6, 10, 7, 7, 15, 5,
        6, 6, 6, 8, 8, 7, 6, 7, 15, 5,
        6, 7, 7, 6, 8, 10, 6, 7, 15, 5
    };
    /**
     * Same index as levelTimes, five worlds of ten levels, so a level added to one table needs its
     * entry in the other. Index 12 gives time 7 and energy 28.
     */
    public static int[] levelEnergies = {
        56, 56, 28, 56, 55, 69, 68, 21, 28, 40,
        56, 56, 28, 31, 69, 85, 64, 28, 55, 40,
        56, 28, 21, 31, 68, 85, 64, 69, 28, 40,
        56, 56, 55, 21, 31, 28, 68, 64, 28, 40,
        56, 28, 69, 55, 31, 85, 68, 64, 28, 40
    };

    private static final String SAVE_NAME = "progress";

    // screen
    public int screenWidth, screenHeight, centerX, centerY;

    // screens
    public int screenState, stage, stageTimer, savedState;
    public boolean running;

    /**
     * Key slots: a press sets bits 0 and 1, a release clears bit 1, and updateFrame marks a fresh
     * press with bit 2 for one frame. Slots 0-3 arrows, 4 fire, 5 and 6 soft keys, 8 help, 10 any
     * key, 13 clear.
     */
    public byte[] inputs = new byte[14];
    public int pressThreshold, holdThreshold;
    private int leftSoftKey, rightSoftKey, clearKey;

    // timing
    public int frameCounter;
    public long frameStartTime, frameTime;
    public int frameMillis, slowFactor, cycleLength, stepsPerStage;

    public Random random;

    // languages
    public String[] textFiles;
    public byte[] languageNameIds;
    public int languageCount;
    public byte selectedLanguage;
    public String[] texts;

    // images
    public Image nullImage;
    public Image[] stageImages;
    public byte stageCount;

    // progress
    public byte difficulty;
    public byte[] levelBest;
    public int unlockFlags;
    public byte soundSetting;
    public boolean saveExists;

    // secret sequence
    public int[] secretKeys;
    public int secretIndex;

    public MusicPlayer music;
    public int scrollValue;

    /**
     * Reads the device's key codes, one "name=value" line each.
     */
    public void loadConfig(String path) {
        String[] lines = readTexts(path);
        // A missing file gives null lines, so all three key codes stay 0.
        for (int i = 0; lines != null && i < lines.length; i++) {
            int split = lines[i].indexOf('=');
            // Lines without '=' are skipped.
            if (split < 0) {
                continue;
            }
            String name = lines[i].substring(0, split).trim();
            int value = Integer.parseInt(lines[i].substring(split + 1).trim());
            if (name.equals("leftSoftKey")) {
                leftSoftKey = value;
            } else if (name.equals("rightSoftKey")) {
                rightSoftKey = value;
            } else if (name.equals("clearKey")) {
                clearKey = value;
            }
        }
    }

    public void initSettings() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        savedState = -1000000;
        running = true;
        pressThreshold = 3;
        holdThreshold = 1;
        frameMillis = 50;
        slowFactor = 20;
        // 20 frames of 50 ms make one second.
        cycleLength = 1000 / frameMillis;
        stepsPerStage = 30;
        random = new Random();
        nullImage = Image.createImage(1, 1);

        // the language names are texts 17 and 18 of every language file
        textFiles = new String[]{"/lang_en.txt", "/lang_de.txt"};
        languageNameIds = new byte[]{17, 18};
        selectedLanguage = -1;

        // one slot more than the splash images that ship
        int count = 0;
        // Probes /d0.png, /d1.png and so on, and stops at the first missing number, so a gap hides
        // every later image.
        while (isAvailable(new StringBuffer().append("/d").append(count).append(".png").toString())) {
            count++;
        }
        // Every slot starts as the 1 x 1 blank image, so drawing a slot that was never loaded
        // never meets null.
        stageImages = new Image[count + 1];
        for (int i = 0; i < stageImages.length; i++) {
            stageImages[i] = nullImage;
        }

        // Its length fixes how many bytes loadProgress reads. The record is 3 + 4 + 1 + 1 = 9
        // bytes.
        levelBest = new byte[]{0, -1, -1};
        soundSetting = 1;
        // up, up, down, down, left, right, left, right
        secretKeys = new int[]{0, 0, 1, 1, 2, 3, 2, 3};
        music = new MusicPlayer();
        // not 0: the fly-over starts at the light that loadLevel aims the view at
        scrollValue = 1;
    }

    public void changeScreen(int state, int stage) {
        screenState = state;
        this.stage = stage;
        stageTimer = 0;
    }

    public void resetKeys() {
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int slot = keySlot(keyCode);
        if (slot >= 0) {
            inputs[slot] |= 3;
        }
        inputs[10] |= 3;
    }

    protected void keyReleased(int keyCode) {
        int slot = keySlot(keyCode);
        if (slot >= 0) {
            // Only bit 1 is cleared, so bit 0 still records a press that was released before the
            // next frame.
            inputs[slot] &= ~2;
        }
        inputs[10] &= ~2;
    }

    private int keySlot(int keyCode) {
        // Device codes are checked before game actions, so a soft or clear key that also maps to
        // an action keeps its own slot.
        if (keyCode == leftSoftKey) {
            return 5;
        }
        if (keyCode == rightSoftKey) {
            return 6;
        }
        if (keyCode == clearKey) {
            return 13;
        }
        if (keyCode == KEY_POUND) {
            return 8;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 0;
                case DOWN:
                    return 1;
                case LEFT:
                    return 2;
                case RIGHT:
                    return 3;
                case FIRE:
                    return 4;
                default:
                    return -1;
            }
        } catch (Exception e) {
            // not a key of this device
            return -1;
        }
    }

    public int randomInt(int n) {
        return random.nextInt(n);
    }

    public boolean hasSave() {
        try {
            // With false a missing store throws, and that counts as no save.
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    public void loadProgress() {
        if (!saveExists) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
            // Record 1 is the one finishRound adds to an empty store. The fields are read in the
            // order it writes them.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            in.readFully(levelBest);
            unlockFlags = in.readInt();
            selectedLanguage = in.readByte();
            // This byte was written from music.musicLevel.
            soundSetting = in.readByte();
            store.closeRecordStore();
        } catch (Exception e) {
            // a broken record leaves the defaults
        }
    }

    /**
     * Saves levels won, cards, language and the music setting.
     */
    public void finishRound() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(levelBest);
            out.writeInt(unlockFlags);
            out.writeByte(selectedLanguage);
            out.writeByte(music.musicLevel);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            // The first save adds the record, which takes id 1 in a new store. Later saves
            // overwrite id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // progress is not saved this time
        }
    }

    public static boolean isAvailable(String path) {
        // A path without a leading '/' would be looked up beside java.lang.Runtime, not at the jar
        // root.
        InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (Exception e) {
            // nothing to do about it here
        }
        return true;
    }

    /**
     * Lines of a UTF-8 text resource; text index n is line n.
     */
    public static String[] readTexts(String path) {
        String text;
        try {
            // A missing resource gives null from readBytes. The String constructor then throws,
            // and the result is null.
            text = new String(readBytes(path), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        // The line count is the newlines plus one, so "a\nb\n" gives "a", "b" and "". A '\r'
        // before a newline stays at the end of its line.
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines[i] = text.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    public static byte[] readBytes(String path) {
        try {
            // A missing resource leaves in as null. The read then throws, and null is returned.
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Floor of the square root, one result bit at a time.
     */
    public static int integerSqrt(int n) {
        // n must not be negative. For n = 10, bit drops to 4 and root becomes 4; then with bit 1,
        // root becomes 3, which is the result.
        int root = 0;
        // The largest power of four an int holds.
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
