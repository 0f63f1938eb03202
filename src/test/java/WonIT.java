import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: a won level cheers and goes on; level 10 clears the world; the last world opens the next mode. */
public class WonIT {

    @Test
    public void wonLevelsLeadToTheNextLevelWorldAndMode() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        // the first level, won by holding fire from the start, cheers and leads to the second
        game.newGame();
        winLevel(game);
        int cheer = game.num("clearTextIndex");
        assertTrue(cheer >= 73 && cheer <= 76);
        // Winning the first level sets levelBest[0] to 1.
        assertEquals(1, game.bytes("levelBest")[0]);
        game.press(GameDriver.FIRE);
        game.waitFor("next level", () -> game.state() == -5);
        assertEquals(1, game.num("levelIndex"));
        assertEquals(0, game.num("worldIndex"));
        game.startPlay();
        game.press(GameDriver.SOFT_RIGHT);
        game.select(89);
        // 111 confirms leaving to the main menu.
        game.select(111);

        // progress of a player who has won every level of the normal mode: the last level of
        // world 5 ends the game in this mode and opens the time mode
        game.bytes("levelBest")[0] = 49;
        game.waitFrames(2);
        game.select(5);
        game.playLevel(9, 0);
        winLevel(game);
        // levelBest[1] going from -1 to 0 opens the time mode.
        assertEquals(0, game.bytes("levelBest")[1]);
        game.press(GameDriver.FIRE);
        // Stage 12 ends the game in this mode. The game then switches difficulty to the next mode.
        game.waitForScreen(-2, 12);
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 0);
        assertEquals(1, game.num("difficulty"));

        // level 10 of world 4 clears that world and opens the map of the next one
        game.select(5);
        game.waitForScreen(-2, 9);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 2);
        // Cursor 3 is world 4, open with the progress written above.
        game.cursor(3);
        game.press(GameDriver.FIRE);
        game.playLevel(9, 0);
        winLevel(game);
        game.press(GameDriver.FIRE);
        // Stage 13 shows the world cleared, before the world map.
        game.waitForScreen(-2, 13);
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 2);
        // The world map cursor moves on to world 5, index 4.
        assertEquals(4, game.bytes("menuPositions")[2]);
    }

    /** Holds fire from the start of play until the cheer screen. */
    private static void winLevel(GameDriver game) throws Exception {
        game.hold(GameDriver.FIRE);
        game.waitFor("won", () -> game.num("endState") == 1);
        game.release(GameDriver.FIRE);
        game.waitForScreen(-2, 10);
    }
}
