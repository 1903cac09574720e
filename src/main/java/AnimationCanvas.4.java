import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class AnimationCanvas extends FullCanvas
        implements Runnable, CommandListener {

    private char[] charBuffer;
    private int[] gradientTable = new int[128];
    private int[] frames = new int[80];

    private int returnValue;
    private int state = 0;

    private int[] registers = new int[68];

    /**
     * Tick counts for each timer level used by the list dialog. Level 3 has no time limit and
     * draws no gauge.
     */
    private final int[] progressSteps = {50, 100, 150, 200};

    private int counter;

    public static final int[] sizeTable;

    private Date startDate;
    private Calendar calendar;

    private final Form nameForm = new Form("输入玩家名");
    private String defaultName = "雪鲤鱼";
    private TextField nameField =
            new TextField("名字", defaultName, 5, TextField.ANY);

    private Graphics graphics;
    private Graphics bufferGraphics;
    private final int[] edgeInsets;

    public String title;
    public String subtitle;
    public String[] names;
    public int itemCount;
    public int level;
    public int gameStatus;
    private boolean running;
    public long startTime;
    private boolean paused;

    private int cursor;
    private int coinCount;

    private Image[] uiImages;

    private final int[] gaugeSizes;
    private final int gaugeHeight;
    private final int[] gaugeRects;
    private final int[] colors;

    private int[] deltas;
    private char[][] mapRows;
    private int[] moveQueue;
    private boolean gameOver;
    private int dialogIndex;
    private long elapsed;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int energy;
    private final int[] scoreTable;

    private int[] digitKeys;
    private boolean dirty;
    private int cursor2;
    private int hoverIndex;
    private Image background;
    private int levelIndex;
    private int offsetY;
    private int menuY;
    private boolean finished;
    private boolean dirty2;
    public char[][] glyphGrid;
    private int[][] markers;
    private boolean loaded;
    private int frameTimer;
    private boolean musicPlaying;
    private int selectedIndex;
    public int currentLevel;
    public int bestLevel;
    public int cursorDepth;
    private boolean hasSave;

    private void drawPlayfield(boolean highlightRow) {
        int lastEntryHeight;
        int startIndex;
        graphics.setColor(0xa3a290);
        graphics.fillRect(10, 32,
                uiImages[3].getWidth() + uiImages[4].getWidth() - 4,
                uiImages[3].getHeight() - 4);
        // uiImages[3] is drawn twice, split at edgeInsets[3]. The right copy is shifted by the
        // width of uiImages[4], which widens the frame, and uiImages[4] covers the seam at its top
        // and bottom.
        graphics.setClip(8, 30,
                edgeInsets[3], uiImages[3].getHeight());
        graphics.drawImage(uiImages[3], 8, 30, 0);
        graphics.setClip(
                8 + edgeInsets[3] + uiImages[4].getWidth(),
                30, 100, 200);
        graphics.drawImage(uiImages[3],
                8 + uiImages[4].getWidth(), 30, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[4],
                8 + edgeInsets[3], 30, 0);
        graphics.drawImage(uiImages[4],
                8 + edgeInsets[3], 30 +
                uiImages[3].getHeight() - uiImages[4].getHeight(), 0);
        if (highlightRow) {
            // two-column grid, scrolled by whole rows
            startIndex = 0;
            if (cursor >= 14) {
                // Both bounds are rounded down to an even index so the grid scrolls by whole
                // two-column rows. (registers[10] - 13 >> 1) << 1 is the last start that still
                // fills the grid. With 20 entries and the cursor at 16 this gives min(6, 4) = 4,
                // putting the cursor on the seventh row.
                startIndex = Math.min(
                        (registers[10] - 14 + 1 >> 1) << 1,
                        (cursor - 13 + 1 >> 1) << 1);
            }
            for (int i = 0; i < Math.min(14, registers[10] - startIndex);
                 i++) {
                // The entry at registers[28] is drawn with face and shadow colours swapped, so the
                // initial pick stays marked while the cursor moves.
                if (i + startIndex == registers[28]) {
                    graphics.setColor(0x807c64);
                    graphics.fillRect(((i & 1) == 0) ? 27 : 96,
                            34 + (i >> 1) * 14 + 1, 43, 13);
                    graphics.setColor(0x3b3a2f);
                    graphics.fillRect(((i & 1) == 0) ? 24 : 93,
                            34 + (i >> 1) * 14, 40, 13);
                } else {
                    graphics.setColor(0x3b3a2f);
                    graphics.fillRect(((i & 1) == 0) ? 27 : 96,
                            34 + (i >> 1) * 14 + 1, 43, 13);
                    graphics.setColor(0x807c64);
                    graphics.fillRect(((i & 1) == 0) ? 24 : 93,
                            34 + (i >> 1) * 14, 40, 13);
                }
            }
            graphics.setColor(0x8ec2ff);
            // The outline is 12 pixels wide per character of the entry.
            graphics.drawRect(((cursor & 1) == 0) ? 27 : 96,
                    34 + (cursor - startIndex >> 1) * 14,
                    12 * deltas[cursor], 13);
            drawCursor((((cursor & 1) == 0) ? 27 : 96) - 10,
                    34 + (cursor - startIndex >> 1) * 14);
            for (int i = 0; i < Math.min(14, registers[10] - startIndex);
                 i++) {
                if ((i & 1) == 0) {
                    // Each string is drawn twice: a dark copy one pixel down and right, then the
                    // light face over it.
                    graphics.setColor(0x54544b);
                    graphics.drawChars(mapRows[i + startIndex], 0, deltas[i +
                            startIndex], 28, 35 + (i >> 1) * 14, 0);
                    graphics.setColor(0xfaf9f8);
                    graphics.drawChars(mapRows[i + startIndex], 0, deltas[i +
                            startIndex], 27, 34 + (i >> 1) * 14, 0);
                } else {
                    graphics.setColor(0x54544b);
                    graphics.drawChars(mapRows[i + startIndex], 0, deltas[i +
                            startIndex], 97, 35 + (i >> 1) * 14, 0);
                    graphics.setColor(0xfaf9f8);
                    graphics.drawChars(mapRows[i + startIndex], 0, deltas[i +
                            startIndex], 96, 34 + (i >> 1) * 14, 0);
                }
            }
            if (startIndex > 0) {
                drawTransformedImage(uiImages[9], 12,
                        34 + 2 * ((int) startTime & 1), 2);
            }
            if (startIndex + 14 < registers[10]) {
                graphics.drawImage(uiImages[9], 159,
                        127 - 2 * ((int) startTime & 1), 0);
            }
        } else {
            int visibleRows = 0;
            int scrollOffset = 0;
            // registers[11] is the number of lines per entry and must be at least 1. Seven
            // 14-pixel lines fit 7 / registers[11] whole entries; for example, 3 lines gives 2
            // entries and leaves one line blank.
            visibleRows = 7 / registers[11];
            scrollOffset = 0;
            if (cursor >= visibleRows) {
                scrollOffset = Math.min(registers[10] - visibleRows,
                        cursor - (visibleRows - 1));
            }
            graphics.setColor(0x958352);
            graphics.fillRect(27, 34 +
                    (cursor - scrollOffset) * 14 * registers[11], 110,
                    14 * registers[11]);
            graphics.setColor(0xffffff);
            for (int i = 0; i < Math.min(visibleRows, registers[10] -
                    scrollOffset); i++) {
                // each entry is wrapped into registers[11] lines of 9 chars
                for (int j = 0; j < registers[11]; j++) {
                    graphics.setColor(0x54544b);
                    graphics.drawChars(mapRows[i + scrollOffset], 9 * j +
                            moveQueue[i + scrollOffset] * 9 * registers[11],
                            Math.min(9, deltas[i + scrollOffset] - 9 * j -
                            moveQueue[i + scrollOffset] * 9 * registers[11]),
                            28, 35 + (i * registers[11] + j) * 14, 0);
                    graphics.setColor(0xfaf9f8);
                    graphics.drawChars(mapRows[i + scrollOffset], 9 * j +
                            moveQueue[i + scrollOffset] * 9 * registers[11],
                            Math.min(9, deltas[i + scrollOffset] - 9 * j -
                            moveQueue[i + scrollOffset] * 9 * registers[11]),
                            27, 34 + (i * registers[11] + j) * 14, 0);
                    // Stops after a line that held the last remaining chars, so no later line is
                    // drawn with a negative length.
                    if (9 < deltas[i + scrollOffset] - 9 * j -
                            moveQueue[i + scrollOffset] * 9 * registers[11]) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (cursor - scrollOffset == i) {
                    // The right arrow is shown when the selected entry has more chars past this
                    // page, and the left arrow when it is past page 0.
                    if (deltas[i + scrollOffset] >
                            (moveQueue[i + scrollOffset] + 1) *
                            9 * registers[11]) {
                        drawTransformedImage(uiImages[9], 144,
                                34 + i * registers[11] * 14 + 3, 4);
                    }
                    if (moveQueue[i + scrollOffset] > 0) {
                        drawTransformedImage(uiImages[9], 137,
                                34 + i * registers[11] * 14 + 3, 5);
                    }
                }
            }
            if (registers[13] != 3) {
                // countdown gauge drawn as four segments around the box
                int progressValue;
                int activeSegment;
                // The filled amount grows as counter counts down. At a quarter of the steps
                // remaining, three quarters of gaugeHeight is filled.
                progressValue = gaugeHeight - counter * gaugeHeight /
                        progressSteps[registers[13]];
                graphics.setColor(0xfcf083);
                for (int i = 0; i < 4; i++) {
                    graphics.drawRect(gaugeRects[i << 2],
                            gaugeRects[(i << 2) + 1],
                            gaugeRects[(i << 2) + 2],
                            gaugeRects[(i << 2) + 3]);
                }
                activeSegment = -1;
                for (int i = 0; i < 4; i++) {
                    // The comparison is strict, so a segment filled exactly becomes the active
                    // one, drawn full. If all four are exceeded, no segment is active and no
                    // leading edge is drawn.
                    if (activeSegment == -1 && progressValue > gaugeSizes[i]) {
                        graphics.setColor(0x711719);
                        progressValue -= gaugeSizes[i];
                    } else {
                        graphics.setColor(0x545346);
                        if (activeSegment == -1) {
                            activeSegment = i;
                        }
                    }
                    graphics.fillRect(gaugeRects[i << 2] + 1,
                            gaugeRects[(i << 2) + 1] + 1,
                            gaugeRects[(i << 2) + 2] - 1,
                            gaugeRects[(i << 2) + 3] - 1);
                }
                graphics.setColor(0x711719);
                // The flashing leading edge is at most 4 pixels long.
                lastEntryHeight = (progressValue > 4) ? 4 : progressValue;
                // Each segment fills in its own direction: 0 from the bottom up, 1 rightward, 2
                // downward, 3 leftward. The leading edge is drawn at the growing end.
                switch (activeSegment) {
                    case 0:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                gaugeRects[(activeSegment << 2) + 3] -
                                progressValue, gaugeRects[(activeSegment << 2) + 2] -
                                1, progressValue);
                        // colors needs at least four entries, since the index is startTime & 3.
                        graphics.setColor(colors[(int) startTime & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                gaugeRects[(activeSegment << 2) + 3] -
                                progressValue, gaugeRects[(activeSegment << 2) + 2] -
                                1, lastEntryHeight);
                        break;
                    case 1:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                1, progressValue, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        graphics.setColor(colors[(int) startTime & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1 + progressValue - lastEntryHeight,
                                gaugeRects[(activeSegment << 2) + 1] + 1,
                                lastEntryHeight, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        break;
                    case 2:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                1, gaugeRects[(activeSegment << 2) + 2] - 1,
                                progressValue);
                        graphics.setColor(colors[(int) startTime & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                1 + progressValue - lastEntryHeight,
                                gaugeRects[(activeSegment << 2) + 2] - 1,
                                lastEntryHeight);
                        break;
                    case 3:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                gaugeRects[(activeSegment << 2) + 2] -
                                progressValue, gaugeRects[(activeSegment << 2) +
                                1] + 1, progressValue, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        graphics.setColor(colors[(int) startTime & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                gaugeRects[(activeSegment << 2) + 2] -
                                progressValue, gaugeRects[(activeSegment << 2) +
                                1] + 1, lastEntryHeight, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        break;
                    default:
                        break;
                }
            }
            if (scrollOffset > 0) {
                drawTransformedImage(uiImages[9], 12,
                        34 + 2 * ((int) startTime & 1), 2);
            }
            if (scrollOffset + visibleRows < registers[10]) {
                graphics.drawImage(uiImages[9], 159,
                        127 - 2 * ((int) startTime & 1), 0);
            }
            // Opening wipe: 10-pixel strips shrink by one pixel per tick as offsetY rises from 0
            // to 10.
            if (offsetY < 10) {
                // opening wipe effect
                graphics.setClip(8, 30,
                        uiImages[3].getWidth() + uiImages[4].getWidth(),
                        uiImages[3].getHeight());
                graphics.setColor(0xc6be73);
                for (int i = 8; i < 8 +
                        uiImages[3].getWidth() + uiImages[4].getWidth();
                     i += 10) {
                    graphics.fillRect(i, 30, 10 - offsetY,
                            uiImages[3].getHeight());
                }
            }
        }
        // Restores the full 176x208 clip so drawing after this call is not cut off.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Advances one tick of the state machine in state. bestLevel holds the key for this tick and
     * is cleared at the end, so each press acts once.
     */
    private void updateState() {
        paused = false;
        // The clock is refreshed every 16 ticks.
        if ((startTime & 0xfL) == 0L) {
            updateClock();
        }
        // cursorDepth counts ticks only once it has been set non-negative. State 9 reads it.
        if (cursorDepth >= 0) {
            cursorDepth++;
        }
        switch (state) {
            case 0:
                // Each splash image stays for 15 ticks. After image index 2, the game starts.
                if (++hoverIndex == 15) {
                    if (levelIndex >= 2) {
                        background = null;
                        initGame();
                        break;
                    }
                    levelIndex++;
                    background = null;
                }
                if (background == null) {
                    try {
                        background = Image.createImage(
                                new StringBuffer("/l")
                                .append(levelIndex).append(".png")
                                .toString());
                        // The tick count restarts only after a successful load. On failure
                        // background stays null and the load is retried next tick.
                        hoverIndex = 0;
                    } catch (Exception exception) {
                    }
                }
                break;
            case 1:
                updateInput();
                updateAnimations();
                if (registers[36] == 1) {
                    spawnParticle();
                    updateParticles();
                }
                switch (bestLevel) {
                    case 53: {
                        initMenu();
                        registers[35] = 0;
                        registers[36] = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 2:
                updateAnimations();
                spawnParticle();
                updateParticles();
                switch (bestLevel) {
                    case (-6):
                    case (-5): {
                        switch (cursor) {
                            case 0: {
                                registers[14] = 0;
                                state = 18;
                                gameStatus = 0;
                                break;
                            }
                            case 1: {
                                resetCounters();
                                registers[30] = 1;
                                state = 3;
                                break;
                            }
                            case 2: {
                                pushState(13);
                                cursor = 0;
                                break;
                            }
                            case 3: {
                                pushState(6);
                                gameStatus = 0;
                                break;
                            }
                            case 4: {
                                pushState(5);
                                gameStatus = 0;
                                break;
                            }
                            case 5: {
                                running = false;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case (-2):
                    case 56: {
                        // This menu has six entries (0..5), and its cursor wraps.
                        if (++cursor > 5) {
                            cursor = 0;
                        }
                        break;
                    }
                    case (-1):
                    case 50: {
                        if (--cursor < 0) {
                            cursor = 5;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                paused = true;
                updateInput();
                updateAnimations();
                switch (bestLevel) {
                    case (-7): {
                        registers[15] = 1;
                        break;
                    }
                    case (-6): {
                        registers[29] = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 4:
                switch (bestLevel) {
                    case (-6):
                    case (-5): {
                        switch (cursor) {
                            case 0: {
                                popState();
                                break;
                            }
                            case 1: {
                                pushState(14);
                                cursor = 0;
                                break;
                            }
                            case 2: {
                                pushState(6);
                                gameStatus = 0;
                                break;
                            }
                            case 3: {
                                pushState(5);
                                gameStatus = 0;
                                break;
                            }
                            case 4: {
                                resetStateDepth();
                                initMenu();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case (-2):
                    case 56: {
                        // The pause menu has five entries (0..4).
                        if (++cursor > 4) {
                            cursor = 0;
                        }
                        break;
                    }
                    case (-1):
                    case 50: {
                        if (--cursor < 0) {
                            cursor = 4;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch (currentLevel) {
                    case (-7): {
                        // The cursor is set back to the slot that opened this screen. In state 2
                        // that is 3 or 4; in state 4 the same items sit one slot higher, so it is
                        // decremented after the pop.
                        if (state == 6) {
                            cursor = 3;
                        } else {
                            cursor = 4;
                        }
                        popState();
                        if (state == 4) {
                            cursor--;
                        }
                        break;
                    }
                    case (-2):
                    case 56: {
                        // gameStatus stays within 0..itemCount - level.
                        if (gameStatus < itemCount - level) {
                            gameStatus++;
                        }
                        break;
                    }
                    case (-1):
                    case 50: {
                        if (gameStatus > 0) {
                            gameStatus--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            // States 7 and 8 wait registers[1] ticks and then return to the previous state.
            case 7:
                if (registers[1] > 0) {
                    registers[1]--;
                } else {
                    popState();
                }
                updateAnimations();
                break;
            case 8:
                if (registers[1] > 0) {
                    registers[1]--;
                } else {
                    popState();
                }
                updateAnimations();
                break;
            case 9:
                paused = true;
                if (loaded) {
                    // lay out the next page of script text into the glyph grid
                    int markerCount;
                    frameTimer = 0;
                    musicPlaying = false;
                    markerCount = 0;
                    for (int i = 0; i < markers.length; i++) {
                        markers[i][0] = -1;
                    }
                    for (int i = 0; i < glyphGrid.length; i++) {
                        for (int j = 0; j < glyphGrid[i].length; j++) {
                            glyphGrid[i][j] = ' ';
                        }
                    }
                    for (int cy = 0; cy < 2; cy++) {
                        for (int cx = 0; cx < 11; cx++) {
                            if (dirty) {
                                glyphGrid[cy][cx] = defaultName.charAt(cursor2);
                                if (++cursor2 >= defaultName.length()) {
                                    dirty = false;
                                }
                            } else {
                                // The command char is consumed before the switch, so registers[3]
                                // + registers[4] already points at its argument. Argument-taking
                                // commands advance registers[4] again, and commands that fill no
                                // cell do cx-- to undo the loop's cx++.
                                char cmd = charBuffer[registers[3] + registers[4]];
                                registers[4]++;
                                switch (cmd) {
                                    case '#': {
                                        registers[7] = charBuffer[registers[3]
                                                + registers[4]] - '0';
                                        registers[4]++;
                                        cx--;
                                        truncateArrays(1);
                                        addCompositeFrame(registers[20], registers[21],
                                                registers[7], registers[24],
                                                registers[22], registers[23],
                                                2);
                                        dirty2 = false;
                                        break;
                                    }
                                    case '$': {
                                        // Setting cx = 12 and cy = 3 ends both loops, because the
                                        // grid loops stop at 11 columns and 2 rows. The same exit
                                        // is used at the end of the script.
                                        cx = 12;
                                        cy = 3;
                                        break;
                                    }
                                    case '%': {
                                        // Holds the previous registers[6] as a char. A -1
                                        // round-trips as 65535 and so never compares equal, while
                                        // 0..51 compare normally.
                                        char newToken = (char) registers[6];
                                        // Lowercase letters map to 0..25 and uppercase to 26..51.
                                        // A change of registers[6] also resets registers[7] to -1.
                                        if (charBuffer[registers[3] + registers[4]] >= 'a') {
                                            registers[6] = charBuffer[registers[3] + registers[4]] - 'a';
                                        } else {
                                            registers[6] = charBuffer[registers[3] + registers[4]] - 'A' + 26;
                                        }
                                        if (newToken != registers[6]) {
                                            registers[7] = -1;
                                        }
                                        registers[4]++;
                                        cx--;
                                        break;
                                    }
                                    case '*': {
                                        // markers needs a row for every '*' on one page, since
                                        // markerCount has no bound. Row 0 holds -1 for unused
                                        // markers.
                                        markers[markerCount][0] = cy;
                                        markers[markerCount][1] = cx;
                                        markers[markerCount][2] = charBuffer[registers[3]
                                                + registers[4]] - '0';
                                        switch (markers[markerCount][2]) {
                                            case 0: {
                                                markers[markerCount][2] = 0xfaf9f8;
                                                break;
                                            }
                                            case 1: {
                                                markers[markerCount][2] = 0xff0000;
                                                break;
                                            }
                                            case 2: {
                                                markers[markerCount][2] = 0xff00;
                                                break;
                                            }
                                            default: {
                                                markers[markerCount][2] = 0xffffff;
                                                break;
                                            }
                                        }
                                        markerCount++;
                                        registers[4]++;
                                        cx--;
                                        break;
                                    }
                                    case '@': {
                                        // Writes the decimal digits of |registers[32]|, wrapping
                                        // to the next row at column 11. The final cx-- offsets the
                                        // loop's own cx++.
                                        String targetStr = Integer.toString(Math.abs(registers[32]));
                                        for (int i = 0; i < targetStr.length(); i++) {
                                            if (cx >= 11) {
                                                cy++;
                                                cx = 0;
                                            }
                                            glyphGrid[cy][cx] = targetStr.charAt(i);
                                            cx++;
                                        }
                                        cx--;
                                        break;
                                    }
                                    case '\\': {
                                        // A backslash places the next script char literally, so
                                        // command characters can be shown as text.
                                        glyphGrid[cy][cx] = charBuffer[registers[3]
                                                + registers[4]];
                                        registers[4]++;
                                        break;
                                    }
                                    case '\u25ce': {
                                        // Starts copying defaultName into the following cells, one
                                        // char per cell. It is checked before any further script
                                        // is read.
                                        cx--;
                                        dirty = true;
                                        cursor2 = 0;
                                        break;
                                    }
                                    default: {
                                        glyphGrid[cy][cx] = cmd;
                                        break;
                                    }
                                }
                            }
                            // Stops the page when the read position reaches registers[5], even
                            // mid-row.
                            if (registers[4] >= registers[5]) {
                                cx = 12;
                                cy = 3;
                            }
                        }
                    }
                    loaded = false;
                } else if (frameTimer < 200) {
                    frameTimer++;
                }

                // When currentLevel is -7, -5 or 53 and cursorDepth has passed 6, this tick is
                // treated as a -5 press.
                if ((currentLevel == -7 || currentLevel == -5 || currentLevel == 53)
                        && cursorDepth > 6) {
                    bestLevel = -5;
                }

                switch (bestLevel) {
                    case (-7):
                    case (-5):
                    case 53: {
                        // While musicPlaying is false, a confirm only jumps frameTimer to 200.
                        // musicPlaying is cleared at every page layout.
                        if (!musicPlaying) {
                            frameTimer = 200;
                            break;
                        }
                        // At the end of the script the dialog closes and clears registers[6] and
                        // registers[7]. Otherwise loaded is set so the next tick lays out the next
                        // page.
                        if (registers[4] >= registers[5] - 1) {
                            registers[7] = -1;
                            registers[6] = -1;
                            popState();
                            bestLevel = 0;
                            break;
                        }
                        loaded = true;
                        break;
                    }
                    case (-6): {
                        pushState(4);
                        break;
                    }
                    default:
                        break;
                }
                updateAnimations();
                break;
            case 10:
                paused = true;
                if (gameOver == false) {
                    // On the first tick the dialog reads its arguments from the stack: the
                    // charBuffer offset, then lines per entry, then the timer index. Callers must
                    // therefore push them in reverse. charBuffer[offset] holds the entry count,
                    // followed by one text id per entry.
                    char newToken = (char) pop();
                    registers[10] = (short) charBuffer[newToken];
                    for (int i = 0; i < registers[10]; i++) {
                        loadText(charBuffer[newToken + 1 + i], i);
                    }
                    registers[11] = pop();
                    registers[13] = pop();
                    // Index 3 of progressSteps means no time limit. It is still read here, but the
                    // counter is never decremented for it.
                    counter = progressSteps[registers[13]];
                    for (int i = 0; i < registers[10]; i++) {
                        moveQueue[i] = 0;
                    }
                    gameOver = true;
                }
                // The timer runs during the opening wipe too. At zero it returns the current
                // cursor exactly as a confirm would.
                if (registers[13] != 3 && --counter == 0) {
                    push(cursor);
                    popState();
                }
                // Keys are discarded until the wipe finishes. bestLevel is cleared here because
                // the early return skips the clear at the end.
                if (offsetY < 10) {
                    offsetY++;
                    bestLevel = 0;
                    return;
                }
                switch (bestLevel) {
                    case (-6):
                    case (-5):
                    case 53: {
                        push(cursor);
                        popState();
                        moveQueue[cursor] = 0;
                        break;
                    }
                    case (-4):
                    case 54: {
                        // Only advance to a page that still has characters. This keeps the
                        // drawChars length in drawPlayfield non-negative.
                        if (deltas[cursor] > (moveQueue[cursor] + 1) * 9 * registers[11]) {
                            moveQueue[cursor]++;
                        }
                        break;
                    }
                    case (-3):
                    case 52: {
                        if (moveQueue[cursor] > 0) {
                            moveQueue[cursor]--;
                        }
                        break;
                    }
                    case (-2):
                    case 56: {
                        // Moving to another entry resets the page of the one being left.
                        moveQueue[cursor] = 0;
                        if (++cursor >= registers[10]) {
                            cursor = 0;
                        }
                        break;
                    }
                    case (-1):
                    case 50: {
                        moveQueue[cursor] = 0;
                        if (--cursor < 0) {
                            cursor = registers[10] - 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 11:
                paused = true;
                updateAnimations();
                elapsed += 1L;
                if (elapsed < 0L) {
                    return;
                }
                if (selectedIndex < 3) {
                    selectedIndex++;
                }
                // Energy drains by 5 every scoreTable[registers[18]] ticks, and only while
                // strictly between 0 and 100. Entries of scoreTable must be non-zero.
                if ((elapsed % scoreTable[registers[18]] == 0L) && (energy > 0) && (energy < 100)) {
                    energy -= 5;
                    if (energy <= 0) {
                        elapsed = 0L;
                        setObjectType(0, 7, 10);
                    }
                }
                // The prompt digits shift along (bonusB -> bonusA -> bonusC) when time runs out,
                // the same as on a correct press. The % 9 keeps the new digit in 0..8 only for a
                // non-negative nextRandomByte, and digitKeys is indexed with it.
                if (++dialogIndex > scoreTable[registers[18]]) {
                    bonusC = bonusA;
                    bonusA = bonusB;
                    bonusB = nextRandomByte() % 9;
                    dialogIndex = 0;
                    selectedIndex = 0;
                }
                switch (bestLevel) {
                    case (-6): {
                        pushState(4);
                        break;
                    }
                    default:
                        break;
                }
                // number keys must match the prompted digit
                if ((bestLevel >= 49) && (bestLevel <= 57) && (energy > 0) && (energy < 100)) {
                    if (bestLevel == digitKeys[bonusA]) {
                        energy += 5;
                        if (energy >= 100) {
                            // Resetting elapsed when energy hits a limit delays the result by 20
                            // ticks. Energy no longer changes after that, because both updates
                            // require 0 < energy < 100.
                            elapsed = 0L;
                        }
                        bonusC = bonusA;
                        bonusA = bonusB;
                        bonusB = nextRandomByte() % 9;
                        dialogIndex = 0;
                        selectedIndex = 0;
                    } else {
                        energy -= 5;
                        if (energy <= 0) {
                            elapsed = 0L;
                            setObjectType(0, 7, 10);
                        }
                    }
                }
                if ((energy >= 100) && (elapsed > 20L)) {
                    // The result pushed for the caller is 0 when energy reached 100 and 1 when it
                    // ran out.
                    push(0);
                    setObjectType(0, 0, 10);
                    popState();
                    break;
                }
                if ((energy <= 0) && (elapsed > 20L)) {
                    push(1);
                    setObjectType(0, 0, 10);
                    popState();
                }
                break;
            case 12:
                paused = true;
                if (gameOver == false) {
                    char newToken = (char) pop();
                    // This dialog pops the charBuffer offset first and the initial pick second.
                    // The % 13 keeps the pick within the 14-slot grid for a non-negative value.
                    registers[28] = pop() % 13;
                    registers[10] = (short) charBuffer[newToken];
                    for (int i = 0; i < registers[10]; i++) {
                        loadText(charBuffer[newToken + 1 + i], i);
                    }
                    gameOver = true;
                    cursor = registers[28];
                }
                switch (bestLevel) {
                    case (-6):
                    case (-5):
                    case 53: {
                        push(cursor);
                        popState();
                        break;
                    }
                    case (-4):
                    case 54: {
                        // Left and right move by one entry and up and down by two, matching the
                        // two-column layout drawn by drawPlayfield. All moves clamp rather than
                        // wrap.
                        if (++cursor >= registers[10]) {
                            cursor = registers[10] - 1;
                        }
                        break;
                    }
                    case (-3):
                    case 52: {
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                        break;
                    }
                    case (-2):
                    case 56: {
                        cursor += 2;
                        if (cursor >= registers[10]) {
                            cursor = registers[10] - 1;
                        }
                        break;
                    }
                    case (-1):
                    case 50: {
                        cursor -= 2;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 13:
                switch (bestLevel) {
                    case (-7): {
                        // Returns to slot 2 of state 2, which opened this screen.
                        popState();
                        cursor = 2;
                        break;
                    }
                    case (-6):
                    case (-5): {
                        nameField.setString(defaultName);
                        Display.getDisplay(CMidlet.instance)
                                .setCurrent(nameForm);
                        break;
                    }
                    case (-2):
                    case (-1): {
                        cursor = cursor == 0 ? 1 : 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 14:
                switch (bestLevel) {
                    case (-7): {
                        popState();
                        // Returns to slot 1 of state 4, which opened this screen.
                        cursor = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 15:
                // The first tick only builds the report. Keys are handled from the next tick on.
                if (hasSave == false) {
                    hasSave = true;
                    buildIngredientReport();
                    break;
                }
                switch (currentLevel) {
                    case (-2):
                    case 56: {
                        if (gameStatus < itemCount - level) {
                            gameStatus++;
                        }
                        break;
                    }
                    case (-1):
                    case 50: {
                        if (gameStatus > 0) {
                            gameStatus--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                switch (bestLevel) {
                    case (-6):
                    case (-5):
                    case 53: {
                        // finished is set by the 53 key in state 18 before name entry. In that
                        // case confirm starts play instead of returning to state 13.
                        if (finished) {
                            resetCounters();
                            state = 3;
                            coinCount = 0;
                            finished = false;
                            break;
                        }
                        state = 13;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 17:
                // Scrolls up one pixel per tick until the itemCount rows of 14 pixels have passed
                // above the bottom of the 208-pixel screen.
                if (--menuY < 208 - itemCount * 14) {
                    initMenu();
                }
                break;
            case 18:
                switch (bestLevel) {
                    case (-6): {
                        resetCounters();
                        state = 3;
                        coinCount = 0;
                        break;
                    }
                    case 53: {
                        finished = true;
                        nameField.setString(defaultName);
                        Display.getDisplay(CMidlet.instance).setCurrent(nameForm);
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        bestLevel = 0;
    }

}
