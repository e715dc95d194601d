/*
 * After a result, STAR answers Yes on the prompt and leads to the name form and then the Submit
 * Points form, screenState 11. The tests then check the score server's request log for the exact
 * query. OK sends the name, score, email and country, with a space in the name sent as "_". A
 * stopped server shows "Connection Failed" until Try Again succeeds, and Cancel sends nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// job 14: a score sent to the score server after a result, Yes on the prompt
public class SubmitScoreTest extends EmulatorHarness
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // Runs once for the class, so all three tests share one game and one server log.
        game = startToMenuWithScoreServer();
    }

    // a result, Yes on the prompt, the name form filled in and OK: the "Submit Points" form
    private void toSubmitForm(String name)
    {
        playToPrompt(game);
        pressUntil(STAR, "the name form", () -> shown() == game.nameForm);
        game.nameField.setString(name);
        game.emailField.setString("ann@x.example");
        game.countryField.setString("Italy");
        command("OK");
        waitFor("the Submit Points form", () -> shown() == game.submitForm);
        assertEquals(11, game.screenState);
    }

    private boolean serverReceived(String name)
    {
        // The query uses game.score as it is when checked, so this must run before another run
        // changes the score.
        String query = "name=" + name + "&score=" + game.score + "&series=S1&email=ann@x.example&country=Italy";
        // The scan holds the log's monitor, so other code that locks on the log can't change it
        // mid-stream.
        synchronized(scoreServerLog)
        {
            return scoreServerLog.stream().anyMatch(line -> line.contains(query));
        }
    }

    @Test
    public void okSendsNameScoreEmailAndCountryThenMenu()
    {
        toSubmitForm("Ann Lee");
        command("OK");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
        // The name "Ann Lee" is expected on the server as "Ann_Lee".
        waitFor("the server to get the submission", () -> serverReceived("Ann_Lee"));
        choose(game, 5, 5);
        pressUntil(STAR, "the scorecard form", () -> shown() == game.scoreForm);
        waitFor("the score listed", () -> listed(game.scoreForm).contains(". Ann_Lee - " + game.score + "\n"));
        command("Back");
    }

    @Test
    public void unreachableServerFailsAndTryAgainSendsOnceItIsUp() throws Exception
    {
        // The server is stopped before the form is reached, so the first OK must fail.
        stopScoreServer();
        toSubmitForm("Cy");
        command("OK");
        waitFor("the failure", () -> listed(game.submitForm).equals("Connection Failed\n"));
        startScoreServer();
        command("Try Again");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
        waitFor("the server to get the submission", () -> serverReceived("Cy"));
    }

    @Test
    public void cancelReturnsToTheMenu()
    {
        toSubmitForm("Dee");
        command("Cancel");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
        // No change is expected, so a fixed wait stands in for a condition before checking that
        // nothing was sent.
        sleep(1000);
        assertTrue("nothing sent", !serverReceived("Dee"));
    }
}
