import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 2: options > language lists both languages; the second reloads the texts and the promo texts. A build
 * that ships one of them starts in it.
 */
public class LanguageIT {

    @Test
    public void choosingGermanReloadsMenuAndPromoTexts() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        // Row 3 is the language list, English first.
        assertEquals("English", game.text(game.menuRow(3)[0]));
        game.select(10);
        game.select(15);
        game.waitForScreen(-2, 3);
        assertEquals(2, game.bytes("itemCounts")[3]);
        // Entry 18, the second language, is German and sends the game back to the main menu.
        game.select(18);
        game.waitForScreen(-2, 0);
        assertEquals(1, game.num("selectedLanguage"));
        assertEquals("Neues Spiel", game.text(6));
        assertEquals("Optionen", game.text(10));
        // the promo's option texts and its leave question follow the language
        assertEquals("Mehr Spiele", game.text(8));
        Class<?> story = game.gameClass("StoryPlayer");
        // The promo player keeps its own languageIndex, which has to follow selectedLanguage.
        assertEquals(1, GameDriver.num(story, "languageIndex"));
        assertEquals("Spiel verlassen", ((String[]) GameDriver.get(story, "menuLabels"))[1]);
    }

    @Test
    public void withoutTheFirstLanguageTheGameStartsInTheOther() throws Exception {
        // With lang_en.txt left out of the jar, only one language is counted, so the game starts
        // in it.
        GameDriver game = new GameDriver(GameDriver.jarWith("lang_en.txt", null)).toMainMenu(false);
        assertEquals(1, game.num("languageCount"));
        assertEquals("Neues Spiel", game.text(6));
        assertEquals(1, GameDriver.num(game.gameClass("StoryPlayer"), "languageIndex"));
    }
}
