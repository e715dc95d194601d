/*
 * Runs the game with its HTTP traffic sent through the JVM's proxy settings to the local score
 * server, then checks the scorecard screen three ways: the list it shows after other players'
 * submissions, the alert when the server cannot be reached, and leaving the notice with pound. The
 * test's own submissions use the same proxy settings, so they reach the server the game asks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

// job 6: the Global Scorecard lists what the score server holds
public class GlobalScorecardTest extends EmulatorHarness
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // Replaces the harness's startGame so that the proxy settings are in place and the server
        // is listening before the emulator starts.
        game = startToMenuWithScoreServer();
    }

    // another player's submission, through the same proxy
    private static void submit(String name, int score) throws Exception
    {
        // The host name does not matter: the proxy settings send the request to the local score
        // server.
        try(InputStream in = new URL("http://www.sampleworks.example/backend/scoresubmission.asp?game=CHICAGOWARS&name="
                + name + "&score=" + score + "&series=S1&email=&country=").openStream())
        {
            // Reading the whole reply means the server has handled the submission before the game
            // asks for the list.
            in.readAllBytes();
        }
    }

    @Test
    public void listsTheServersTopScoresAndBackReturns() throws Exception
    {
        submit("Al", 500);
        submit("Bo", 900);
        // Row 5 opens screen 5, a notice; star moves on to the form, which only fills once the
        // server has replied, so the test waits for the header text.
        choose(game, 5, 5);
        pressUntil(STAR, "the scorecard form", () -> shown() == game.scoreForm);
        waitFor("the listing", () -> listed(game.scoreForm).contains("Top 10 scores"));
        // Bo was submitted after Al but is listed first, so the order comes from the score and not
        // from when it arrived.
        assertEquals("Top 10 scores\n1. Bo - 900\n2. Al - 500\n", listed(game.scoreForm));
        command("Back");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
    }

    @Test
    public void unreachableServerShowsConnectionErrorThenMenu() throws Exception
    {
        // With the server stopped, nothing listens on the proxy port, so the game's request fails;
        // finally starts the server again for the class's later tests.
        stopScoreServer();
        try
        {
            choose(game, 5, 5);
            pressUntil(FIRE, "the scorecard form", () -> shown() != game.menuCanvas);
            waitFor("the alert", () -> shown() instanceof Alert);
            assertEquals("Connection Error", ((Alert)shown()).getTitle());
            // The game is already back on screen 2 while the alert shows, and the menu canvas
            // follows it.
            assertEquals(2, game.screenState);
            waitFor("the main menu", () -> shown() == game.menuCanvas);
        }
        finally
        {
            startScoreServer();
        }
    }

    @Test
    public void poundOnTheNoticeGoesBack()
    {
        choose(game, 5, 5);
        // Pound on the notice goes straight back, without asking the server.
        pressUntil(POUND, "the main menu", () -> game.screenState == 2);
        assertTrue(shown() == game.menuCanvas);
    }
}
