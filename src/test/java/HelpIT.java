import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: help topics are picked with left and right, a long one scrolls with up and down, About shows the version. */
public class HelpIT {

    /**
     * The panel shows six lines, so the furthest scroll is textScrollMax minus six.
     */
    private static final int LINES_SHOWN = 6;

    @Test
    public void helpTopicsScrollAndAboutShowsTheVersion() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        game.select(11);
        game.waitForScreen(-2, 5);
        // Two frames let the topic's text wrap before its line count is read.
        game.waitFrames(2);
        // the controls text wraps into more lines than the panel shows
        int lines = game.num("textScrollMax");
        assertEquals(9, lines);

        // a held key scrolls once
        game.hold(GameDriver.DOWN);
        // Six frames of a held key still give one step: a held key does not repeat.
        game.waitFrames(6);
        game.release(GameDriver.DOWN);
        game.waitFrames(2);
        assertEquals(1, game.num("textScroll"));
        game.press(GameDriver.DOWN, 10);
        // Ten presses stop at the last full page: 9 - 6 = 3.
        assertEquals(lines - LINES_SHOWN, game.num("textScroll"));
        game.press(GameDriver.UP, 10);
        assertEquals(0, game.num("textScroll"));

        // a short topic does not scroll
        game.press(GameDriver.RIGHT);
        game.waitFrames(2);
        assertTrue(game.num("textScrollMax") <= LINES_SHOWN);
        game.press(GameDriver.DOWN);
        assertEquals(0, game.num("textScroll"));

        game.cursor(6);
        assertEquals(46, game.menuRow(5)[game.num("menuCursor")]);
        // The About text is the entry right after About itself, 47 after 46.
        assertEquals("A phone game. v. 1.0.0 Art and music are placeholders.", game.text(47));
        game.press(GameDriver.RIGHT);
        // Right from About goes round to the first topic.
        assertEquals(0, game.bytes("menuPositions")[5]);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 0);
    }
}
