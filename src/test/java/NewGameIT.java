import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: new game shows the story pages, the world map, the level map, the mode choice, loading with a tip, then play. */
public class NewGameIT {

    @Test
    public void newGameLeadsThroughTheMapsToPlay() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        game.select(6);
        game.waitForScreen(-2, 18);
        // Fire turns the story pages, 0 then 1. Fire on the last page opens the world map.
        assertEquals(0, game.bytes("menuPositions")[18]);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.bytes("menuPositions")[18]);
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 2);
        // only the first world is open: the world map skips the locked ones
        game.press(GameDriver.RIGHT);
        // Right stays on world 0 because every other world is locked.
        assertEquals(0, game.bytes("menuPositions")[2]);
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 9);
        assertEquals(1, game.bytes("itemCounts")[9]);
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 7);
        // the time mode is locked and cannot be chosen
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIRE);
        // Still on stage 7: fire on the locked time mode does nothing.
        assertEquals(7, game.stage());
        game.press(GameDriver.LEFT);
        game.press(GameDriver.FIRE);
        game.waitFor("loading", () -> game.state() == -5);
        int tip = game.num("titleTextIndex");
        // The loading tip is any of texts 38 to 42.
        assertTrue(tip >= 38 && tip <= 42);
        game.startPlay();
        assertEquals(0, game.num("worldIndex"));
        assertEquals(0, game.num("levelIndex"));
        // Play of world 1, level 1 starts with message 63.
        assertEquals(63, game.num("messageId"));
    }
}
