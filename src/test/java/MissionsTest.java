import static org.junit.Assert.assertEquals;

import org.junit.Test;

// job 12: the mission select, which New Game opens in the in-game menu
public class MissionsTest extends EmulatorHarness
{
    private void toMissionSelect()
    {
        startPlay(game);
        press(STAR);
        waitFor("the in-game menu", () -> game.screenState == 15);
        choose(game, 2, 8);
        assertEquals(1, game.menuCursor);
    }

    @Test
    public void lockedMissionsAreNeverReachedUntilTheBossBeforeIsDestroyed()
    {
        assertEquals(1, game.unlockedLevel);
        toMissionSelect();
        press(DOWN);
        sleep(300);
        assertEquals(1, game.menuCursor);
        press(UP);
        sleep(300);
        assertEquals(1, game.menuCursor);
        pressUntil(POUND, "the main menu", () -> game.screenState == 2);

        winARun(game);
        noToNameForm(game);
        game.nameField.setString("Ace");
        command("OK");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);

        toMissionSelect();
        press(DOWN);
        waitFor("mission 2", () -> game.menuCursor == 2);
        pressUntil(FIRE, "mission 2's briefing", () -> shown() == game.gameCanvas && game.showBriefing == 1);
        assertEquals(2, game.level);

        game = restartToMenu();
        assertEquals("still unlocked", 2, game.unlockedLevel);
    }
}
