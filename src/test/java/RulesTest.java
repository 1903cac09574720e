/*
 * Checks the canvas's interpreter, native ops, layers, dialog layout, lists, grid, mini-game, name
 * report and save/load one rule at a time. start boots the game, opens the menu, clears running
 * and waits for CMidlet.instance to become null. After that, each tick, paint and script run
 * happens only when a test calls updateState, updateAnimations, paint or runScript by reflection.
 * The boot-time byteBuffer and a copy of charBuffer are kept, so reset can restore them before
 * every test, together with no layers, an empty state stack, state 3 and register 7 at -1. run
 * assembles a byte program from ints and packed pushes, runs it to its end byte and returns the
 * stack.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, called on the booted canvas once its own thread has stopped, so each
 * tick (updateState) and paint happens when the test says.
 */
public class RulesTest extends GameHarness
{
    static byte[] code;
    static char[] words;
    static Graphics screen;

    @BeforeClass
    public static void start() throws Exception
    {
        boot();
        press('5');
        set("running", false);
        waitFor(() -> CMidlet.instance == null, 3000);
        code = (byte[]) get("byteBuffer");
        // Cloned because tests write into charBuffer; reset hands out a fresh clone each time, so
        // the saved words stay as loaded.
        words = ((char[]) get("charBuffer")).clone();
        // An off-screen 176 by 208 image gives paint a Graphics to draw on.
        screen = Image.createImage(176, 208).getGraphics();
    }

    @Before
    public void reset() throws Exception
    {
        set("byteBuffer", code);
        set("charBuffer", words.clone());
        call("truncateLayers", 0);
        set("stateDepth", 0);
        set("state", 3);
        ((int[]) get("registers"))[7] = -1;
    }

    // ---- helpers: a packed push, a native op byte, and running a program to its end byte ----

    static int[] p(int v)
    {
        // Values from -16 to 15 take one byte, v + 144; for example, p(5) is 149. Others take two
        // bytes: 255 minus the high part of v - 16, then its low byte. So p(288) gives 272 split
        // as 1 and 16, which is the bytes 0xfe and 0x10.
        if (v >= -16 && v <= 15)
        {
            return new int[] {v + 144};
        }
        return new int[] {255 - ((v - 16) >> 8), (v - 16) & 255};
    }

    static int op(int n)
    {
        // For example, op(18) is byte 109.
        return 127 - n;
    }

    static int[] run(char[] memory, Object... parts) throws Exception
    {
        int n = 0;
        // The buffer is zero-filled, so bytes past the program read as 0, the end byte.
        byte[] b = new byte[256];
        for (Object part : parts)
        {
            for (int v : part instanceof int[] ? (int[]) part : new int[] {(Integer) part})
            {
                b[n++] = (byte) v;
            }
        }
        set("byteBuffer", b);
        set("charBuffer", memory);
        call("resetScript");
        return resume();
    }

    static int[] resume() throws Exception
    {
        call("runScript");
        // Slots 1 to stackTop hold the stack; Math.max keeps the range empty when stackTop is 0 or
        // below.
        return Arrays.copyOfRange((int[]) get("stack"), 1, Math.max(1, intField("stackTop") + 1));
    }

    static void tick(int key) throws Exception
    {
        // Key 0 means a tick with no key held; the release is still sent.
        if (key != 0)
        {
            canvas().keyPressed(key);
        }
        call("updateState");
        canvas().keyReleased(key);
    }

    static int[] ints(String name) throws Exception
    {
        return (int[]) get(name);
    }

    // ---- interpreter ----

