import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the secret sequence on the main menu unlocks every level, mode and card; a new game over it asks first. */
public class SecretIT {

    @Test
    public void secretSequenceUnlocksEverything() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        // a wrong key starts the sequence over
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.LEFT);
        // A wrong key resets secretIndex to 0 and unlocks nothing.
        assertEquals(0, game.num("secretIndex"));
        // Untouched progress is {0, -1, -1}.
        assertArrayEquals(new byte[]{0, -1, -1}, game.bytes("levelBest"));

        game.secret();
        assertArrayEquals(new byte[]{49, 49, 49}, game.bytes("levelBest"));
        assertEquals(1023, game.num("unlockFlags"));
        assertEquals(5, game.menuRow(0)[0]);
        game.select(12);
        game.waitForScreen(-2, 6);
        // All ten cards are unlocked.
        assertEquals(10, game.bytes("itemCounts")[6]);
        game.press(GameDriver.SOFT_RIGHT);

        // with progress, a new game asks before it clears it
        game.select(6);
        game.waitForScreen(-2, 19);
        // 112, no, keeps the progress.
        game.select(112);
        game.waitForScreen(-2, 0);
        assertEquals(49, game.bytes("levelBest")[0]);
        game.select(6);
        // 111, yes, clears the progress back to the untouched values and starts the story.
        game.select(111);
        game.waitForScreen(-2, 18);
        assertArrayEquals(new byte[]{0, -1, -1}, game.bytes("levelBest"));
        assertEquals(0, game.num("unlockFlags"));
    }
}
