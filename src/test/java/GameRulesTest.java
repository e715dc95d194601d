import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// the rules that play rests on. The main menu stays shown, so the timer leaves the game alone and
// the test steps updateGame itself, tick by tick.
public class GameRulesTest extends EmulatorHarness
{
    // a run just begun, with the random rolls fixed so that the boss stays in its lane and no NPC
    // car starts unless a test starts one
    @Before
    public void freshRun() throws Exception
    {
        game.resetState();
        game.showBriefing = 0;
        game.paused = false;
        game.idleFrames = 0;
        game.enemyShotTimer = 0;
        game.bossFlag = true;
        Field random = ChicagoWars.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(game, new Random()
        {
            public int nextInt()
            {
                return 1;
            }
        });
    }

    private void ticks(int count)
    {
        for(int i = 0; i < count; i++)
            game.gameCanvas.updateGame();
    }

    // the boss fires from its lane; the shot passes the player's row 13 to 16 ticks later and
    // leaves the screen after 34
    private void bossShot(int fromLane, int laterBossLane, int playerLane)
    {
        game.bossLane = fromLane;
        game.playerLane = playerLane;
        game.enemyShotTimer = 30;
        ticks(1);
        assertEquals("the boss fired", 1, game.enemyShotActive);
        game.bossLane = laterBossLane;
        ticks(33);
    }

    @Test
    public void aBossShotTakesALifeOnlyInTheLaneItWasFiredIn()
    {
        bossShot(1, 1, 2);
        assertEquals("shot in another lane", 4, game.lives);
        bossShot(1, 3, 1);
        assertEquals("boss moved away after firing", 3, game.lives);
        bossShot(1, 3, 3);
        assertEquals("player in the boss's new lane", 3, game.lives);
        bossShot(2, 2, 2);
        bossShot(2, 2, 2);
        assertEquals(1, game.lives);
        assertEquals(0, game.gameState);
        bossShot(2, 2, 2);
        assertEquals("the last life ends the run", 1, game.gameState);
    }

    // a centre NPC car at step, one tick later
    private void centreNpcTick(int step, int playerLane, int bossLane)
    {
        game.gameState = 0;
        game.centerNpcActive = 1;
        game.centerNpcStep = step;
        game.playerLane = playerLane;
        game.bossLane = bossLane;
        ticks(1);
    }

    @Test
    public void anNpcCarCollidesOnlyInsideItsWindow()
    {
        centreNpcTick(9, 2, 1);
        assertEquals("step 10, before the window", 0, game.gameState);
        centreNpcTick(19, 2, 1);
        assertEquals("step 20, past the window", 0, game.gameState);
        centreNpcTick(12, 1, 3);
        assertEquals("player in another lane", 0, game.gameState);
        centreNpcTick(12, 2, 2);
        assertEquals("held while the boss is in its lane", 12, game.centerNpcStep);
        assertEquals(0, game.gameState);
        centreNpcTick(10, 2, 1);
        assertEquals("step 11, inside the window", 1, game.gameState);
        assertEquals(2, game.centerNpcActive);
    }

    @Test
    public void aPickedNpcAlreadyMovingRetriesOnTheNextTick()
    {
        // the fixed roll picks the centre lane
        game.bossFlag = false;
        game.playerLane = 1;
        game.bossLane = 1;
        game.centerNpcActive = 1;
        game.warmupTicks = 13;
        game.eventDelay = 0;
        ticks(1);
        assertEquals(0, game.eventDelay);
    }

    @Test
    public void theBossHitFlashLastsOnePaintedFrameInEveryLane()
    {
        for(int lane = 1; lane <= 3; lane++)
        {
            game.bossLane = lane;
            game.bossHitFlag = 1;
            game.gameCanvas.renderFrame();
            assertEquals("lane " + lane, 0, game.bossHitFlag);
        }
        game.inGame = 0;
    }
}
