import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

// the rules that the menu screens rest on: paged text and the score table's order
public class MenuRulesTest extends EmulatorHarness
{
    // keeps each string drawn and its y
    static class Recorder extends Graphics
    {
        List<String> lines = new ArrayList<String>();
        List<Integer> ys = new ArrayList<Integer>();

        public void drawString(String s, int x, int y, int anchor)
        {
            lines.add(s);
            ys.add(y);
        }
    }

    private Recorder page(String text, int width, int page, int maxY, boolean last)
    {
        Recorder g = new Recorder();
        assertEquals("last-page answer of page " + page, last, game.drawPagedText(text, g, width, 0, page, game.textFont, maxY));
        return g;
    }

    @Test
    public void pagedTextBreaksPagesAtMaxYAndAnswersOnTheLastPage()
    {
        // a line ends at the last space before the width; the rest of the text is the last line
        int h = game.textFont.getHeight();
        Recorder first = page("aa bb cc dd ee ff gg", 6, 0, 2 * h, false);
        assertEquals(Arrays.asList("aa bb", "cc dd"), first.lines);
        assertEquals(Arrays.asList(0, h), first.ys);
        Recorder second = page("aa bb cc dd ee ff gg", 6, 1, 2 * h, true);
        assertEquals(Arrays.asList("ee ff gg"), second.lines);
        assertEquals(Arrays.asList(0), second.ys);
        // a page past the end answers while replaying the last one, drawing nothing
        assertTrue(page("aa bb cc dd ee ff gg", 6, 2, 2 * h, true).lines.isEmpty());
    }

    @Test
    public void pagedTextBreaksLinesAtCarriageReturn()
    {
        Recorder g = page("aa\rbb cc", 6, 0, 100, true);
        assertEquals(Arrays.asList("aa", "bb cc"), g.lines);
        assertEquals(Arrays.asList(0, game.textFont.getHeight()), g.ys);
    }

    @Test
    public void sortScoresPutsHighestFirstAndKeepsTiesInOrder()
    {
        game.playerNames = new String[] { "A", "B", "C", "D", "E", "F" };
        game.playerScores = new int[] { 10, 50, 50, 20, 50, 5 };
        game.sortScores();
        assertArrayEquals(new String[] { "B", "C", "E", "D", "A", "F" }, game.playerNames);
        assertArrayEquals(new int[] { 50, 50, 50, 20, 10, 5 }, game.playerScores);
    }
}
