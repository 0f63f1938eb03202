import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: main menu > exit, yes: promo sequence B, then the game closes. */
public class ExitIT {

    @Test
    public void exitShowsPromoBThenCloses() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        game.select(13);
        game.waitForScreen(-2, 8);
        game.select(112);
        game.waitForScreen(-2, 0);
        // exitGame returns only once the MIDlet is gone and the loop has stopped.
        game.exitGame();
        // sequence B ran to its end before the MIDlet was destroyed
        assertEquals(true, GameDriver.get(game.gameClass("StoryPlayer"), "done"));
        assertEquals(false, GameDriver.get(game.screen, "running"));
    }
}
