/*
 * The game is started once for the class, then wrapText, measureText and loadStrings are checked
 * against the game's own font and tables.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Text, strings and saving, with the game's own font and tables loaded by its start-up.
public class ResourcesTest
{

    @BeforeClass
    public static void startGame() throws Exception
    {
        Emulator.start(true);
    }

    @Test
    public void wrapTextFillsLinesGreedilyPerParagraph()
    {
        // A space's width is the gap between "a b" and "ab"; half a space beyond "aaa bbb" fits
        // those two words but not "ccc".
        int space = Resources.measureText("a b") - Resources.measureText("ab");
        int width = Resources.measureText("aaa bbb") + space / 2;
        // The blank line from "\n\n" is kept, and a word wider than the line stands alone.
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "", "dddddddddddddd", "e"},
                Resources.wrapText("aaa bbb ccc\n\ndddddddddddddd e", width));
        assertArrayEquals(new String[] {""}, Resources.wrapText("  ", width));
        assertNull(Resources.wrapText(null, width));
    }

    @Test
    public void unknownCharactersTakeTheLastGlyph()
    {
        assertEquals(Resources.measureText("#"), Resources.measureText("%"));
    }

    @Test
    public void unknownLanguageKeepsTheLoadedStrings()
    {
        String strings[] = Resources.strings;
        byte language = Resources.language;
        // Language 9 must leave the same array in place; the old language is put back afterwards.
        Resources.language = 9;
        Resources.loadStrings();
        assertSame(strings, Resources.strings);
        Resources.language = language;
    }
}
