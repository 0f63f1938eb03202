import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: the promo entries of the main menu: one shows its image and returns, one asks to leave and opens its link. */
public class PromoIT {

    @Test
    public void promoImageReturnsAndPromoLinkLeavesTheGame() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        Class<?> story = game.gameClass("StoryPlayer");
        assertEquals("Extras", game.text(7));
        assertEquals("More games", game.text(8));
        game.select(7);
        game.waitForScreen(-6, 1);
        // state 2 is the image, shown at currentIndex 2.
        assertEquals(2, GameDriver.num(story, "state"));
        assertEquals(2, GameDriver.num(story, "currentIndex"));
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 0);

        game.select(8);
        game.waitForScreen(-6, 1);
        // The link entry opens state 4, the leave question, in place of an image.
        assertEquals(4, GameDriver.num(story, "state"));
        // the right soft key stays in the game
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 0);
        game.select(8);
        // The left soft key confirms leaving: the MIDlet closes and requests the promo link from
        // the platform.
        game.press(GameDriver.SOFT_LEFT);
        game.waitFor("closed", game::closed);
        // The link request shows only in the driver's messages, after the MIDlet has closed.
        game.waitFor("platform request", () -> game.messages.toString().contains(" http://localhost/]"));
    }
}
