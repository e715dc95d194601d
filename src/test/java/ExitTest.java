import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest extends EmulatorHarness
{
    @Test
    public void exitRowDestroysTheMidlet()
    {
        cursorTo(game, 7);
        press(FIRE);
        waitFor("the emulator's launcher in place of the game", () -> runningGame() == null);
        assertEquals(7, game.screenState);
    }
}
