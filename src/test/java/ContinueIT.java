import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: main menu > continue opens the level map at the furthest level won. */
public class ContinueIT {

    @Test
    public void continueOpensTheLevelMapAtTheFurthestLevel() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        // no progress: no continue item
        assertEquals(-1, game.menuRow(0)[0]);
        // 13 reads as world 1, level 3, so the map opens on world 1 with level cursor 3 and four
        // levels open.
        game.bytes("levelBest")[0] = 13;
        game.waitFrames(2);
        assertEquals(5, game.menuRow(0)[0]);
        game.select(5);
        game.waitForScreen(-2, 9);
        assertEquals(1, game.bytes("menuPositions")[2]);
        assertEquals(3, game.bytes("menuPositions")[9]);
        assertEquals(4, game.bytes("itemCounts")[9]);
    }
}