    @Test
    public void operandEncodings() throws Exception
    {
        // 15 reads two bytes as a signed word (0xff 0xff is -1) and 47 as unsigned (65535). Single
        // bytes 0x80 and 0x9f are -16 and 15, and 0xff 0x00 and 0xfe 0x10 are the long forms of 16
        // and 288, matching p.
        assertArrayEquals(new int[] {-1, 65535, -16, 15, 16, 288},
                run(new char[8], 15, 0xff, 0xff, 47, 0xff, 0xff, 0x80, 0x9f, 0xff, 0x00, 0xfe, 0x10, 0));
        char[] memory = new char[16];
        // 37: byte 0 adds 1, 127 adds 128, -1 adds -1; 38 adds to a global, 39 to a local slot.
        assertArrayEquals(new int[] {131}, run(memory, p(5), 37, 0, 37, 127, 37, 0xff, 38, 10, 0, 4, 39, 1, 0xfe, 0));
        // A byte n adds n + 1 when non-negative and n when negative. So 38 with 4 puts 5 into word
        // 10, and 39 with 0xfe takes 2 from the pushed value: 5 + 1 + 128 - 1 - 2 = 131.
        assertEquals(5, memory[10]);
    }

    @Test
    public void storesTruncateAndLoadsSignExtend() throws Exception
    {
        char[] memory = new char[16];
        // A stored -1 keeps only its low 16 bits, 65535 in the char word, while the loads give it
        // back sign-extended as -1.
        assertArrayEquals(new int[] {65535, -1, -1}, run(memory, p(0), p(-1), p(1), 17, p(1), 16, p(-1), 36, 10, 0, 35, 10, 0, 0));
        assertEquals(65535, memory[10]);
    }

    @Test
    public void conditionalBranchesAlwaysPop() throws Exception
    {
        // 27 does not jump on 0, and 28 does not jump on 1; either way the tested value leaves the
        // stack, so only 7, 2 and 3 remain.
        assertArrayEquals(new int[] {7, 2, 3}, run(new char[8], p(7), p(0), 27, 4, 0, p(2), p(1), 28, 4, 0, p(3), 0));
        // Offsets count from the opcode: the taken branch at pc 1 with offset 4 lands on p(5) at
        // pc 5, skipping p(9).
        assertArrayEquals(new int[] {5}, run(new char[8], p(1), 27, 4, 0, p(9), p(5), 0));
        assertArrayEquals(new int[] {5}, run(new char[8], p(-1), 31, 4, 0, p(9), p(5), 0));
    }

    @Test
    public void tableSwitchInAndOutOfRange() throws Exception
    {
        int[] expected = {9, 1, 2, 9};
        for (int index = -1; index <= 2; index++)
        {
            // Two entries with offsets 8 and 10 from the opcode at pc 1 reach p(1) at pc 9 and
            // p(2) at pc 11. An index of -1, or of 2 and above, falls through to p(9) at pc 7;
            // each path ends on its own 0 byte.
            assertArrayEquals(new int[] {expected[index + 1]},
                    run(new char[8], p(index), 33, 2, 8, 0, 10, 0, p(9), 0, p(1), 0, p(2), 0));
        }
    }

    @Test
    public void callsWithAndWithoutHeader() throws Exception
    {
        // Header at word 4: entry pc 20, flags 0x102 (keep the result, drop two arguments), one local.
        char[] memory = {0, 0, 0, 0, 20, 0x102, 1, 0};
        Object[] program = {p(4), p(5), 23, 4, 0, p(8), 0, 42, 30, 0, p(8), 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 34, p(-1), 16, 2, 25, 0, 0, 0, 0, p(7), 25};
        // The first run halts on the 0 byte at entry pc 20 inside the callee, with one reserved
        // local on top of arguments 4 and 5. resume then runs to the return, which drops both
        // arguments and keeps one result, before p(8) pushes 8.
        assertArrayEquals(new int[] {4, 5, 0}, run(memory, program));
        assertEquals(2, intField("frameBase"));
        assertEquals(3, intField("stackTop"));
        assertEquals(5, intField("frameIndex"));
        assertArrayEquals(new int[] {9, 8}, resume());
        assertEquals(0, intField("frameIndex"));
        // Without a header (42 at pc 7) nothing is reserved or kept and the arguments stay.
        program[2] = 26;
        // 26 with offset 5 from pc 2 targets the 42 at pc 7.
        program[3] = 5;
        assertArrayEquals(new int[] {4, 5, 8}, run(memory, program));
    }

