/*
 * Opens the in-game menu with star during play before each test, then checks its rows: Continue
 * leaves score, lives, boss health and lane as they were, New Game leads through the mission
 * select to a briefing, the main-menu row sets the Play Again flag, and Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

// job 11: the in-game menu that * opens during play
public class InGameMenuTest extends EmulatorHarness
{
    @Before
    public void inGameMenu()
    {
        startPlay(game);
        press(STAR);
        // Screen 15 on the menu canvas is the in-game menu, and its cursor starts on row 1.
        waitFor("the in-game menu", () -> game.screenState == 15 && shown() == game.menuCanvas);
        assertEquals(1, game.menuCursor);
    }

    @Test
    public void continueReturnsToTheGameAsItWas()
    {
        // One joined string lets a single assert report any of the four values that changed.
        String before = game.score + " " + game.lives + " " + game.bossHealth + " " + game.playerLane;
        pressUntil(FIRE, "the game", () -> game.screenState == 10 && shown() == game.gameCanvas);
        assertEquals(before, game.score + " " + game.lives + " " + game.bossHealth + " " + game.playerLane);
        assertEquals("no briefing again", 0, game.showBriefing);
    }

    @Test
    public void newGameOpensTheMissionSelectAndAMissionItsBriefing()
    {
        // Row 2 opens screen 8, the mission select, with its cursor reset to 1; fire there starts
        // mission 1 at score 0.
        choose(game, 2, 8);
        assertEquals(1, game.menuCursor);
        pressUntil(FIRE, "the briefing", () -> shown() == game.gameCanvas && game.showBriefing == 1);
        assertEquals(1, game.level);
        assertEquals(0, game.score);
    }

    @Test
    public void mainMenuLeavesTheGameForPlayAgain()
    {
        choose(game, 3, 2);
        waitFor("the main menu", () -> shown() == game.menuCanvas);
        assertEquals("first row reads Play Again", 1, game.restartPending);
        assertEquals(1, game.menuCursor);
    }

    @Test
    public void exitDestroysTheMidlet()
    {
        // Up from row 1 wraps to row 4, the last row, which is Exit.
        press(UP);
        waitFor("the cursor wrapped to Exit", () -> game.menuCursor == 4);
        press(FIRE);
        waitForLauncher();
    }
}
