import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Main Canvas component of the game
 * Manages the rendering, the update loop and the loading of resources
 */
public final class AnimationCanvas extends FullCanvas implements Runnable, CommandListener {
    
    // Core game data arrays
    private byte[] byteData;
    private char[] charData;
    private int[] workTable = new int[128];
    private int[] auxTable = new int[80];
    private int mode;
    private int subMode;
    private int step;
    private int counter;
    private int timer;
    private int state = 0;
    private int[] mainRegisters = new int[68];
    private int subState = 0;
    private int anchorX;
    private int anchorY;
    /**
     * Monospace, plain, small system font.
     */
    private final Font font = Font.getFont(32, 0, 8);
    private TextField nameField;
    /**
     * Command type 8 is Command.ITEM.
     */
    private Command confirmCommand = new Command("确定", 8, 1);
    private final int[] frameWidths = {7, 12};
    private final int[] barHeights = {9, 18};
    public String title;
    public String subtitle;
    public String[] messages;
    public int itemCount;
    public int level;
    public int gameStatus;
    private final String[] labels;
    private final int[] arrowOffsets;
    private Random random;
    private boolean running;
    public long startTime;
    private boolean paused;
    private int cursor;
    private byte[][] frameData;
    private int coinCount;
    private int status;
    private boolean toggled;
    public int selectedIndex;
    public int selectedValue;
    public int selectedCount;

    // Graphics resources
    private Image[] uiImages;    
    private Image[] spriteImages;
    private Image[] backgroundImages;
    
    public char[][] glyphGrid;

    
    // Graphics context
    private Graphics graphics;
    private DirectGraphics directGraphics;
    
    // Color palette reference
    private static int[] palette;
    
    private Date startDate;   
    private Calendar calendar;  
    
    // Graphics configuration
    private final int[] cellSizes = {4, 4, 4, 4};
    private final int[] edgeInsets;
    private final int[] offsetsB;
    private final String[] dialogs;

    private String defaultName = "雪鲤鱼";

    {
        // Accepts at most 5 characters with no input constraint.
        nameField = new TextField("名字", defaultName, 5, 0);
    }

    // DirectGraphics manipulation values used when drawing images and pixels
    public static final int[] colorTable;
    
    /**
     * Reads the current hour and minute into the clock fields
     */
    private void updateClock() {
        startDate.setTime(System.currentTimeMillis());
        calendar.setTime(startDate);

        // Hour 0..23 and minute 0..59; register 9 keeps a copy of the hour.
        anchorX = calendar.get(Calendar.HOUR_OF_DAY);
        anchorY = calendar.get(Calendar.MINUTE);
        mainRegisters[9] = anchorX;
    }

    /**
     * Main paint method - renders the game to screen
     */
    public final void paint(Graphics g) {
        graphics = g;
        // The DirectGraphics wrapper is fetched for each paint's Graphics. The graphics fields are
        // meant for use inside paint only.
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(font);
        paintScreen();
    }

