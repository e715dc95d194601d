/*
 * Checks that the mission select keeps its cursor on mission 1 until a run has destroyed the boss,
 * that mission 2 can be played afterwards, and that the unlock survives a restart of the MIDlet,
 * which reloads from the record store.
 */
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

    private void playMission(int mission)
    {
        cursorTo(game, mission);
        pressUntil(FIRE, "mission " + mission + "'s briefing", () -> shown() == game.gameCanvas && game.showBriefing == 1);
        assertEquals(mission, game.level);
    }

    @Test
    public void lockedMissionsAreNeverReachedUntilTheBossBeforeIsDestroyed()
    {
        // A fresh start unlocks only mission 1, so down and up both leave the cursor on row 1.
        assertEquals(1, game.unlockedLevel);
        toMissionSelect();
        press(DOWN);
        sleep(300);
        assertEquals(1, game.menuCursor);
        press(UP);
        sleep(300);
        assertEquals(1, game.menuCursor);
        pressUntil(POUND, "the main menu", () -> game.screenState == 2);

        // winARun returns on a won run; noToNameForm carries it on to the name form, and OK with a
        // name saves the result.
        winARun(game);
        noToNameForm(game);
        game.nameField.setString("Ace");
        command("OK");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);

        toMissionSelect();
        playMission(1);
        pressUntil(FIRE, "the briefing to close", () -> game.showBriefing == 0);
        // a run of mission 1 saved after the unlock leaves mission 2 open
        noToNameForm(game);
        command("OK");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
        toMissionSelect();
        playMission(2);

        // The restart reads the record store again, so unlockedLevel 2 shows that the unlock was
        // saved.
        game = restartToMenu();
        assertEquals("still unlocked", 2, game.unlockedLevel);
    }
}
