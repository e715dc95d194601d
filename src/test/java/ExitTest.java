/*
 * Checks that fire on the main menu's seventh row destroys the MIDlet and leaves screenState at 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest extends EmulatorHarness
{
    @Test
    public void exitRowDestroysTheMidlet()
    {
        cursorTo(game, 7);
        press(FIRE);
        waitForLauncher();
        assertEquals(7, game.screenState);
    }
}
