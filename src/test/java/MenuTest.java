/*
 * Drives the main menu on one running MIDlet: the cursor wrapping over seven rows, paging through
 * the instructions and about text, the sound toggle, and the top-score table read from a saved
 * string. pageThrough serves both text screens and reads menuCanvas's textPage and lastPageShown
 * between key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// jobs 2-5 and 7: the main menu and the screens it opens, on one running MIDlet
public class MenuTest extends EmulatorHarness
{
    private void moveCursor(int key, int expected)
    {
        press(key);
        waitFor("cursor on row " + expected, () -> game.menuCursor == expected);
    }

    @Test
    public void upAndDownMoveOverSevenRowsAndWrap()
    {
        // Starting on row 1 lets up show the wrap to row 7, and down the wrap back to row 1.
        cursorTo(game, 1);
        moveCursor(UP, 7);
        moveCursor(DOWN, 1);
        moveCursor(DOWN, 2);
        moveCursor(UP, 1);
    }

    // pages down until the last page, checks that down stops there, then pages back to the first
    private void pageThrough(int screenState)
    {
        int pages = 0;
        // The count of pages turned is capped at ten, so a text that never reaches its last page
        // fails instead of looping.
        while(!game.menuCanvas.lastPageShown)
        {
            int page = game.menuCanvas.textPage;
            press(DOWN);
            waitFor("the next page", () -> game.menuCanvas.textPage == page + 1);
            // The pause leaves time for the new page to be drawn before lastPageShown is read
            // again.
            sleep(300);
            assertTrue("text ends within ten pages", ++pages < 10);
        }
        assertTrue("the text takes more than one page", pages > 0);
        // Paging starts at page 0, so after pages presses the last page is numbered pages; a
        // further down must leave it there.
        press(DOWN);
        sleep(300);
        assertEquals("down stops on the last page", pages, game.menuCanvas.textPage);
        int last = pages;
        press(UP);
        waitFor("the page before", () -> game.menuCanvas.textPage == last - 1);
        sleep(300);
        // Going back one page must clear lastPageShown and keep the same screen.
        assertFalse(game.menuCanvas.lastPageShown);
        assertEquals(screenState, game.screenState);
    }

    @Test
    public void instructionsPageThroughTheIntroAndFireGoesBack()
    {
        // Row 2 opens screen 3 on page 0; fire back to the menu must reset the page to 0 for the
        // next visit.
        choose(game, 2, 3);
        assertEquals(0, game.menuCanvas.textPage);
        pageThrough(3);
        pressUntil(FIRE, "the main menu", () -> game.screenState == 2);
        assertEquals(0, game.menuCanvas.textPage);
    }

    @Test
    public void aboutPagesAndFireOrPoundGoesBack()
    {
        choose(game, 6, 6);
        pageThrough(6);
        pressUntil(FIRE, "the main menu", () -> game.screenState == 2);
        choose(game, 6, 6);
        pressUntil(POUND, "the main menu", () -> game.screenState == 2);
    }

    @Test
    public void soundRowTogglesSoundChoice()
    {
        // The test expects soundChoice to flip between 0 and 1, so 1 - before is the other value;
        // toggling keeps the menu on screen 2.
        int before = game.soundChoice;
        cursorTo(game, 4);
        press(FIRE);
        waitFor("sound toggled", () -> game.soundChoice == 1 - before);
        pressUntil(FIRE, "sound toggled back", () -> game.soundChoice == before);
        assertEquals(2, game.screenState);
    }

    @Test
    public void topScoreListsTheStoredScoresHighestFirst()
    {
        // Restarting makes the new MIDlet read the string from the same record store; the first
        // five entries of the table must come out in falling score order.
        ScoreStore.save("Ann@80/Bob*150~Cy^70(Dee)120!Eve#95%Fin&70$::::::^^1");
        game = restartToMenu();
        // Row 3 opens screen 4, the top-score table.
        choose(game, 3, 4);
        String names[] = { "Bob", "Dee", "Eve", "Ann", "Cy" };
        int scores[] = { 150, 120, 95, 80, 70 };
        for(int i = 0; i < 5; i++)
        {
            assertEquals(names[i], game.playerNames[i]);
            assertEquals(scores[i], game.playerScores[i]);
        }
        pressUntil(FIRE, "the main menu", () -> game.screenState == 2);
    }
}
