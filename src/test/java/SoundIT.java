/*
 * Switches the music on through options and the sound screen (screen 15), then off again, checking
 * the music level and whether the menu track's player is in the started state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 3: the sound prompt and options > sound switch the music; the menu track plays only when it is on. */
public class SoundIT {

    /**
     * Same value as the started state of the MIDP media Player.
     */
    private static final int STARTED = 400;

    @Test
    public void soundPromptAndOptionsSwitchTheMenuTrack() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        Object music = game.music();
        assertEquals(0, GameDriver.num(music, "musicLevel"));
        assertNotEquals(STARTED, game.playerState(0));

        game.select(10);
        game.select(16);
        // Answer 111 sets music level 1 and starts track 0; answer 112 sets it back to 0.
        game.waitForScreen(-2, 15);
        game.select(111);
        game.waitForScreen(-2, 0);
        assertEquals(1, GameDriver.num(music, "musicLevel"));
        assertEquals(0, GameDriver.num(music, "currentPlayer"));
        assertEquals(STARTED, game.playerState(0));

        game.select(10);
        game.select(16);
        game.select(112);
        game.waitForScreen(-2, 0);
        assertEquals(0, GameDriver.num(music, "musicLevel"));
        assertNotEquals(STARTED, game.playerState(0));
    }
}
