/*
 * Pins the save string format. Six names and scores are joined by the separators @ / * ~ ^ ( ) ! #
 * % &, then "$" and the name, email and country, each followed by "::", then "^^" and the level.
 * parseSaveData reads this string back into the score table, and saveFields rewrites the level
 * after "^^".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the save string that the name form writes and startApp reads back
public class SaveRulesTest extends EmulatorHarness
{
    @Test
    public void parseSaveDataReadsWhatTheNameFormWrites()
    {
        game.playerNames = new String[] { "Ann", "Bob", "Cy", "Dee", "Eve", "Fin" };
        game.playerScores = new int[] { 150, 120, 95, 80, 70, 60 };
        game.score = 100;
        // With submitOnline false, OK on the name form is expected to go back to the menu instead
        // of the Submit Points form.
        game.submitOnline = false;
        game.display.setCurrent(game.nameForm);
        waitFor("the name form", () -> shown() == game.nameForm);
        game.nameField.setString("Zed");
        game.emailField.setString("z@x.example");
        game.countryField.setString("Peru");
        command("OK");
        waitFor("the main menu", () -> shown() == game.menuCanvas);
        String saved = ScoreStore.load();
        // Zed's 100 lands between Bob's 120 and Cy's 95, so Fin's 60 falls off the six-entry
        // table.
        assertEquals("Ann@150/Bob*120~Zed^100(Cy)95!Dee#80%Eve&70$Zed::z@x.example::Peru::^^1", saved);

        // Blanking both arrays means the checks below see only what parseSaveData filled in.
        game.playerNames = new String[] { "", "", "", "", "", "" };
        game.playerScores = new int[] { 0, 0, 0, 0, 0, 0 };
        game.parseSaveData(saved);
        assertArrayEquals(new String[] { "Ann", "Bob", "Zed", "Cy", "Dee", "Eve" }, game.playerNames);
        // the last score runs into the "$" part, so the scratch slot keeps its score
        assertArrayEquals(new int[] { 150, 120, 100, 95, 80, 0 }, game.playerScores);
    }

    @Test
    public void saveFieldsReplacesTheLevelAfterTheSuffixOrAppendsOne()
    {
        String scores = "Ann@150/Bob*120~Zed^100(Cy)95!Dee#80%Eve&70";
        game.saveData = scores + "$Zed::z@x.example::Peru::^^1";
        game.level = 2;
        // The saved string already has a "^^" suffix, so only the digit after it changes, from 1
        // to 2.
        game.nameForm.saveFields();
        assertEquals(scores + "$Zed::z@x.example::Peru::^^2", game.saveData);
        assertEquals(game.saveData, ScoreStore.load());

        game.saveData = scores;
        game.level = 4;
        game.unlockedLevel = 1;
        game.nameForm.saveFields();
        // Without a "$" part, a block with empty name, email and country is added, and level 4 is
        // written as 3.
        assertEquals("level 4 is stored as 3", scores + "$::::::^^3", ScoreStore.load());

        game.saveData = scores;
        game.level = 1;
        game.unlockedLevel = 2;
        game.nameForm.saveFields();
        // Level 1 is raised to unlockedLevel 2.
        assertEquals("never below the unlocked level", scores + "$::::::^^2", ScoreStore.load());
    }
}
