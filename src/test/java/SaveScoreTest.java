/*
 * Seeds the phone's score store, wins a run, answers No on the prompt and fills in the name form.
 * The tests check that an empty name is refused, that the new score takes the fifth row, and that
 * the table and form fields come back after a restart. Cancel must leave the table unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// jobs 13 and 15: a score saved on the phone after a result, No on the prompt, and kept
public class SaveScoreTest extends EmulatorHarness
{
    @BeforeClass
    public static void startGame()
    {
        // The table is saved before restartToMenu, so the restarted game starts with it.
        start();
        // a table whose fifth score a won run beats
        ScoreStore.save("Al@900/Bo*800~Cy^700(Di)600!Ed#70%Fa&70");
        game = restartToMenu();
    }

    @Test
    public void okWithANameSavesTheScoreAndTopScoreShowsIt()
    {
        winARun(game);
        noToNameForm(game);
        int score = game.score;
        game.nameField.setString("");
        command("OK");
        sleep(500);
        assertTrue("an empty name keeps the form open", shown() == game.nameForm);
        game.nameField.setString("Zed");
        game.emailField.setString("z@x.example");
        game.countryField.setString("Peru");
        command("OK");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
        // The new score goes in between Di's 600 and Ed's 70, Ed moves to sixth and Fa, the old
        // sixth, is dropped.
        assertEquals("Al@900/Bo*800~Cy^700(Di)600!Zed#" + score + "%Ed&70$Zed::z@x.example::Peru::^^" + game.level,
                ScoreStore.load());
        choose(game, 3, 4);
        assertEquals("Zed", game.playerNames[4]);
        pressUntil(FIRE, "the main menu", () -> game.screenState == 2);

        // After a restart the table and the name, email and country fields are read back from the
        // saved string.
        game = restartToMenu();
        assertEquals("kept at the next start", "Zed", game.playerNames[4]);
        assertEquals(score, game.playerScores[4]);
        assertEquals("Di", game.playerNames[3]);
        assertEquals("Zed", game.nameField.getString());
        assertEquals("z@x.example", game.emailField.getString());
        assertEquals("Peru", game.countryField.getString());
    }

    @Test
    public void cancelReturnsToTheMenu()
    {
        // Only the table before "$" is compared, because the part after it holds the form fields
        // and level.
        String scores = ScoreStore.load().split("\\$")[0];
        startPlay(game);
        noToNameForm(game);
        command("Cancel");
        waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
        assertEquals("no score saved", scores, ScoreStore.load().split("\\$")[0]);
    }
}
