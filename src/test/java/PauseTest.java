/*
 * Starts play before each test and checks pausing: pound stops every counter the ticks move until
 * Continue, Exit on the pause panel ends the MIDlet, a canvas hidden by another screen pauses
 * itself and stays paused until fire, and the host's pause and start leave no extra timer thread.
 * clock joins those counters so that one comparison tells whether play moved on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// job 10: pausing during play
public class PauseTest extends EmulatorHarness
{
    @Before
    public void playing()
    {
        startPlay(game);
    }

    // what the game's ticks move on
    private String clock()
    {
        return game.warmupTicks + " " + game.eventDelay + " " + game.enemyShotTimer + " " + game.enemyShotY;
    }

    private void moveCursor(int key, int expected)
    {
        press(key);
        waitFor("pause cursor on " + expected, () -> game.pauseCursor == expected);
    }

    @Test
    public void poundPausesAndContinueResumes()
    {
        pressUntil(POUND, "the pause", () -> game.paused);
        String before = clock();
        // An unchanged clock after half a second shows that no tick moved any counter.
        sleep(500);
        assertEquals("play stopped", before, clock());
        assertEquals("Continue highlighted", 1, game.pauseCursor);
        // The pause panel has two rows, Continue and Exit, and the cursor wraps both ways.
        moveCursor(DOWN, 2);
        moveCursor(DOWN, 1);
        moveCursor(UP, 2);
        moveCursor(UP, 1);
        press(FIRE);
        // The clock must differ from before, and not only paused be cleared, to show that ticks
        // run again.
        waitFor("play to go on", () -> !game.paused && !clock().equals(before));
    }

    @Test
    public void exitOnThePausePanelDestroysTheMidlet()
    {
        pressUntil(POUND, "the pause", () -> game.paused);
        moveCursor(UP, 2);
        press(FIRE);
        waitForLauncher();
    }

    @Test
    public void hiddenCanvasPausesItself()
    {
        // the canvas pauses itself only once it has painted five frames
        waitFor("five frames", () -> game.idleFrames == 5);
        // Showing a Form hides the canvas, as an incoming screen would.
        game.display.setCurrent(new Form("Incoming call"));
        waitFor("the pause", () -> game.paused);
        game.display.setCurrent(game.gameCanvas);
        waitFor("the game canvas", () -> shown() == game.gameCanvas);
        sleep(300);
        // Showing the canvas again does not resume play; only fire does.
        assertEquals("still paused", true, game.paused);
        press(FIRE);
        waitFor("play to go on", () -> !game.paused);
    }

    private static long timerThreads()
    {
        // Counts threads with the default names that java.util.Timer gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    // the host pauses the MIDlet when its window is minimised and starts it again when restored
    @Test
    public void startAfterTheHostsPauseLeavesOneTimer() throws Exception
    {
        long before = timerThreads();
        // The host's pause and start sequence sends the game back to its title.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        waitFor("the title", () -> game.screenState == 1);
        // The wait allows for the old timer thread to end on its own, and the count must not rise
        // above what it was before.
        waitFor("no more timer threads than before", () -> timerThreads() <= before);
    }
}
