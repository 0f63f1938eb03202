import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: a level lost on the hazards offers a retry or the main menu. */
public class LostIT {

    @Test
    public void lostLevelOffersRetryAndMainMenu() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        game.secret();
        game.select(5);
        // world 5, level 2: a short pull drops the player onto the hazards
        game.playLevel(1, 0);
        loseLevel(game);
        // The hazards take every life at once, unlike a hand, which takes one.
        assertEquals(0, game.num("lives"));
        game.select(111);
        game.waitFor("retry", () -> game.state() == -5);
        // A retry reloads the same level, index 1, not the first.
        assertEquals(1, game.num("levelIndex"));
        game.startPlay();
        loseLevel(game);
        game.select(89);
        game.waitForScreen(-2, 0);
    }

    /**
     * Each loss ends on stage 11, where 111 retries and 89 goes to the main menu.
     */
    private static void loseLevel(GameDriver game) throws Exception {
        game.press(GameDriver.FIRE);
        game.waitFor("lost", () -> game.num("endState") == -1);
        game.waitForScreen(-2, 11);
    }
}
