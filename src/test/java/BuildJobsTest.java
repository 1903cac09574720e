/*
 * Plays the build's front-end screens on one booted game, in the fixed name order a to z, so each
 * test starts on the screen the previous one left. The sequence runs from the intro after loading,
 * to the main menu, then help and about, then the hero name form and its report, and ends with the
 * last menu entry, which closes the midlet. Every check reads private canvas fields through
 * GameHarness reflection. Input goes only through press and waitFor, so the timing comes from the
 * game's own tick thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the build: splash, loading, intro, main menu, help, about, hero name and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildJobsTest extends GameHarness
{
    /**
     * Boots once for the whole class; the tests below rely on the state each one leaves behind.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        boot();
    }

    @Test
    public void a_splashAndLoadingEndInTheIntro() throws Exception
    {
        assertEquals(1, state());
        assertEquals(2, intField("splashIndex"));
        assertEquals(1, reg(35));
        byte[][] frames = (byte[][]) get("frameData");
        // Loading must have filled these table entries before the intro state is reached.
        assertNotNull(frames[106]);
        assertNotNull(((Object[]) get("uiImages"))[10]);
        assertNotNull(((Object[]) get("particleImages"))[3]);
    }

    @Test
    public void b_key5OpensTheMainMenuWhoseCursorWraps() throws Exception
    {
        // Digit keys go in as their char codes, so '5' is key code 53.
        press('5');
        assertEquals(2, state());
        assertEquals(0, intField("cursor"));
        // From entry 0, UP wraps to entry 5, and DOWN from 5 wraps back to 0, which gives six
        // entries.
        press(UP);
        assertEquals(5, intField("cursor"));
        press(DOWN);
        assertEquals(0, intField("cursor"));
    }

    @Test
    public void c_helpAndAboutScrollAndReturn() throws Exception
    {
        // Entry 3 opens state 6 and entry 4 opens state 5; both return to the menu on the right
        // soft key.
        for (int entry = 3; entry <= 4; entry++)
        {
            moveCursor(entry, DOWN);
            press(SELECT);
            assertEquals(entry == 3 ? 6 : 5, state());
            // Two ticks let the screen run and set lineCount and pageLines before they are read.
            ticks(2);
            if (entry == 3)
            {
                // The help text (helpText) runs past one page, whatever the font's widths.
                assertTrue(intField("lineCount") > intField("pageLines"));
                press(DOWN);
                assertEquals(1, intField("scrollLine"));
                press(UP);
                press(UP);
                assertEquals(0, intField("scrollLine"));
            }
            press(RIGHT_SOFT);
            assertEquals(2, state());
            // Leaving the screen keeps the menu cursor on the entry that opened it.
            assertEquals(entry, intField("cursor"));
        }
    }

    @Test
    public void d_heroNameOpensTheNameForm() throws Exception
    {
        // From entry 4, two UP presses reach entry 2.
        moveCursor(2, UP);
        press(SELECT);
        assertEquals(13, state());
        press(LEFT_SOFT);
        Form form = (Form) get("nameForm");
        waitFor(() -> Display.getDisplay(CMidlet.instance).getCurrent() == form, 2000);
        TextField field = (TextField) get("nameField");
        assertEquals(5, field.getMaxSize());
        field.setString("");
        // Calls commandAction directly, as pressing OK on the form would.
        canvas().commandAction((javax.microedition.lcdui.Command) get("okCommand"), form);
        // An empty name is stored as one space.
        assertEquals(" ", get("heroName"));
        // The report is built in state 15, and SELECT from there returns to state 13.
        waitFor(() -> state() == 15 && (Boolean) get("reportBuilt"), 2000);
        press(SELECT);
        assertEquals(13, state());
        press(RIGHT_SOFT);
        assertEquals(2, state());
        assertEquals(2, intField("cursor"));
    }

    @Test
    public void z_lastEntryEndsTheMidlet() throws Exception
    {
        // Kept in a local because CMidlet.instance is cleared when the midlet ends.
        CMidlet midlet = CMidlet.instance;
        moveCursor(5, DOWN);
        // Uses keyPressed alone rather than press, which would wait on a tick after the midlet has
        // ended; the test then only waits for the instance to clear.
        midlet.canvas.keyPressed(SELECT);
        waitFor(() -> CMidlet.instance == null, 3000);
    }
}
