import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the started MIDlet shows the splash images, promo sequence A, the title, then the language list, the sound prompt and the main menu. */
public class StartIT {

    @Test
    public void firstStartGoesThroughSplashPromoLanguageAndSoundToTheMenu() throws Exception {
        GameDriver game = new GameDriver();
        assertEquals(2, game.num("stageCount"));
        game.waitForScreen(-3, 1);
        game.waitForScreen(-6, 0);
        Class<?> story = game.gameClass("StoryPlayer");
        // the first step advances by itself, the second waits for the right soft key
        game.waitFor("promo step 2", () -> GameDriver.num(story, "stepIndex") == 1);
        // Still in state -6 after forty frames: the second step waits for the key.
        game.waitFrames(40);
        assertEquals(-6, game.state());
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 3);
        assertEquals(2, game.bytes("itemCounts")[3]);
        assertEquals("English", game.text(game.menuRow(3)[0]));
        assertEquals("Deutsch", game.text(game.menuRow(3)[1]));
        // Fire on cursor 0 picks English. Fire on the sound prompt takes its default.
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 15);
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 0);
        assertEquals(0, game.num("selectedLanguage"));
        assertEquals("New game", game.text(6));
        // The first start's main menu has at least five entries.
        assertTrue(game.bytes("itemCounts")[0] >= 5);
    }
}