    /**
     * Draws transition effects between screens
     */
    private void drawTransition(int stage, int index) {
        switch (index) {
            case 0: {
                // Pixelated transition
                graphics.setClip(0, 25, 176, 127);
                // d reduces to 2 * stage: 0..8 pixels for stages 0..4 with cell size 4. y centres
                // each square in its 8-pixel cell, so stage 2 gives d = 4, y = 2.
                int d = (2 * cellSizes[index] * stage) / cellSizes[index];
                int y = (2 * cellSizes[index] - d) >> 1;
                
                for (int j = 0; j < 208; j += 2 * cellSizes[index]) {
                    for (int i = 0; i < 176; i += 2 * cellSizes[index]) {
                        graphics.setColor(0x000000);
                        graphics.fillRect(i + y, j + y, d, d);
                    }
                }
                break;
            }

            case 1: {
                // Slide down transition
                int x = (127 * stage) / cellSizes[index] + 1;
                graphics.setColor(0xcccccc);
                graphics.fillRect(0, 25, 176, x);
                int y = 25 + x;
                for (int i = 0; i < 176; i++) {
                    graphics.drawLine(i, y, i, y + (nextRandomByte() >> 4));
                }
                break;
            }

            case 2: {
                // Horizontal wipe
                graphics.setClip(0, 0, 176, 208);
                int d = 2 * cellSizes[index] * stage / cellSizes[index];
                int x = (2 * cellSizes[index] - d) >> 1;
                
                for (int i = 0; i < 176; i += 2 * cellSizes[index]) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(i + x, 0, d, 208);
                }
                break;
            }

            case 3: {
                // Vertical wipe
                graphics.setClip(0, 0, 176, 208);
                int d = 2 * cellSizes[index] * stage / cellSizes[index];
                int y = (2 * cellSizes[index] - d) >> 1;
                
                for (int i = 0; i < 208; i += 2 * cellSizes[index]) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, i + y, 176, d);
                }
                break;
            }
        }
        // Every effect leaves the clip at full screen; later drawing assumes the full 176x208
        // clip.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws a number string at specified position using the digit strip
     */
    private void drawNumber(int number, int x, int y) {
        String digits = Integer.toString(number);
        for (int i = 0; i < digits.length(); i++) {
            // Converts the character to a digit 0..9. The strip holds 11-pixel cells, so the image
            // shifts left by j cells inside a one-cell clip. Digit 7 at i = 0 draws the strip at x
            // - 77. number must be non-negative.
            int j = digits.charAt(i) - 48;
            graphics.setClip(x + i * 11, y, 11, 16);
            graphics.drawImage(uiImages[1], x + (i - j) * 11, y, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws a number, right-aligned at x when xr is set
     */
    private void drawNumberAligned(int x, int i, int j, boolean xr) {
        String digits = Integer.toString(x);
        if (xr) {
            // Moves the start left by 11 pixels per digit so the number ends at the given x. 123
            // at 34 starts at 1.
            i -= 11 * digits.length();
        }
        drawNumber(x, i, j);
    }

    /**
     * Draws a frame from a sprite sheet 
     */
    private void drawFrameSprite(int x, int j, int i, int y) {
        graphics.setClip(i, y, frameWidths[x], barHeights[x]);
        graphics.drawImage(spriteImages[4 + x], i - j * frameWidths[x], y, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws text with alignment
     */
    private void drawAlignedText(String str, int m, int y, int pos) {
        // Assumes 12 pixels per character whatever the glyph. pos 0 leaves m as the left edge.
        int len = 6 * str.length() * 2;
        switch (pos) {
            case 1: m -= len >> 1; break;    // Center
            case 2: m -= len; break;         // Right
        }

        graphics.drawString(str, m, y, 0);
    }

    /**
     * Draws the main HUD (frame, energy bar, clock and current name)
     */
    private void drawHud(boolean flag) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[0], 0, 0, 0);
        // Maps register 17 from 0..20 onto a 26-pixel bar: 20 gives 26 and 10 gives 13.
        int energy = 26 * mainRegisters[17] / 20;
        graphics.setColor(9276014);
        graphics.fillRect(138, 8, energy, 8);
        graphics.setColor(16380875);
        // While register 31 is set, the bar turns red on two of every four frames.
        if (mainRegisters[31] == 1 && (startTime & 3L) < 2L) {
            graphics.setColor(0xff0000);
        }
        graphics.fillRect(138, 9, energy, 6);
        graphics.setColor(10723984);
        graphics.fillRect(0, 208 - uiImages[5].getHeight(), 176, uiImages[5].getHeight());
        graphics.setClip(0, 208 - uiImages[5].getHeight(), edgeInsets[5], uiImages[5].getHeight());
        graphics.drawImage(uiImages[5], 0, 208 - uiImages[5].getHeight(), 0);
        graphics.setClip(176 - uiImages[5].getWidth() + edgeInsets[5], 208 - uiImages[5].getHeight(), uiImages[5].getWidth() - edgeInsets[5],
                uiImages[5].getHeight());
        graphics.drawImage(uiImages[5], 176 - uiImages[5].getWidth(), 208 - uiImages[5].getHeight(), 0);
        graphics.setClip(edgeInsets[5], 208 - uiImages[5].getHeight(), uiImages[6].getWidth(), edgeInsets[6]);
        graphics.drawImage(uiImages[6], edgeInsets[5], 208 - uiImages[5].getHeight(), 0);
        graphics.setClip(edgeInsets[5], 208 - uiImages[6].getHeight() + edgeInsets[6], uiImages[6].getWidth(), uiImages[6].getHeight() - edgeInsets[6]);
        graphics.drawImage(uiImages[6], edgeInsets[5], 208 - uiImages[6].getHeight(), 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[7], 0, 208 - uiImages[5].getHeight() - uiImages[7].getHeight(), 0);
        if (!flag) {
        
            drawNumberAligned(anchorX, 34, 4, true);
            // Minutes below 10 get a leading zero: 5 draws "0" at 42 and "5" at 53.
            if (anchorY < 10) {
                drawNumber(0, 42, 4);
                drawNumber(anchorY, 53, 4);
            } else {
                drawNumber(anchorY, 42, 4);
            }
            // Blinking clock separator
            if ((startTime & 7L) <= 3L) {
                graphics.setClip(35, 7, 6, 10);
                graphics.drawImage(uiImages[1], -75, 7, 0);
                graphics.setClip(0, 0, 176, 208);
            }
            graphics.setColor(5526603);
            // Draws a shadow one pixel right and down, then the text on top. mainRegisters[27]
            // must be a valid index into dialogs.
            drawAlignedText(dialogs[mainRegisters[27]], 96, 7, 1);
            graphics.setColor(16447992);
            drawAlignedText(dialogs[mainRegisters[27]], 95, 6, 1);
        }
    }

    /**
     * Draws colored background based on game state
     */
    private void drawStatusBackground() {
        // Drawn only while status is 0. Register 12 values 0 and 1 both fill black; any other
        // value fills red.
        if (status != 0) {
            return;
        } else if (mainRegisters[12] == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 25, 176, 127);
            return;
        } else if (mainRegisters[12] == 1) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0xff0000);
        }
        graphics.fillRect(0, 25, 176, 127);
    }

    /**
     * Draws the menu rows with the animated selection markers
     */
    private void drawSlotRows() {
        for (int i = 0; i <= 5; i++) {
            graphics.setClip(54, 100 + i * 16, 67, 13);
            // Row i shows the i-th 13-pixel slice of the strip. The image is shifted up by 13 * i
            // while the clip moves down by 16 * i.
            graphics.drawImage(backgroundImages[0], 54, 100 + i * 16 - i * 13, 0);
        }

        // Animated cursor bars
        graphics.setClip(50 - backgroundImages[1].getWidth() + 34, 100 + cursor * 16, 17, 13);
        graphics
                .drawImage(backgroundImages[1], 50 - backgroundImages[1].getWidth() + 34, 100 + cursor * 16, 0);
        int b;
        // Phase comes from the frame counter mod 4. b is reused for the mirrored right marker
        // below.
        if ((b = offsetsB[(int) startTime & 3]) > 0) {
            graphics.drawImage(backgroundImages[1], 50 - backgroundImages[1].getWidth() + (2 - b) * 17, 100 + cursor * 16, 0);
        }

        graphics.setClip(125, 100 + cursor * 16, 17, 13);
        drawTransformedImage(backgroundImages[1], 91, 100 + cursor * 16, 1);
        if (b > 0) {
            drawTransformedImage(backgroundImages[1], 125 - 17 * (2 - b), 100 + cursor * 16, 1);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws decorative background frame
     */
    private void drawBackdrop() {
        graphics.setColor(10723984);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setClip(0, 0, edgeInsets[3], 30);
        graphics.drawImage(uiImages[3], 0, 0, 0);
        for (int y = 30; y < 96; y += 20) {
            graphics.setClip(0, y, 4, 20);
            graphics.drawImage(uiImages[3], 0, y - 10, 0);
        }
        graphics.setClip(0, 96, edgeInsets[3], 98);
        graphics.drawImage(uiImages[3], 0, 208 - uiImages[3].getHeight() - 14, 0);
        graphics.setClip(176 - uiImages[3].getWidth() + edgeInsets[3], 0, uiImages[3].getWidth() - edgeInsets[3], 100);
        graphics.drawImage(uiImages[3], 176 - uiImages[3].getWidth(), 0, 0);
        for (int x = 100; x < 154; x += 40) {
            graphics.setClip(172, x, 4, 40);
            graphics.drawImage(uiImages[3], 176 - uiImages[3].getWidth(), x - 60, 0);
        }
        graphics.setClip(176 - uiImages[3].getWidth() + edgeInsets[3], 154, uiImages[3].getWidth() - edgeInsets[3], 40);
        graphics.drawImage(uiImages[3], 176 - uiImages[3].getWidth(), 208 - uiImages[3].getHeight() - 14, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[4], edgeInsets[3], 0, 0);
        graphics.drawImage(uiImages[4], 176 - uiImages[3].getWidth() + edgeInsets[3] - uiImages[4].getWidth(), 0, 0);
        // Subtraction binds tighter than >>, so this is (176 - width) / 2, which centres the
        // image.
        graphics.drawImage(uiImages[4], 176 - uiImages[4].getWidth() >> 1, 0, 0);
        graphics.drawImage(uiImages[4], edgeInsets[3], 208 - uiImages[4].getHeight() - 14, 0);
        graphics.drawImage(uiImages[4], 176 - uiImages[3].getWidth() + edgeInsets[3] - uiImages[4].getWidth(), 208 - uiImages[4].getHeight()
                - 14, 0);
        graphics.drawImage(uiImages[4], 176 - uiImages[4].getWidth() >> 1, 208 - uiImages[4].getHeight() - 14, 0);
        graphics.setClip(0, 194, 176, 14);
        graphics.drawImage(uiImages[5], 0, 208 - uiImages[5].getHeight(), 0);
        graphics.drawImage(uiImages[5], 176 - uiImages[5].getWidth(), 208 - uiImages[5].getHeight(), 0);
        graphics.drawImage(uiImages[6], edgeInsets[5], 208 - uiImages[6].getHeight(), 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Displays help screen with scrollable text
     */
    private void showHelp() {
        drawBackdrop( );
        graphics.setColor(5526603);
        drawAlignedText("帮助", 89, 9, 1);
        graphics.setColor(16447992);
        drawAlignedText("帮助", 88, 8, 1);
        itemCount = drawWrappedText(title, gameStatus, 13, 30, 150, 155, true);
        drawScrollBar();
    }

    /**
     * Displays about screen with scrollable text
     */
    private void showAbout() {

        drawBackdrop( );
        graphics.setColor(5526603);
        drawAlignedText("关于", 89, 9, 1);
        graphics.setColor(16447992);
        drawAlignedText("关于", 88, 8, 1);
        itemCount = drawWrappedText(subtitle, gameStatus, 13, 30, 150, 155, true);
        drawScrollBar();
    }

    /**
     * Draws scroll bar for text content
     */
    private void drawScrollBar() {
   
        graphics.setColor(0);
        graphics.drawLine(169, 57, 169, 190);
        graphics.setColor(10250529);
        graphics.fillRect(170, 57, 3, 134);
        if (itemCount > level) {
            graphics.setColor(13024883);
            // Thumb size per line in 8.8 fixed point (134 pixels of track)
            int i = 34304 / itemCount;
            // At the last page the thumb is pinned to the track bottom (191), so rounding leaves
            // no gap.
            if (gameStatus + level == itemCount) {
                graphics.fillRect(170, 191 - (i * level >> 8), 3, i * level >> 8);
                return;
            }
            
                graphics.fillRect(170, 57 + (i * gameStatus >> 8), 3, i * level >> 8);
            
        }
    }

    /**
     * Draws the left and right soft key icons
     */
    private void drawSelectionArrows(int left, int right) {
        graphics.setColor(0xffffff);
        if (left != -1) {
            graphics.setClip(8, 196, 24, 12);
            graphics.drawImage(uiImages[8], 8 - left * 24, 196, 0);
        }
        if (right != -1) {
            graphics.setClip(144, 196, 24, 12);
            graphics.drawImage(uiImages[8], 168 - (right + 1) * 24, 196, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws hero name input screen
     */
    private void drawHeroName(boolean right) {
        drawBackdrop( );
        if (!right) {
            graphics.setColor(0xcccccc);
        } else {
            graphics.setColor(0xffffff);
        }
        drawAlignedText("主角名：" + defaultName, 88, 99, 1);
    }

    /**
     * Draws the main menu
     */
    private void drawMenu() {
        drawBackdrop( );
        graphics.setColor(9798482);
        graphics.fillRect(20, 30 + 30 * cursor - 2, 136, 16);
        for (int i = 0; i < 5; i++) {
            graphics.setColor(5526603);
            drawAlignedText(labels[i], 89, 30 + 30 * i + 1, 1);
            graphics.setColor(16447992);
            drawAlignedText(labels[i], 88, 30 + 30 * i, 1);
        }
     
    }

    /**
     * Core text wrapping and drawing method
     */
    private final int drawWrappedChars(char[] c, int start, int end, int offset, 
            int x, int y, int maxWidth, int maxHeight, boolean draw) {
        int charIndex = start;
        int lineStart = start;
        int lineWidth = 0;
        int line = 0;
        // Sets the shared field level to the visible line count, for example 155 / 14 = 11.
        // drawScrollBar reads it, so text must be drawn before the scroll bar.
        level = maxHeight / 14;
        
        while (charIndex < end) {
            int lineY = y + 14 * (line - offset);
            char ch = c[charIndex];
            
            // Handle line break
            if (ch == '\n') {
                // Empty lines draw nothing but still count as lines.
                if (draw && line >= offset && line < offset + level && charIndex > lineStart) {
                    graphics.drawChars(c, lineStart, charIndex - lineStart, x, lineY, 0);
                }
                line++;
                charIndex++;
                lineWidth = 0;
                lineStart = charIndex;
                continue;
            }
            
            // Handle word wrapping
            lineWidth += font.charWidth(ch);
            // Breaks before the current character without advancing, so that character starts the
            // next line. maxWidth must exceed the widest glyph, or this branch repeats on the same
            // character.
            if (lineWidth > maxWidth) {
                if (draw && line >= offset && line < offset + level) {
                    graphics.drawChars(c, lineStart, charIndex - lineStart, x, lineY, 0);
                }
                line++;
                lineWidth = 0;
                lineStart = charIndex;
                continue;
            }
            
            charIndex++;
        }
        
        // Draw remaining text
        if (draw && charIndex > lineStart) {
            if (line >= offset && line < offset + level) {
                graphics.drawChars(c, lineStart, charIndex - lineStart, x, 
                        y + 14 * (line - offset), 0);
            }
            line++;
        }
        // Returns the total line count; the help and about screens store it as itemCount for
        // scrolling.
        return line;
    }

    /**
     * Draws wrapped text from string
     */
    private final int drawWrappedText(String content, int offset, int x, int y, int width, int height, boolean draw) {
        char[] charArray = content.toCharArray();
        return drawWrappedChars(charArray, 0, charArray.length, offset, x, y, width, height, draw);
    }

    /**
     * Draws an image with a DirectGraphics manipulation
     */
    private void drawTransformedImage(Image image, int x, int y, int state) {
        directGraphics.drawImage(image, x, y, 0, colorTable[state]);
    }

    /**
     * Draws an ARGB pixel block using direct graphics
     */
    private void drawPixelRow(int[] pixels, int x, int y, int width, int height) {
        directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, colorTable[0], 0x22b8);
    }

    /**
     * Draws animated selection cursor
     */
    private void drawCursor(int x, int y) {
        graphics.setClip(x, y, 6, 13);
        graphics.drawImage(uiImages[2], x - 6 * arrowOffsets[(int) startTime & 3], y, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    // Utility methods
    private final int nextRandomByte() {
        // Low 8 bits only, 0..255.
        return random.nextInt() & 0xff;
    }

    /**
     * Main game loop
     */
    public final void run() {
        while (running) {
            try {
                long start = System.currentTimeMillis();

                // Update game state
                updateState();
                repaint();
                serviceRepaints();
                Thread.sleep(10L);
                Thread.yield();

                // Frame rate control (~10 FPS)
                while (System.currentTimeMillis() - start < 100L) {
                    Thread.yield();
                }
                
                // Accumulate elapsed time; flag register 31 after five minutes
                if (paused) {
                    coinCount = (int) (coinCount + (System.currentTimeMillis() - start));
                    if ((startTime & 15L) == 0L && coinCount >= 300000) {
                        mainRegisters[31] = 1;
                    }
                }
                // startTime counts frames, not milliseconds; blink phases are taken from its low
                // bits.
                startTime += 1L;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CMidlet.quit();
    }

    /**
     * Initialize game resources and state
     */
    private void initGame() {
        waitProgress(0);  
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        running = true;
        waitProgress(5);  
        loadResources();
        waitProgress(15);  
        
        coinCount = 0;
        paused = false;
        loadPalette();
        waitProgress(25);  
        loadTileBlocks();
        waitProgress(45);  
        loadStage2Blocks();
        waitProgress(65);  
        loadTileImages();
        waitProgress(75);  
        loadSpriteImages();
        waitProgress(85);  
        loadMenuImages();
        waitProgress(90);  
        updateClock();
        waitProgress(92);  
        loadPlayerName();
        waitProgress(93);  
        finishLoading();
        waitProgress(100);  // Loading complete
        // The state moves to 1 only after every load step has returned.
        state = 1;
        mainRegisters[35] = 1;
    }

    /**
     * Read 32-bit little-endian integer from input stream
     */
    private static int readLittleEndianInt(InputStream in) throws IOException {
        // Assembles four bytes low byte first, masking each into its own byte lane. Bytes 78 56 34
        // 12 (hex) give 0x12345678. At end of stream read() returns -1, so each lane becomes 0xff
        // and the value is 0xffffffff.
        return ((in.read() & 0xff) | ((in.read() << 8) & 0xff00) | ((in.read() << 16) & 0xff0000) | ((in.read() << 24) & 0xff000000));
    }

    /**
     * Load color palette from resources
     */
    private void loadPalette() {
        try {
            InputStream in = getClass().getResourceAsStream("/pal");
            palette = new int[0x700];
            for (int i = 0; i < 0x700; i++) {
                // Forces the alpha byte to 0xff so every entry is opaque. This reads 0x700 entries
                // of four bytes each, 7168 bytes in all. Any exception ends the load silently and
                // leaves later entries at zero.
                palette[i] = (readLittleEndianInt(in) | 0xff000000);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Load tile blocks from resources
     */
    private void loadTileBlocks() {
        try {
            InputStream in = getClass().getResourceAsStream("/g");
            for (int i = 0; i < 76; i++) {
                int cols = 255 & in.read();
                int rows = 255 & in.read();
                // Each block is a cols byte, a rows byte, then cols*rows data bytes. The two sizes
                // are appended after the data so each array carries its own dimensions. For cols 3
                // and rows 2 the array is 8 bytes, ending in 3, 2. Read them back with & 0xff,
                // because byte is signed.
                frameData[i] = new byte[cols * rows + 2];
                in.read(frameData[i], 0, frameData[i].length - 2);
                frameData[i][frameData[i].length - 2] = (byte) (0xff & cols);
                frameData[i][frameData[i].length - 1] = (byte) (0xff & rows);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Load background blocks from resources
     */
    private void loadStage2Blocks() {
        try {
            InputStream in = getClass().getResourceAsStream("/bg");
            // Continues the same table after /g: entries 0..75 come from /g and 76..106 from /bg,
            // so frameData needs at least 107 rows allocated first.
            for (int i = 76; i < 76 + 31; i++) {
                int cols = 255 & in.read();
                int rows = 255 & in.read();
           
                frameData[i] = new byte[cols * rows + 2];
                in.read(frameData[i], 0, frameData[i].length - 2);
                frameData[i][frameData[i].length - 2] = (byte) (0xff & cols);
                frameData[i][frameData[i].length - 1] = (byte) (0xff & rows);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Load UI images from resources
     */
    private void loadTileImages() {
        try {
            InputStream in = getClass().getResourceAsStream("/ui");
            byte[] b = (byte[]) null;
            for (int i = 0; i < 11; i++) {
                short hiWord = readShort(in);
                // Each image has a size prefix followed by its encoded bytes. The buffer is reused
                // and only grows. createImage reads just the first hiWord bytes, so leftovers from
                // a larger earlier image are ignored.
                if (b == null || b.length < hiWord) {
                    b = new byte[hiWord];
                }
                in.read(b, 0, hiWord);
                uiImages[i] = Image.createImage(b, 0, hiWord);
            }
            in.close();
        } catch (Exception e) {
            // Image loading failed
        }
    }

    /**
     * Load sprite images from resources
     */
    private void loadSpriteImages() {
        try {
            InputStream in = getClass().getResourceAsStream("/sg");
            byte[] b = (byte[]) null;
            for (int i = 0; i < 12; i++) {
                short hiWord = readShort(in);
                if (b == null || b.length < hiWord) {
                    b = new byte[hiWord];
                }
                in.read(b, 0, hiWord);
                spriteImages[i] = Image.createImage(b, 0, hiWord);
            }
            in.close();
        } catch (Exception e) {
            // Image loading failed
        }
    }

    /**
     * Load menu images from resources
     */
    private void loadMenuImages() {
        try {
            InputStream in = getClass().getResourceAsStream("/mu");
            byte[] b = (byte[]) null;
            for (int i = 0; i < 2; i++) {
                short hiWord = readShort(in);
                if (b == null || b.length < hiWord) {
                    b = new byte[hiWord];
                }
                in.read(b, 0, hiWord);
                backgroundImages[i] = Image.createImage(b, 0, hiWord);
            }
            in.close();
        } catch (Exception e) {
            // Image loading failed
        }
    }
}
