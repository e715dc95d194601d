/*
 * Plays runs by pressing keys and checks the result in the game's fields: lanes go from 1 to 3
 * starting at 2, a scoring shot is worth 3, standing still ends a run, and a win pays 3 for each
 * of 40 hits plus a bonus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// job 9: playing a mission
public class PlayTest extends EmulatorHarness
{
    /**
     * One press should move exactly one lane, and the wait fails if playerLane isn't at the target
     * within 1000.
     */
    private void moveTo(int key, int lane)
    {
        press(key);
        waitFor("lane " + lane, 1000, () -> game.playerLane == lane);
    }

    @Test
    public void lanesStopAtTheEdgesAndAShotAtTheBossScoresThree()
    {
        startPlay(game);
        assertEquals(2, game.playerLane);
        moveTo(LEFT, 1);
        // A press at an edge should change nothing, so there is no state to wait for, and a fixed
        // pause lets any move show before the check.
        press(LEFT);
        sleep(200);
        assertEquals("no lane left of 1", 1, game.playerLane);
        moveTo(RIGHT, 2);
        moveTo(RIGHT, 3);
        press(RIGHT);
        sleep(200);
        assertEquals("no lane right of 3", 3, game.playerLane);
        playUntil(game, () -> game.score > 0, 30000);
        assertEquals(3, game.score);
        assertEquals(39, game.bossHealth);
    }

    @Test
    public void standingInTheWayEndsInGameOver()
    {
        startPlay(game);
        waitFor("the end of the run", 90000, () -> game.gameState == 1);
        assertTrue("a life lost or a car struck", game.lives < 4 || game.leftNpcActive == 2
                || game.centerNpcActive == 2 || game.rightNpcActive == 2);
        waitFor("the GAME OVER panel", () -> game.gameCanvas.blastFrame == 4);
        resultToPrompt(game);
    }

    @Test
    public void fortyHitsDestroyTheBossWithTheBonus()
    {
        // The level is read before the run, so the bonus uses the value from before winARun.
        int level = game.level;
        winARun(game);
        // Example: level 2 with 4 lives gives 200 + 20 = 220, so the score is 340; with 3 lives
        // the bonus is only 15, so 135.
        int bonus = (game.lives == 4 ? 100 * level : 0) + 5 * game.lives;
        assertEquals(40 * 3 + bonus, game.score);
        waitFor("the victory panel", () -> game.gameCanvas.blastFrame == 4);
    }
}
