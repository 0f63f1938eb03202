import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: a card touched in a won level is kept and shown in main menu > cards. */
public class CardsIT {

    @Test
    public void takenCardShowsInTheGallery() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        game.select(12);
        game.waitForScreen(-2, 6);
        // Before any card is taken, the gallery row has no items.
        assertEquals(0, game.bytes("itemCounts")[6]);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 0);

        // world 1, level 2 holds card 0 on the way to the light
        game.bytes("levelBest")[0] = 1;
        // Two frames let the main menu rebuild with the continue item.
        game.waitFrames(2);
        game.select(5);
        game.playLevel(1, 0);
        assertEquals(69, game.num("messageId"));
        game.hold(GameDriver.FIRE);
        game.waitFor("card taken", () -> game.num("takenCard") == 70);
        assertEquals(68, game.num("messageId"));
        game.waitForScreen(-2, 10);
        game.release(GameDriver.FIRE);
        // Card 0 sets bit 0, value 1.
        assertEquals(1, game.num("unlockFlags"));

        game.press(GameDriver.SOFT_RIGHT);
        game.select(111);
        game.waitForScreen(-2, 0);
        game.select(12);
        game.waitForScreen(-2, 6);
        assertEquals(1, game.bytes("itemCounts")[6]);
        assertEquals(95, game.menuRow(6)[0]);
        assertEquals(0, game.num("menuCursor"));
    }
}
