import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 9: the right soft key, clear and a hidden canvas pause play; an interruption on the title menu waits for a key. */
public class PauseIT {

    @Test
    public void playPausesAndTheTitleMenuWaitsForAKey() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        // Another Displayable on the display hides the canvas, as an interruption would.
        Display display = Display.getDisplay(game.midlet);
        // hidden on the main menu: the press-a-key screen until fire
        display.setCurrent(new Form(""));
        game.waitFor("press a key", () -> game.state() == -8);
        display.setCurrent((javax.microedition.lcdui.Displayable) game.screen);
        // Shown again, the title stays in state -8 until fire is pressed.
        game.waitFrames(3);
        assertEquals(-8, game.state());
        game.press(GameDriver.FIRE);
        game.waitForScreen(-2, 0);

        game.secret();
        game.select(5);
        game.playLevel(9, 0);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 4);
        // The pause menu has six entries, and 87 resumes play.
        assertEquals(6, game.bytes("itemCounts")[4]);
        game.select(87);
        game.waitFor("resumed", () -> game.state() == -1);

        game.press(GameDriver.CLEAR);
        game.waitForScreen(-2, 4);
        game.select(87);
        game.waitFor("resumed", () -> game.state() == -1);

        display.setCurrent(new Form(""));
        // Hidden during the pause menu, the game goes to state -7, then back to -2 once it is
        // shown again.
        game.waitForScreen(-7, 4);
        display.setCurrent((javax.microedition.lcdui.Displayable) game.screen);
        game.waitForScreen(-2, 4);
        // restart, yes: the level loads again
        game.select(90);
        // Restart asks first, on stage 14.
        game.waitForScreen(-2, 14);
        game.select(111);
        game.waitFor("loading", () -> game.state() == -5);
    }
}
