/*
 * Each test drives the game through the Emulator helper, by key presses or by calling GameCanvas
 * directly, then waits for a screen state and checks static fields of GameCanvas, GameScene and
 * Resources. Emulator.restart() is used where saved options or scores must outlast a restart.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

// The main menu's screens, played with keys on the headless runtime.
public class MenuTest
{

    @Before
    public void freshStart() throws Exception
    {
        Emulator.start(true);
    }

    @Test
    public void startUpLoadsDefaultsAndOpensMainMenu()
    {
        assertEquals(Emulator.MENU, GameCanvas.screenState);
        assertTrue(GameCanvas.soundOn);
        assertTrue(GameCanvas.hintsOn);
        // Five score slots, each holding the placeholder name.
        assertArrayEquals(new String[] {"---", "---", "---", "---", "---"}, GameCanvas.highScoreNames);
        assertEquals(0, Resources.language);
        assertNotNull(GameScene.hero1.frameImages[0]);
        assertNotNull(GameScene.hero2.frameImages[0]);
    }

    @Test
    public void optionsSwitchAndSurviveRestart() throws Exception
    {
        // Read before switching, to compare with the text of the next language.
        String english = Resources.strings[0];
        Emulator.choose(Emulator.OPTIONS);
        Emulator.waitForScreen(Emulator.OPTIONS_SCREEN);
        // From the first row: FIRE turns sound off, DOWN, FIRE turns hints off, DOWN, FIRE moves
        // the language from 0 to 1.
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertFalse(GameCanvas.soundOn);
        assertFalse(GameCanvas.hintsOn);
        assertEquals(1, Resources.language);
        String french = Resources.strings[0];
        assertNotEquals(english, french);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(Emulator.MENU);

        // The checks after this show that the options and the language's table came back from
        // storage.
        Emulator.restart();
        assertFalse(GameCanvas.soundOn);
        assertFalse(GameCanvas.hintsOn);
        assertEquals(1, Resources.language);
        assertEquals(french, Resources.strings[0]);
    }

    @Test
    public void languageStepsThroughAllFiveTables() throws Exception
    {
        Emulator.choose(Emulator.OPTIONS);
        // Two DOWN presses reach the language row, the third row, as in the test above.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        String names[] = new String[6];
        for(int i = 0; i < 6; i++)
        {
            names[i] = Resources.strings[15];
            Emulator.press(Emulator.RIGHT);
        }
        // Six reads over five languages go 0, 1, 2, 3, 4 and back to 0, so the first and last
        // agree and five differ.
        assertEquals(names[0], names[5]);
        assertEquals(5, Arrays.stream(names).distinct().count());
    }

    @Test
    public void helpWrapsToScreenAndScrolls() throws Exception
    {
        Emulator.choose(Emulator.HELP);
        Emulator.waitForScreen(Emulator.HELP_SCREEN);
        // A line may pass the 168-pixel width only when it is one word with no space to break at.
        for(String line : Resources.wrapText(Resources.strings[25], 168))
            assertTrue(line, Resources.measureText(line) <= 168 || line.indexOf(' ') < 0);
        // Pixels of the help screen: DOWN must change them and UP must restore them exactly.
        int top[] = Emulator.screen();
        Emulator.press(Emulator.DOWN);
        assertFalse(Arrays.equals(top, Emulator.screen()));
        Emulator.press(Emulator.UP);
        assertArrayEquals(top, Emulator.screen());
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(Emulator.MENU);
    }

    @Test
    public void winningScoreIsEnteredByNameAndKept() throws Exception
    {
        GameCanvas canvas = (GameCanvas)Emulator.current();
        int scores[] = {500, 400, 300, 200, 100};
        System.arraycopy(scores, 0, GameCanvas.highScores, 0, 5);
        System.arraycopy(new String[] {"A", "B", "C", "D", "E"}, 0, GameCanvas.highScoreNames, 0, 5);
        // 350 falls between 400 and 300, so it belongs in the third slot.
        GameCanvas.checkHighScore(350, true);
        Emulator.waitForScreen(Emulator.NAME);
        Emulator.waitFor(() -> Emulator.current() instanceof TextBox, 2000);
        TextBox box = (TextBox)Emulator.current();
        // Two spaces count as an empty name, and the same TextBox must stay up.
        box.setString("  ");
        canvas.commandAction(null, box);
        assertSame("an empty name is asked again", box, Emulator.current());

        // A name with a non-ASCII letter, to check that it survives saving.
        box.setString("Zo\u00eb");
        canvas.commandAction(null, box);
        Emulator.waitForScreen(Emulator.SCORES);
        Emulator.waitFor(() -> Emulator.current() == canvas, 2000);

        Emulator.restart();
        // 350 enters at index 2, C and D move down, and E with 100 drops off.
        assertArrayEquals(new String[] {"A", "B", "Zo\u00eb", "C", "D"}, GameCanvas.highScoreNames);
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, GameCanvas.highScores);
    }

    @Test
    public void scoreNotAboveLowestGoesStraightToTable() throws Exception
    {
        // A score equal to the lowest does not enter the table.
        GameCanvas.highScores[4] = 100;
        GameCanvas.checkHighScore(100, false);
        Emulator.waitForScreen(Emulator.SCORES);
        assertEquals(100, GameCanvas.highScores[4]);
    }

    @Test
    public void exitEndsTheGameLoop() throws Exception
    {
        Emulator.choose(Emulator.EXIT);
        // Passes once the game thread has left its run method.
        Emulator.waitFor(() -> !Emulator.gameThreadIn("run"), 2000);
    }
}