    @Test
    public void nestedFramesReturnInTurn() throws Exception
    {
        // A (header 4) squares its argument through B (header 7), both keep a result and drop one.
        char[] memory = {0, 0, 0, 0, 10, 0x101, 0, 20, 0x101, 0};
        assertArrayEquals(new int[] {9}, run(memory, p(3), 23, 4, 0, 0, 0, 0, 0, 0, 0, 34, 23, 7, 0, 25, 0, 0, 0, 0, 0, 34, 34, 4, 25));
        // frameIndex back at 0 shows both frames were popped.
        assertEquals(0, intField("frameIndex"));
    }

    @Test
    public void faultsStopTheLoopAndPrintTheTrace() throws Exception
    {
        // Word 2 points to a table at word 9 whose one entry pairs pc 0 with a name at word 3.
        // That name is a length of 4 followed by the chars of main, and the trace prints it.
        char[] memory = {0, 0, 9, 4, 'm', 'a', 'i', 'n', 0, 0, 3};
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped so the printed trace can be read back, and it is restored in
        // finally even if a check fails.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            set("running", true);
            // Each fault clears running, so running is set again before the next program.
            run(memory, p(1), p(0), 5, 0);
            assertFalse((Boolean) get("running"));
            set("running", true);
            run(memory, 21, op(18), 0);
            assertFalse((Boolean) get("running"));
        } finally
        {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("ArithmeticException"));
        assertTrue(text, text.contains("(pc=2,"));
        assertTrue(text, text.contains("   at main (bci+2)"));
        assertTrue(text, text.contains("corrupt stack detected! (-1 : 0)"));
    }

    // ---- native ops ----

    @Test
    public void registerOpsTakeTheIndexOnTop() throws Exception
    {
        // The index is pushed last, above the value. Register 40 ends at -4: -3 + 65535 = 65532,
        // which is -4 as a signed 16-bit word.
        assertArrayEquals(new int[] {-4},
                run(new char[8], p(-3), p(40), op(7), 47, 0xff, 0xff, p(40), op(10), p(40), op(8), 0));
        assertEquals(-4, ints("registers")[40]);
    }

    @Test
    public void addObjectGetsTheTopAsItsFirstParameter() throws Exception
    {
        // Values come off in reverse push order: 24 is the frame, then 5, 0, 20, 10 and 3. The y
        // of 10 reads back as 35 because outside state 1 a layer sits 25 lower.
        run(new char[8], p(3), p(10), p(20), p(0), p(5), p(24), op(19), 0);
        assertEquals(24, ints("layerFrameIds")[0]);
        assertEquals(5, ints("layerPalettes")[0]);
        assertEquals(0, ints("layerTypes")[0]);
        assertEquals(20, ints("layerX")[0]);
        assertEquals(35, ints("layerY")[0]);
        assertEquals(3, ints("layerParams")[0]);
    }

    @Test
    public void bitmapOpsSetClearAndTest() throws Exception
    {
        // Locals at word 4; word 6 holds the bitmap base, word 8.
        char[] memory = new char[12];
        memory[6] = 8;
        // With locals at word 4, word 6 gives bitmap base 8. Bit 35 lies in word 8 + 35 / 16 = 10
        // at bit 3, so setting it stores 8; a test of bit 35 gives 1 and of bit 34 gives 0. A 0
        // value then clears it.
        assertArrayEquals(new int[] {1, 0}, run(memory, p(4), op(5), p(1), p(35), op(3), p(35), op(4), p(34), op(4), 0));
        assertEquals(8, memory[10]);
        run(memory, p(4), op(5), p(0), p(35), op(3), 0);
        assertEquals(0, memory[10]);
    }

    // ---- layers ----

    @Test
    public void layerSlotsCapRemoveAndTruncate() throws Exception
    {
        for (int i = 0; i < 35; i++)
        {
            call("addObject", 24, 1, 0, i, 0, 0);
        }
        // Layers stop at 31 however many are added, and register 25 follows the count.
        assertEquals(31, intField("layerCount"));
        assertEquals(31, ints("registers")[25]);
        call("removeObject", 2);
        assertEquals(30, intField("layerCount"));
        // Removing slot 2 moves the last layer, at x 30, into it rather than shifting the rest
        // down.
        assertEquals(30, ints("layerX")[2]);
        call("removeObject", 30);
        // An index equal to the count removes nothing.
        assertEquals(30, intField("layerCount"));
        call("truncateLayers", 40);
        // Truncating to more than the count changes nothing; truncating to 4 frees the pixels of
        // the dropped slots.
        assertEquals(30, intField("layerCount"));
        call("truncateLayers", 4);
        assertEquals(4, intField("layerCount"));
        assertNull(((int[][]) get("layerPixels"))[4]);
    }

    @Test
    public void revealsAndWipesFinishInTheirFrames() throws Exception
    {
        set("state", 1);
        // Types 1 and 3 with params 2 and 4 fill every pixel within four frames and stay in the
        // list.
        call("addObject", 24, 1, 1, 0, 0, 2);
        call("addObject", 24, 1, 3, 0, 0, 4);
        for (int frame = 0; frame < 4; frame++)
        {
            call("updateAnimations");
        }
        for (int layer = 0; layer < 2; layer++)
        {
            for (int pixel : ((int[][]) get("layerPixels"))[layer])
            {
                assertTrue(pixel != 0);
            }
        }
        call("truncateLayers", 0);
        call("addObject", 24, 1, 2, 0, 0, 2);
        call("addObject", 24, 1, 4, 0, 0, 6);
        call("addObject", 24, 1, 6, 0, 0, 2);
        call("updateAnimations");
        call("updateAnimations");
        // The two layers with param 2 are gone after four frames and the type 4 layer with param 6
        // after six, so these types leave the list when they end.
        assertEquals(3, intField("layerCount"));
        call("updateAnimations");
        call("updateAnimations");
        assertEquals(1, intField("layerCount"));
        assertEquals(4, ints("layerTypes")[0]);
        call("updateAnimations");
        call("updateAnimations");
        assertEquals(0, intField("layerCount"));
        // Frame 0 has 3600 pixels, so blocks of 32 leave a short last block of 16 that fills up
        // before the 32 frames end.
        for (int layer = 0; layer < 8; layer++)
        {
            call("addObject", 0, 1, 1 + (layer & 1), 0, 0, 5);
        }
        for (int frame = 0; frame < 32; frame++)
        {
            call("updateAnimations");
        }
        // The four type 1 layers stay and the type 2 layers leave; layerTicks stops at 32.
        assertEquals(4, intField("layerCount"));
        assertEquals(32, ints("layerTicks")[3]);
    }

    @Test
    public void glidingLayersLandOnTarget() throws Exception
    {
        set("state", 1);
        call("addObject", 24, 1, 0, 7, 5, 0);
        // The layer glides by (90, -10) over 3 frames, from (7, 5) to (97, -5), and stays there on
        // the next frame.
        call("moveObject", 0, 3, 90, -10);
        for (int frame = 0; frame < 3; frame++)
        {
            call("updateAnimations");
        }
        assertEquals(97, ints("layerX")[0]);
        assertEquals(-5, ints("layerY")[0]);
        call("updateAnimations");
        assertEquals(97, ints("layerX")[0]);
        // A figure of gliding parts sits lower outside state 1, by 25 and its set's delay.
        call("truncateLayers", 0);
        call("addGlidingFrame", 0, 0, 0, 0, 0, 0, 0, 0);
        int y = ints("layerY")[intField("layerCount") - 1];
        call("truncateLayers", 0);
        set("state", 3);
        call("addGlidingFrame", 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(y + 25 + 0x37, ints("layerY")[intField("layerCount") - 1]);
    }

    @Test
    public void scaledLayersTakeScaledSizes() throws Exception
    {
        set("state", 1);
        call("addScaledSprite", 24, 1, 0, 0, 128, 0, 0, 2);
        // At scale 512 the buffer is 24 by 16 = 384 ints; at scale 128 each side is a quarter, 6
        // by 4 = 24.
        assertEquals(6 * 4, ((int[][]) get("layerBuffers"))[0].length);
        call("updateAnimations");
        assertTrue(((int[][]) get("layerBuffers"))[0][23] != 0);
        call("resizeObject", 0, 512, 0, 0);
        assertEquals(24 * 16, ((int[][]) get("layerBuffers"))[0].length);
    }

    // ---- dialog page layout ----

    static void openDialog(String text) throws Exception
    {
        char[] memory = ((char[]) get("charBuffer"));
        // The dialog text sits at word 0x300 as a count of length + 1 followed by its chars. 47
        // with bytes 0 and 3 pushes 0x300 for op(15).
        memory[0x300] = (char) (text.length() + 1);
        text.getChars(0, text.length(), memory, 0x301);
        run(memory, 47, 0, 3, op(15), 0);
        assertEquals(9, state());
        // One tick lays out the first page.
        tick(0);
    }

    static void confirm() throws Exception
    {
        tick(SELECT);
        // A paint between the two SELECT ticks lets the page be drawn before the second press.
        canvas().paint(screen);
        tick(SELECT);
        tick(0);
    }

    @Test
    public void dialogTextCommandsLayOutPages() throws Exception
    {
        set("heroName", "阿明");
        int[] registers = ints("registers");
        registers[20] = 0;
        registers[21] = 0;
        registers[24] = 0;
        registers[32] = -42;
        set("charBuffer", new char[0x400]);
        openDialog("%b#2*1红\\$◎@$%C下页");
        // Register 32 holds -42, and the page shows 42 after the hero name.
        assertEquals("红$阿明42     ", page().substring(0, 11));
        assertEquals(1, registers[6]);
        assertEquals(2, registers[7]);
        assertEquals(3, intField("layerCount"));
        assertArrayEquals(new int[] {0, 0, 0xff0000}, ((int[][]) get("markers"))[0]);
        confirm();
        assertEquals("下页", page().trim());
        assertEquals(28, registers[6]);
        assertEquals(-1, registers[7]);
        confirm();
        assertEquals(3, state());
        assertEquals(-1, registers[6]);
    }

    @Test
    public void dialogWrapsAtElevenColumns() throws Exception
    {
        set("charBuffer", new char[0x400]);
        openDialog("%a一二三四五六七八九十甲乙丙丁戊己庚辛壬癸子丑寅卯");
        // 24 glyphs fill two rows of 11, so the first page holds 22 and the last 2 go to a second
        // page.
        assertEquals("一二三四五六七八九十甲乙丙丁戊己庚辛壬癸子丑", page());
        confirm();
        assertEquals("寅卯", page().trim());
        confirm();
        assertEquals(3, state());
    }

    // ---- screens, lists, grid and mini-game ----

    @Test
    public void helpScrollStopsAtItsLastPage() throws Exception
    {
        call("pushState", 6);
        canvas().paint(screen);
        int lines = intField("lineCount");
        int page = intField("pageLines");
        assertEquals(11, page);
        // drawWrappedText returns the same count that paint stored in lineCount.
        assertEquals(lines, (int) (Integer) call("drawWrappedText", get("helpText"), 0, 13, 30, 150, 155, true));
        for (int i = 0; i < lines + 3; i++)
        {
            canvas().keyPressed(DOWN);
            call("updateState");
        }
        // Extra DOWN presses stop once the last page is full: scrollLine stops at lineCount -
        // pageLines.
        assertEquals(lines - page, intField("scrollLine"));
        canvas().keyPressed(RIGHT_SOFT);
        call("updateState");
        canvas().keyReleased(RIGHT_SOFT);
        // State 6 was pushed on state 3, so the right soft key pops back to it.
        assertEquals(3, state());
        assertEquals(3, intField("cursor"));
        // A line breaks before the glyph that passes the width; a newline counts as a line. The
        // width is taken from the font, whatever font the machine has.
        Font font = (Font) get("font");
        int three = font.charWidth('一') + font.charWidth('二') + font.charWidth('三');
        assertEquals(3, (int) (Integer) call("drawWrappedText", "一二三\n\n四", 0, 0, 0, three, 155, true));
        assertEquals(2, (int) (Integer) call("drawWrappedText", "一二三四", 0, 0, 0, three, 155, true));
    }

    /** A list at word 0x200 whose entries are blank texts of the given lengths. */
    static char[] entries(int... texts)
    {
        // The list header at 0x200 holds the count, then one pointer per entry; entry i points to
        // word 0x300 + 0x20 * i, whose first word is the text's length. For example, three entries
        // point to 0x300, 0x320 and 0x340.
        char[] memory = new char[0x400];
        memory[0x200] = (char) texts.length;
        for (int i = 0; i < texts.length; i++)
        {
            memory[0x201 + i] = (char) (0x300 + 0x20 * i);
            memory[0x300 + 0x20 * i] = (char) texts[i];
        }
        return memory;
    }

    static void openList(int timer, int lines, int... texts) throws Exception
    {
        char[] memory = entries(texts);
        // Pushes the timer, the line count and the list address 0x200 for op(9); ten ticks carry
        // the list through its opening, into state 10.
        run(memory, p(timer), p(lines), 47, 0, 2, op(9), 0);
        for (int i = 0; i < 10; i++)
        {
            tick(SELECT);
        }
        assertEquals(10, state());
    }

    @Test
    public void listCursorWrapsPagesAndTimesOut() throws Exception
    {
        openList(0, 1, 4, 20, 4);
        // UP from entry 0 wraps to the last entry, 2, and DOWN wraps back to 0.
        tick(UP);
        assertEquals(2, intField("cursor"));
        tick(DOWN);
        assertEquals(0, intField("cursor"));
        tick(DOWN);
        tick(RIGHT);
        tick(RIGHT);
        tick(RIGHT);
        // The length-20 entry, 1, stops at page 2 after three RIGHT presses, and LEFT brings it
        // back to 1.
        assertEquals(2, ints("entryPages")[1]);
        tick(LEFT);
        assertEquals(1, ints("entryPages")[1]);
        for (int i = 0; i < 1000 && state() == 10; i++)
        {
            tick(0);
        }
        assertEquals(3, state());
        // With timer 0 the list closes within 1000 ticks and leaves 1 on the stack, with the
        // cursor on entry 1.
        assertArrayEquals(new int[] {1}, Arrays.copyOfRange(ints("stack"), 1, intField("stackTop") + 1));
    }

    @Test
    public void gridCursorClampsAndMovesByRows() throws Exception
    {
        // An initial cursor of 17 among five entries is clamped to 4, and register 28 follows the
        // cursor.
        run(entries(2, 2, 2, 2, 2), p(17), 47, 0, 2, op(33), 0);
        tick(0);
        assertEquals(4, intField("cursor"));
        assertEquals(4, ints("registers")[28]);
        tick(RIGHT);
        tick(DOWN);
        assertEquals(4, intField("cursor"));
        tick(UP);
        tick(UP);
        tick(UP);
        assertEquals(0, intField("cursor"));
        tick(LEFT);
        assertEquals(0, intField("cursor"));
        tick(RIGHT);
        tick(SELECT);
        assertEquals(3, state());
        // SELECT leaves the cursor's entry, 1, on top of the stack.
        assertEquals(1, ints("stack")[intField("stackTop")]);
    }

    static int miniGame(boolean win) throws Exception
    {
        // op(16) starts the mini-game in state 11 with energy at 50.
        run(new char[8], p(2), op(16), 0);
        assertEquals(11, state());
        assertEquals(50, intField("energy"));
        for (int i = 0; i < 1000 && state() == 11; i++)
        {
            int prompted = '1' + intField("promptDigit");
            int energy = intField("energy");
            // The tick about to run will count one more, so the check uses elapsed + 1.
            long elapsed = (Long) get("elapsed") + 1;
            // A tick that moves the prompt on or drains energy by time is left out of the check.
            boolean open = elapsed >= 0 && energy > 0 && energy < 100 && elapsed % 10 != 0
                    && intField("promptTicks") + 1 <= 10;
            // A losing press is the next digit, with 9 wrapping to 1.
            tick(win ? prompted : prompted == '9' ? '1' : prompted + 1);
            if (open)
            {
                assertEquals(energy + (win ? 5 : -5), intField("energy"));
            }
        }
        assertEquals(3, state());
        // The game leaves 0 on the stack when energy reaches 100 and 1 when it reaches 0.
        return ints("stack")[intField("stackTop")];
    }

    @Test
    public void miniGameScoresBothResults() throws Exception
    {
        assertEquals(0, miniGame(true));
        assertEquals(100, intField("energy"));
        assertEquals(1, miniGame(false));
        assertEquals(0, intField("energy"));
        assertEquals(3, state());
    }

    // ---- name report ----

    @Test
    public void nameReportAddsUpToAHundredPercent() throws Exception
    {
        for (String name : new String[] {"雪鲤鱼", "诗雯", "a", "ZZZZZ", "阿明", "az"})
        {
            set("heroName", name);
            call("buildNameReport");
            int[] parts = ints("reportParts");
            boolean[] used = new boolean[22];
            int whole = 0, hundredths = 0, i = 0;
            // Triples of part index, whole percent and hundredths run until -1; an index may
            // appear only once, below 22.
            for (; parts[i] != -1; i += 3)
            {
                assertFalse(name, used[parts[i]]);
                used[parts[i]] = true;
                whole += parts[i + 1];
                hundredths += parts[i + 2];
            }
            // For example, 99 whole and 100 hundredths would also pass, since only the total 10000
            // is checked.
            assertEquals(name, 10000, whole * 100 + hundredths);
            assertEquals(0, ints("registers")[33]);
        }
    }

    // ---- save and load ----

    @Test
    public void saveAndLoadRoundTrip() throws Exception
    {
        try
        {
            // A missing record store is ignored, so the first load starts with no save.
            RecordStore.deleteRecordStore("SexyCity");
        } catch (Exception none)
        {
        }
        // Range table at word 8: two ranges, words 20..22 and 30.
        char[] memory = new char[40];
        memory[8] = 2;
        memory[9] = 20;
        memory[10] = 3;
        memory[11] = 30;
        memory[12] = 1;
        // op(14) on the range table at word 8 pushes 0 when there is nothing to load.
        assertArrayEquals(new int[] {0}, run(memory, p(8), op(14), 0));
        memory[20] = 7;
        memory[22] = 65535;
        memory[30] = 9;
        set("heroName", "存档名");
        set("playTime", 1234);
        ints("registers")[17] = 13;
        ints("registers")[0] = 77;
        run(memory, p(8), op(13), 0);
        // The saved words, hero name, play time and register 17 are cleared, and register 0 is set
        // to 5, before loading.
        memory[20] = memory[22] = memory[30] = 0;
        set("heroName", "x");
        set("playTime", 0);
        ints("registers")[17] = 0;
        ints("registers")[0] = 5;
        assertArrayEquals(new int[] {1}, run(memory, p(8), op(14), 0));
        assertEquals(7, memory[20]);
        assertEquals(65535, memory[22]);
        assertEquals(9, memory[30]);
        assertEquals("存档名", get("heroName"));
        assertEquals(1234, intField("playTime"));
        assertEquals(13, ints("registers")[17]);
        // Register 0 keeps 5 after the load, while register 17 comes back as 13.
        assertEquals(5, ints("registers")[0]);
    }
}
