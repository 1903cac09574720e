/*
 * Plays the shipped script through the real tick thread in name order, each test continuing from
 * the screen the previous one left. The run covers the intro, the name report, a new game, travel
 * between places, a question and the mini-game, save, load, continue, the ending and the debug
 * table of routine names. Helpers build on GameHarness: idle waits for three quiet ticks in state
 * 3, enter opens the map and presses RIGHT to reach a place, menu opens the game menu, and choose
 * picks from a list once its wipe ends. Checks read registers, the two globals through word, and
 * dialog pages.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs that the shipped script /s drives, played through in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest extends GameHarness
{
    /**
     * enter presses RIGHT this many times to reach a place on the map.
     */
    static final int HOME = 0, PARK = 1, GYM = 2, HOTEL = 3, BOOKSHOP = 4;

    @BeforeClass
    public static void start() throws Exception
    {
        boot();
    }

    static int word(String label) throws Exception
    {
        // The globals sit at words 3 (period) and 4 (story flags).
        return ((char[]) get("charBuffer"))[label.equals("period") ? 3 : 4];
    }

    /** Waits until the script idles in play, answering nothing. */
    static void idle() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        // quiet counts ticks spent in state 3 in a row; any other state resets it. Ten seconds is
        // the limit.
        for (int quiet = 0; quiet < 3; quiet = state() == 3 ? quiet + 1 : 0)
        {
            assertTrue("state " + state(), System.currentTimeMillis() < end);
            ticks(1);
        }
    }

    /** Opens the map with the right soft key and enters the given entry. */
    static void enter(int entry) throws Exception
    {
        idle();
        press(RIGHT_SOFT);
        waitFor(() -> state() == 12, 3000);
        // One tick lets the map settle before the RIGHT presses.
        ticks(1);
        for (int i = 0; i < entry; i++)
        {
            press(RIGHT);
        }
        press(SELECT);
    }

    static void menu(int entry) throws Exception
    {
        idle();
        press(LEFT_SOFT);
        choose(entry);
    }

    /** Picks an entry of the open list once its opening wipe is over. */
    static void choose(int entry) throws Exception
    {
        // wipeStep reaching 10 marks the end of the list's opening.
        waitFor(() -> state() == 10 && intField("wipeStep") == 10, 3000);
        for (int i = 0; i < entry; i++)
        {
            press(DOWN);
        }
        press(SELECT);
    }

    @Test
    public void a_introShowsLayersAndParticlesThenTheMenu() throws Exception
    {
        assertEquals(1, state());
        ticks(2);
        assertEquals(2, intField("layerCount"));
        // Registers 35 and 36 are 1 during the intro and 0 once the menu is up.
        assertEquals(1, reg(36));
        waitFor(() -> state() == 2, 10000);
        assertEquals(0, reg(35));
        assertEquals(0, reg(36));
    }

    @Test
    public void b_nameReportShowsTheCompositionAndTheChosenText() throws Exception
    {
        // Two DOWN presses from entry 0 reach entry 2, the hero name.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        press(LEFT_SOFT);
        waitFor(() -> javax.microedition.lcdui.Display.getDisplay(CMidlet.instance).getCurrent() == get("nameForm"), 2000);
        ((javax.microedition.lcdui.TextField) get("nameField")).setString("测试");
        canvas().commandAction((Command) get("okCommand"), (Form) get("nameForm"));
        waitFor(() -> state() == 15 && (Boolean) get("reportBuilt"), 3000);
        int[] parts = (int[]) get("reportParts");
        int best = 0;
        for (int i = 3; parts[i] != -1; i += 3)
        {
            // best holds the start of the triple with the largest whole percent; on a tie the
            // earlier triple stays.
            best = parts[i + 1] > parts[best + 1] ? i : best;
        }
        String report = (String) get("reportText");
        assertTrue(report.startsWith("测试的成分：\n"));
        // The closing text is numbered by that part's index plus one.
        assertTrue(report, report.endsWith("\n\n占位评语第" + (parts[best] + 1) + "条。"));
        assertEquals(0, reg(33));
        press(SELECT);
        press(RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void c_newGameOpensWithHudCharacterAndDialog() throws Exception
    {
        // Two UP presses from entry 2 reach entry 0, which opens state 18.
        press(UP);
        press(UP);
        press(SELECT);
        assertEquals(18, state());
        press(LEFT_SOFT);
        waitFor(() -> state() == 9, 3000);
        // A new game starts with register 17 at 20 and register 27 at 10.
        assertEquals(20, reg(17));
        assertEquals(10, reg(27));
        assertTrue(intField("layerCount") >= 3);
        press(SELECT);
        assertTrue(page(), page().contains("测试：占位开场白。"));
        assertEquals(0, reg(6));
        press(LEFT_SOFT);
        // The left soft key moves a dialog to state 4, and SELECT returns to state 9.
        assertEquals(4, state());
        press(SELECT);
        assertEquals(9, state());
        press(SELECT);
        press(SELECT);
        assertTrue(page(), page().contains("红字与数字20。"));
        assertEquals(1, reg(6));
        assertEquals(0xff0000, ((int[][]) get("markers"))[0][2]);
        finishDialog();
        assertEquals(3, state());
    }

    @Test
    public void d_enteringAPlaceCostsEnergyAndPassesATransition() throws Exception
    {
        enter(BOOKSHOP);
        waitFor(() -> state() == 8, 3000);
        // The place is entered through state 8 and then state 7 before its dialog.
        waitFor(() -> state() == 7, 3000);
        finishDialog();
        assertEquals(19, reg(17));
        // The bookshop lowers register 17 from 20 to 19 and register 27 from 10 to 6.
        assertEquals(6, reg(27));
        enter(HOME);
        finishDialog();
        choose(0);
        finishDialog();
        assertEquals(20, reg(17));
        assertEquals(1, word("period"));
        set("playTime", 300000);
        waitFor(() -> state() == 9, 5000);
        assertTrue(page().contains("晕倒"));
        finishDialog();
        assertEquals(18, reg(17));
        assertEquals(10, reg(27));
        assertEquals(0, reg(31));
        // After it, register 17 is 18, register 27 is 10 and period is 2.
        assertEquals(2, word("period"));
        // The loop runs nine park visits with choice 1; energy only counts the turns.
        for (int energy = 16; energy >= 0; energy -= 2)
        {
            enter(PARK);
            finishDialog();
            choose(1);
            finishDialog();
        }
        assertEquals(15, reg(17));
        assertEquals(10, reg(27));
    }

    @Test
    public void e_questionAndMiniGameBranch() throws Exception
    {
        enter(PARK);
        finishDialog();
        choose(0);
        assertEquals(1, reg(13));
        waitFor(() -> state() == 9, 3000);
        press(SELECT);
        assertTrue(page().contains("选了第一个"));
        finishDialog();
        // Answering the question sets the flags word to 1.
        assertEquals(1, word("flags"));
        // The first pass loses and the second wins; the flags word stays 1 after the loss and
        // becomes 3 after the win.
        for (boolean win = false;; win = true)
        {
            enter(GYM);
            finishDialog();
            // elapsed is negative until the round starts.
            waitFor(() -> state() == 11 && (Long) get("elapsed") >= 0, 3000);
            for (int i = 0; i < 300 && state() == 11; i++)
            {
                int prompted = '1' + intField("promptDigit");
                // The press goes straight to keyPressed, and ticks(1) gives the thread a tick to
                // take it.
                canvas().keyPressed(win ? prompted : prompted == '9' ? '1' : prompted + 1);
                canvas().keyReleased(0);
                ticks(1);
            }
            waitFor(() -> state() == 9, 5000);
            press(SELECT);
            assertTrue(page(), page().contains(win ? "赢了" : "输了"));
            finishDialog();
            assertEquals(win ? 3 : 1, word("flags"));
            if (win)
            {
                break;
            }
        }
    }

    @Test
    public void f_continueWithNoSaveStartsANewGame() throws Exception
    {
        // Game menu entry 2 returns to the title.
        menu(2);
        waitFor(() -> state() == 2, 3000);
        press(DOWN);
        press(SELECT);
        waitFor(() -> state() == 9, 3000);
        assertEquals(20, reg(17));
        // Continue starts fresh here: register 17 is 20 and the flags word is 0.
        assertEquals(0, word("flags"));
        finishDialog();
    }

    @Test
    public void g_gameMenuSavesLoadsAndGoesToTheTitle() throws Exception
    {
        enter(BOOKSHOP);
        finishDialog();
        menu(0);
        finishDialog();
        // Game menu entry 0 writes record 1.
        assertNotNull(RecordStore.openRecordStore("SexyCity", false).getRecord(1));
        enter(PARK);
        finishDialog();
        choose(0);
        finishDialog();
        assertEquals(3, reg(27));
        menu(1);
        waitFor(() -> state() == 9, 3000);
        // Game menu entry 1 loads the save, so register 27 goes from 3 back to 6.
        assertEquals(6, reg(27));
        assertEquals(19, reg(17));
        finishDialog();
        menu(2);
        waitFor(() -> state() == 2, 3000);
    }

    @Test
    public void h_continueLoadsTheSave() throws Exception
    {
        // DOWN then SELECT on the title continues from the save, restoring registers 27 and 17.
        press(DOWN);
        press(SELECT);
        idle();
        assertEquals(6, reg(27));
        assertEquals(19, reg(17));
        assertEquals(0, reg(30));
    }

    @Test
    public void i_endingScrollsBackToTheMenu() throws Exception
    {
        enter(HOTEL);
        finishDialog();
        waitFor(() -> state() == 17, 3000);
        assertEquals(8, intField("endingIndex"));
        // The ending holds state 17 for up to a minute before the title returns.
        waitFor(() -> state() == 2, 60000);
    }

    @Test
    public void j_debugTableNamesTheRoutines() throws Exception
    {
        char[] words = (char[]) get("charBuffer");
        StringBuilder names = new StringBuilder();
        // Word 2 starts a table of pairs running to the end of charBuffer: a pc and the address of
        // a length-prefixed name. Names with pc 0 are marked "@0:" and the rest are joined with
        // commas.
        for (int at = words[2]; at + 1 < words.length; at += 2)
        {
            names.append(words[at] == 0 ? "@0:" : ",").append(new String(words, words[at + 1] + 1, words[words[at + 1]]));
        }
        assertTrue(names.toString(), names.toString().startsWith("@0:main,report,intro"));
    }
}
