import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Test;

/** Job 12: levels won, cards, language and sound are saved in the record store and come back at the next start. */
public class SaveIT {

    @Test
    public void progressComesBackAfterARestart() throws Exception {
        // the file record store lives under user.home, which the build points at target/home
        File store = new File(System.getProperty("user.home"), ".microemulator");
        if (store.exists()) {
            // Deleting the deepest paths first empties each directory before it is removed. A
            // store left from an earlier run would change what the first start shows.
            Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // "--rms file" keeps the record store on disk, so the second driver reads what the first
        // one saved.
        GameDriver first = new GameDriver("--rms", "file").toMainMenu(false);
        first.secret();
        first.select(10);
        first.select(15);
        first.select(18);
        first.waitForScreen(-2, 0);
        first.exitGame();
        // the old loop ends with one more notifyDestroyed, which must not meet the new game
        first.waitFor("the old loop's end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("MIDletThread")));

        GameDriver second = new GameDriver("--rms", "file");
        // These are the values the secret sequence set, read back from the store.
        assertArrayEquals(new byte[]{49, 49, 49}, second.bytes("levelBest"));
        assertEquals(1023, second.num("unlockFlags"));
        assertEquals(1, second.num("selectedLanguage"));
        // no language list this time; the sound prompt starts on no, as the music was off
        Class<?> story2 = second.gameClass("StoryPlayer");
        // The saved language skips the list, so the second promo step leads straight to the sound
        // prompt.
        second.waitFor("promo step 2", () -> GameDriver.num(story2, "stepIndex") == 1 && GameDriver.num(story2, "state") == 1);
        second.press(GameDriver.SOFT_RIGHT);
        second.waitForScreen(-2, 15);
        // Cursor 1 is no, because the music was never switched on.
        assertEquals(1, second.bytes("menuPositions")[15]);
        second.press(GameDriver.FIRE);
        second.waitForScreen(-2, 0);
        assertEquals("Neues Spiel", second.text(6));
        // Saved progress puts entry 5 first, as the secret sequence did.
        assertEquals(5, second.menuRow(0)[0]);
    }
}
