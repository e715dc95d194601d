/*
 * From launch, screenState goes from 0 (loading bar) to 1 (title), then FIRE gives 2, the menu,
 * with menuCursor on 1 and restartPending 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadingBarThenTitleThenFireOpensMenuOnStartGame()
    {
        ChicagoWars game = EmulatorHarness.start();
        assertEquals("loading bar", 0, game.screenState);
        EmulatorHarness.waitFor("the title", () -> game.screenState == 1);
        EmulatorHarness.pressUntil(EmulatorHarness.FIRE, "the main menu", () -> game.screenState == 2);
        assertEquals("Start Game highlighted", 1, game.menuCursor);
        assertEquals("first row reads Start Game", 0, game.restartPending);
    }
}
