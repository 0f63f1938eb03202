import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: the menu and map tracks, a track per world, the time-mode track, and the win and lose tracks. */
public class MusicIT {

    /**
     * The Mobile Media API's Player.STARTED.
     */
    private static final int STARTED = 400;

    @Test
    public void eachScreenPlaysItsTrack() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(true);
        playing(game, 0);
        game.secret();
        game.select(5);
        game.waitForScreen(-2, 9);
        playing(game, 1);

        // world 5, level 2 in the time mode: a short pull drops the player onto the hazards
        game.playLevel(1, 1);
        // The time mode plays its own track, 9, in place of the world's.
        playing(game, 9);
        game.press(GameDriver.FIRE);
        game.waitFor("lost", () -> game.num("endState") == -1);
        game.waitFrames(2);
        // Two frames after the loss, the lose track, 8, has replaced the level's track.
        playing(game, 8);
        game.waitForScreen(-2, 11);
        game.select(89);
        game.waitForScreen(-2, 0);
        playing(game, 0);

        // world 5, level 10 in the normal mode
        game.select(5);
        game.playLevel(9, 0);
        // World tracks follow the menu and map tracks: world 5, index 4, plays track 2 + 4.
        playing(game, 2 + 4);
        game.hold(GameDriver.FIRE);
        game.waitFor("won", () -> game.num("endState") == 1);
        game.waitFrames(2);
        // The win track is 7.
        playing(game, 7);
        game.release(GameDriver.FIRE);
    }

    private static void playing(GameDriver game, int track) throws Exception {
        assertEquals(track, GameDriver.num(game.music(), "currentPlayer"));
        assertEquals(STARTED, game.playerState(track));
    }
}
