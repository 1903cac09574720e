import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AnimationCanvas extends FullCanvas implements Runnable, CommandListener {
    private byte[] byteBuffer;
    private char[] charBuffer;
    private int[] gradientTable = new int[128];
    private int[] frames = new int[80];
    private int pc;
    private int fishCount;
    private int returnValue;
    private int frameBase;
    private int bonusCount;
    private int state = 0;
    private int[] registers = new int[68];
    public static final int[] colorTable;
    private Calendar calendar;
    private int anchorX;
    private int anchorY;
    private final Font font = Font.getFont(32, 0, 8);
    private final Form form = new Form("输入玩家名");
    private String defaultName = "雪鲤鱼";
    private TextField nameField = new TextField("名字", defaultName, 5, 0);
    private Command okCommand = new Command("确定", 8, 1);
    private Graphics graphics;
    private Graphics bufferGraphics;
    private final int[] barWidths = {7, 12};
    private final int[] barHeights = {9, 18};
    public String title;
    public String subtitle;
    public String[] names;
    public int itemCount;
    public int level;
    public int gameStatus;
    public long startTime;
    private int cursor;
    private int coinCount;
    private Image[] uiImages;
    private Image[] spriteImages;
    private long elapsed;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int energy; // 0 - 100
    private boolean soundOn;
    private int[][] eventData;
    private int[][] eventSteps;
    public char[][] glyphGrid;
    private boolean blinkToggle;
    private final String[] hints;
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVX;
    private int[] particleVY;
    private int[] particleType;
    private int[] lineColors;
    private final int[] frameCounts;
    private final int[] frameSizes;
    private final int[] bonusPoints;
    private final int[] barColors;
    private final int[] mpTable;
    private int selectedIndex;
    private Image[] itemImages;
    public int currentLevel;
    public int bestLevel;
    public int cursorDepth;
    private final String[] endingNames;
    private int[] compositionData;
    private String playerName;
    private boolean hasSave;

    private void updateParticles() {
        // Going backwards lets a removed particle be replaced by the last one without skipping any
        // unvisited entry. The order of particles is not kept.
        for (int i = particleCount - 1; i >= 0; i--) {
            // fall & horizontal bound
            particleX[i] += particleVX[i];
            particleY[i] += particleVY[i];
            if (particleY[i] > 208 || particleX[i] < -10) { // off screen
                particleCount--;
                particleX[i] = particleX[particleCount];
                particleY[i] = particleY[particleCount];
                particleVX[i] = particleVX[particleCount];
                particleVY[i] = particleVY[particleCount];
                particleType[i] = particleType[particleCount];
            }
            else if (particleY[i] > 100 && particleVY[i] > 4) {
                // Below y 100, a particle falling faster than 4 slows by 1 per tick until it
                // reaches 4.
                particleVY[i]--;
            }
            // advance frame
            if (++lineColors[i] >= frameCounts[particleType[i]]) {
                lineColors[i] = 0;
            }
        }
    }

    private void drawParticles() {
        // each particle image is a horizontal strip of square frames
        for (int i = 0; i < particleCount; i++) {
            // Clipping to one square frame and shifting the strip left by frame times size shows
            // only that frame. With size 16, frame 2 draws the strip 32 pixels to the left.
            graphics.setClip(particleX[i], particleY[i], frameSizes[particleType[i]],
                    frameSizes[particleType[i]]);
            graphics.drawImage(itemImages[particleType[i]],
                    particleX[i] - lineColors[i] * frameSizes[particleType[i]], particleY[i],
                    Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full 176 x 208 screen clip for later drawing.
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawFooter() {
        if ((startTime & 1) == 0) {
            graphics.drawImage(uiImages[10], 155, 180, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiImages[9], 155, 180 - uiImages[9].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        else {
            // On odd ticks the lower image is trimmed one pixel inside each edge, and the upper
            // one is drawn two pixels higher, giving an alternating pose.
            graphics.setClip(156, 181, uiImages[10].getWidth() - 2, uiImages[10].getHeight() - 2);
            graphics.drawImage(uiImages[10], 155, 180, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(uiImages[9], 155, 180 - uiImages[9].getHeight() - 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawDot(int x, int y, int index) {
        // four entries per dot: radius and three colors
        int i = index << 2;
        graphics.setColor(bonusPoints[i + 1]);
        graphics.fillArc(x - bonusPoints[i], y - bonusPoints[i], bonusPoints[i] << 1,
                bonusPoints[i] << 1, 0, 360);
        graphics.setColor(bonusPoints[i + 2]);
        graphics.fillArc(x - bonusPoints[i] + 1, y - bonusPoints[i] + 1,
                (bonusPoints[i] << 1) - 2, (bonusPoints[i] << 1) - 2, 0, 360);
        graphics.setColor(bonusPoints[i + 3]);
        // The inner disc moves in and shrinks by 2 pixels for each step of index >> 1. Radius 10
        // at index 3 gives an inner disc 14 wide at offset 3.
        graphics.fillArc(x - bonusPoints[i] + 2 + (index >> 1), y - bonusPoints[i] + 2 + (index >> 1),
                (bonusPoints[i] << 1) - 4 - (index >> 1 << 1),
                (bonusPoints[i] << 1) - 4 - (index >> 1 << 1), 0, 360);
    }

    private void drawScene() {
        graphics.setClip(0, 25, 176, 127);
        if (energy >= 100) {
            graphics.setColor(mpTable[0]);
            graphics.fillRect(0, 25, 176, 127);
            for (int i = 0; i < 180; i += 5) {
                if (nextRandomByte() < 128) {
                    graphics.setColor(mpTable[1]);
                    // The 352-pixel circle is centred at (88, 152), the bottom edge of the scene
                    // clip. Each 6-degree slice, drawn every 5 degrees, shows as a ray across the
                    // upper half.
                    graphics.fillArc(-88, -24, 352, 352, i, 6);
                }
            }
            graphics.drawImage(spriteImages[0], 40, 38, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(spriteImages[2], 52, 69, Graphics.TOP | Graphics.LEFT);
        }
        else {
            paintSprites(1);
            if (energy <= 0) {
                graphics.drawImage(spriteImages[1], 40, 38, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteImages[3], 52, 69, Graphics.TOP | Graphics.LEFT);
            }
            else if (elapsed >= 0) {
                int x, y;
                // At energy 50 the sprites sit at their base x. They shift one pixel per energy
                // point from there, plus a small random shake.
                graphics.drawImage(spriteImages[0], 0 + (nextRandomByte() >> 5) + (energy - 50), 35,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteImages[1],
                        97 + (nextRandomByte() >> 5) + (energy - 50), 38, Graphics.TOP | Graphics.LEFT);
                // With selectedIndex 0 the three dots sit at x 112, 64 and 88. With selectedIndex
                // 3 they sit at 64, 88 and 112.
                x = selectedIndex == 3 ? 64 : selectedIndex == 0 ? 112 : 112 - (selectedIndex << 4);
                drawDot(x, 46, 0);
                drawFrameSprite(0, bonusB + 1, x - (barWidths[0] >> 1),
                        46 - (barHeights[0] >> 1));
                x = selectedIndex == 3 ? 88 : selectedIndex == 0 ? 64 : 64 + (selectedIndex << 3);
                drawDot(x, 46, selectedIndex);
                y = selectedIndex > 1 ? 1 : 0;
                drawFrameSprite(y, bonusA + 1, x - (barWidths[y] >> 1),
                        46 - (barHeights[y] >> 1));
                if (selectedIndex == 3) {
                    graphics.drawImage(spriteImages[7 + ((int) startTime & 0x1)],
                            x - bonusPoints[12] - 5, 46 - bonusPoints[12] - 6,
                            Graphics.TOP | Graphics.LEFT);
                }
                x = selectedIndex == 3 ? 112 : selectedIndex == 0 ? 88 : 88 + (selectedIndex << 3);
                drawDot(x, 46, 3 - selectedIndex);
                y = selectedIndex <= 1 ? 1 : 0;
                drawFrameSprite(y, bonusC + 1, x - (barWidths[y] >> 1),
                        46 - (barHeights[y] >> 1));
            }
            else {
                // A negative elapsed moves the two sprites apart by 20 pixels per step.
                graphics.drawImage(spriteImages[0], 0 + (energy - 50) + 20 * (int) elapsed, 35,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteImages[1], 97 + (energy - 50) - 20 * (int) elapsed, 38,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        drawHud(true);
        // blinking key prompt
        if (energy > 0 && energy < 100 && (startTime & 0x1) == 0) {
            graphics.setColor(0xff0000);
            drawAlignedText(new StringBuffer("按数字键").append(bonusA + 1).toString(), 88, 196,
                    Graphics.HCENTER);
        }
        // energy bar
        graphics.setColor(0x000000);
        graphics.drawRoundRect(8, 164, 159, 11, 12, 12);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(9, 165, 157, 9, 12, 12);
        graphics.setColor(0x000000);
        graphics.drawRoundRect(10, 166, 155, 7, 12, 12);
        for (int i = 0; i < 3; i++) {
            // The background layers use barColors[3..5] and the fill uses barColors[0..2]. Each
            // layer starts one pixel lower and is two pixels shorter.
            graphics.setColor(barColors[i + 3]);
            graphics.fillRoundRect(11, 167 + i, 154, 6 - (i << 1), 12, 12);
        }
        // This is 154 * energy / 100 in fixed point. Energy 50 gives 77 pixels, and energy 100
        // fills the whole 154-pixel bar.
        int fillWidth = (154 << 8) * energy / 100 >> 8;
        for (int i = 0; i < 3; i++) {
            graphics.setColor(barColors[i]);
            graphics.fillRoundRect(11, 167 + i, fillWidth, 6 - (i << 1), 12, 12);
        }
        // The marker image follows the right end of the fill, with a random jitter.
        graphics.drawImage(spriteImages[6], 11 + fillWidth - 23 + (nextRandomByte() >> 5),
                145 + (nextRandomByte() >> 5),
                Graphics.TOP | Graphics.LEFT);
    }

    // nearest-neighbour scaling; scalePercent is in 1/256 units
    private void scaleFrame(int index, int scalePercent, int srcWidth, int srcHeight) {
        int destWidth = srcWidth * scalePercent >> 8;
        int destHeight = srcHeight * scalePercent >> 8;
        int offset = 0;
        // The steps are 16.16 fixed point. Scaling a 40-pixel width by 128 gives 20 pixels and a
        // step of 2.0, so every second source column is sampled. Both destination sizes must be at
        // least 1, or the division throws ArithmeticException. dst must hold destWidth times
        // destHeight ints.
        int xStep = (srcWidth << 16) / destWidth;
        int yStep = (srcHeight << 16) / destHeight;
        int[] src = eventData[index];
        int[] dst = eventSteps[index];
        for (int y = 0; y < destHeight; y++) {
            for (int x = 0; x < destWidth; x++) {
                dst[offset++] = src[((y * yStep) >> 16) * srcWidth + ((x * xStep) >> 16)];
            }
        }
    }

    private void initMenu() {
        state = 2;
        cursor = 0;
        truncateArrays(0);
        addObject(0x68, 0x29, 0, 0, -25, 1);
        addObject(0x66, 0x29, 0, 0, 48, 1);
        addObject(0x4e, 0x23, 0, 0, 0x38, 1);
        addObject(0x69, 0x23, 0, 0x8a, 0x23, 1);
        addObject(0x6a, 0x54, 1, 0, -16, 3);
        resetCounters();
    }

    // little-endian 16-bit value
    private static short readShort(InputStream s) throws IOException {
        // Java evaluates operands left to right, so the first byte read is the low byte. The
        // result is signed, and callers mask it with 0xffff to get lengths up to 65535.
        return (short) ((s.read() & 0xff) | ((s.read() << 8) & 0xff00));
    }

    private void resetCounters() {
        pc = 0;
        fishCount = 0;
        returnValue = 0;
        frameBase = 0;
        bonusCount = 0;
        // bonusCount is 0 here, so this clears frames[4].
        frames[bonusCount + 4] = 0;
    }

    private void loadResources() {
        try {
            // Resource layout: a 16-bit byte count and that many bytes, then a 16-bit char count
            // and that many 16-bit chars. A zero count leaves that buffer as it was. Errors are
            // only printed.
            InputStream f = this.getClass().getResourceAsStream("/s");
            int len;
            if ((len = (readShort(f) & 0xffff)) > 0) {
                byteBuffer = new byte[len];
                for (int i = 0; i < len; i++) {
                    byteBuffer[i] = (byte) f.read();
                }
            }
            if ((len = (readShort(f) & 0xffff)) > 0) {
                charBuffer = new char[len];
                for (int i = 0; i < len; i++) {
                    charBuffer[i] = (char) readShort(f);
                }
            }
            f.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final boolean loadSettings(int sp) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SexyCity", false);
            byte[] b = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            defaultName = dis.readUTF();
            soundOn = dis.readBoolean();
            // This int is the saved registers[0]. It is read and dropped so the later fields line
            // up with what saveSettings wrote, and registers[0] keeps its current value.
            dis.readInt();
            for (int i = 1; i < registers.length; i++) { // registers[0] is not restored
                registers[i] = dis.readInt();
            }
            coinCount = dis.readInt();
            // sp indexes a range table in charBuffer: a count, then start and length pairs. It
            // must be the same table saveSettings was given, or the shorts go back into the wrong
            // places.
            char idx = charBuffer[sp++];
            for (int i = 0; i < idx; i++) { // restore ranges: start address and length
                int startAddr = charBuffer[sp] & 0xffff;
                char length = charBuffer[sp + 1];
                for (int j = 0; j < length; j++)
                {
                    charBuffer[startAddr + j] = (char) dis.readShort();
                }
                sp += 2;
            }
            dis.close();
            bais.close();
            store.closeRecordStore();
            // Besides the return value, 1 is pushed on success and 0 on any failure. A failure
            // partway leaves the fields already read changed.
            push(1);
            return true;
        }
        catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
            push(0);
            return false;
        }
    }

    private void loadFrames() {
        itemImages = new Image[4];
        try {
            InputStream f = this.getClass().getResourceAsStream("/fl");
            byte[] b = null;
            short len;
            for (int i = 0; i < 4; i++) {
                len = readShort(f);
                // The buffer is reused and only grown when an image needs more room. Any error
                // stops loading silently and leaves the later images null.
                if (b == null || b.length < len) // resize
                {
                    b = new byte[len];
                }
                f.read(b, 0, len);
                itemImages[i] = Image.createImage(b, 0, len);
            }
            f.close();
        }
        catch (Exception e) {
        }
    }

    private final boolean loadPlayerName() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SexyCity", false);
            byte[] b = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            // Reads only the name and sound fields at the start of the saved record.
            defaultName = dis.readUTF();
            soundOn = dis.readBoolean();
            dis.close();
            bais.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
            return false;
        }
    }

    private final void saveSettings(int sp) {
        try {
            RecordStore store;
            boolean b = false;
            try // try open existing
            {
                // Opening without create throws RecordStoreNotFoundException when the store is
                // absent, and that is the cue to create it and add the first record.
                store = RecordStore.openRecordStore("SexyCity", false);
            }
            catch (RecordStoreNotFoundException e) {
                store = RecordStore.openRecordStore("SexyCity", true);
                b = true;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            dos = new DataOutputStream(baos);
            dos.writeUTF(defaultName);
            dos.writeBoolean(soundOn);
            for (int i = 0; i < registers.length; i++)
            {
                dos.writeInt(registers[i]);
            }
            dos.writeInt(coinCount);
            // Each listed range of charBuffer is written as raw shorts after the coin count.
            // loadSettings walks the same table in the same order to restore them.
            char sp2 = charBuffer[sp++];
            for (int i = 0; i < sp2; i++) { // save ranges: start address and length
                char startAddr = charBuffer[sp];
                char idx = charBuffer[sp + 1];
                for (int j = 0; j < idx; j++)
                {
                    dos.writeShort(charBuffer[startAddr + j]);
                }
                sp += 2;
            }
            if (b) {
                // A newly created store is empty, so addRecord gives this record id 1, the id
                // every reader and the update below use.
                store.addRecord(baos.toByteArray(), 0, baos.size());
            }
            else {
                store.setRecord(1, baos.toByteArray(), 0, baos.size());
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // While a key is held, currentLevel and bestLevel hold its code and cursorDepth is 0.
        // After release, only bestLevel keeps the last code, and cursorDepth is -1.
        currentLevel = keyCode;
        bestLevel = currentLevel;
        cursorDepth = 0;
    }

    public final void keyReleased(int keyCode) {
        currentLevel = 0;
        cursorDepth = -1;
    }

    private void buildIngredientReport() {
        int nameHash = 0;
        // percentageSum totals the whole parts and weightSum totals the hundredths. The report is
        // complete at 99 whole plus 100 hundredths, which prints as 100.00%.
        int percentageSum = 0;
        int weightSum = 0;
        boolean[] usedMask = new boolean[22];
        for (int i = 0; i < defaultName.length(); i++) {
            nameHash += (int) defaultName.charAt(i);
        }
        int hintIndex = -1;
        for (int i = 1; i < 8; i++) {
            if (defaultName.compareTo(hints[i]) == 0) {
                hintIndex = i - 1;
                break;
            }
        }
        int index, weight, percentage;
        if (hintIndex >= 0) {
            index = hintIndex;
            usedMask[index] = true;
            // A hint name picks a fixed main id from 0 to 6 and, after the increment, a whole part
            // from 50 to 54.
            weight = 49 + ((nameHash & 0xf) * ((nameHash >> 1) & 0xf) + (nameHash & 0xf)) % 5;
            percentage = (((nameHash & 0xc) + 1) * ((nameHash & 0x3) + 1));
            weight++;
            percentageSum += weight;
            weightSum += percentage;
        }
        else {
            index = nameHash & 0xff;
            index %= 22;
            usedMask[index] = true;
            // Otherwise the whole part ends up from 1 to 60. The hundredths are (1, 5, 9 or 13)
            // times (1 to 4), so at most 52.
            weight = ((nameHash & 0xf) * ((nameHash >> 1) & 0xf) + (nameHash & 0xf)) % 60;
            percentage = (((nameHash & 0xc) + 1) * ((nameHash & 0x3) + 1));
            weight++;
            percentageSum += weight;
            weightSum += percentage;
        }
        compositionData[0] = index; // id
        compositionData[1] = weight; // whole part
        compositionData[2] = percentage; // hundredths
        int idx = 3;
        for (int i = 1; i < 6; i++) { // 5 times
            if (percentageSum < 99) {
                index = ((nameHash >> i) & 0xff);
                index %= 22;
                // On a collision the next higher id is tried until an unused one is found.
                while (usedMask[index]) {
                    index++;
                }
                usedMask[index] = true;
                weight = ((nameHash >> i) & 0xf) * ((nameHash >> (1 + i)) & 0xf) + 1
                        + ((nameHash >> i) & 0xf);
                weight %= 60;
                percentage = (((nameHash >> i) & 0xc) + 1) * (((nameHash >> i) & 0x3) + 1);
                // Clamp so the whole parts never pass 99 and the hundredths never pass 100. A full
                // 100 hundredths is carried as one whole.
                if (weight + percentageSum > 99) { // normalize
                    weight = 99 - percentageSum;
                    percentage = 100 - weightSum;
                    if (percentage == 100) {
                        weight++;
                        percentage = 0;
                        weightSum = 100;
                    }
                }
                if (weightSum + percentage > 100) {
                    percentage = 100 - weightSum;
                }
                percentageSum += weight;
                weightSum += percentage;
                compositionData[idx] = index; // id
                idx++;
                compositionData[idx] = weight; // whole part
                idx++;
                compositionData[idx] = percentage; // hundredths
                idx++;
            }
        }
        // fill the remainder up to 100%
        int offset = 0;
        // Adds one unused id that takes the whole remainder. With 90 whole and 35 hundredths so
        // far, it adds 9.65 and reaches 99 and 100.
        while (percentageSum < 99 || weightSum < 100) {
            // Candidate ids start at the remainder mod 22 and step upward, wrapping from past 21
            // back to 0.
            index = (100 - percentageSum) % 22 + offset;
            if (index > 21) {
                index -= 22;
            }
            if (!usedMask[index]) {
                usedMask[index] = true;
                weight = 99 - percentageSum;
                percentageSum += weight;
                percentage = 100 - weightSum;
                weightSum += percentage;
                if (percentage == 100) {
                    weight++;
                    percentage = 0;
                }
                compositionData[idx] = index;
                idx++;
                compositionData[idx] = weight;
                idx++;
                compositionData[idx] = percentage;
                idx++;
            }
            else {
                offset++;
            }
        }
        compositionData[idx] = -1; // end marker
        int max = 0;
        // Finds the entry with the largest whole part, and on a tie the earliest one wins.
        // registers[33] gets its id counted from 1.
        for (int i = 1; i < (idx / 3); i++) {
            if (compositionData[i * 3 + 1] > compositionData[max * 3 + 1]) {
                max = i;
            }
        }
        registers[33] = (compositionData[max * 3] + 1);
        resetCounters();
        prepareRecipe();
        resetCounters();
        // The entry at registers[34] starts with a length that counts a 7-char header. Only the
        // text after the header is copied, so a value of 20 gives 13 chars.
        char[] name = new char[(short) charBuffer[registers[34]] - 7];
        idx = registers[34] + 7;
        int idx2 = 0;
        while (idx2 < name.length) {
            name[idx2] = charBuffer[idx];
            idx2++;
            idx++;
        }
        playerName = new StringBuffer(String.valueOf(defaultName)).append("的成分：\n").toString();
        for (int i = 0; i < (compositionData.length >> 1); i++) {
            if (compositionData[i * 3] == -1) {
                break;
            }
            // Hundredths below 10 get a leading zero, so 5 prints as .05 and not .5.
            playerName = new StringBuffer(String.valueOf(playerName))
                    .append(endingNames[compositionData[i * 3]])
                    .append(": ")
                    .append(compositionData[i * 3 + 1])
                    .append(".")
                    .append(compositionData[i * 3 + 2] < 10 ? "0" : "")
                    .append(compositionData[i * 3 + 2]).append("%\n").toString();
        }
        playerName = new StringBuffer(String.valueOf(playerName)).append("\n").toString();
        playerName = new StringBuffer(String.valueOf(playerName)).append(new String(name)).toString();
    }

    public final void commandAction(Command com, Displayable dis) {
        defaultName = nameField.getString();
        // An empty name is stored as a single space, so defaultName is never empty.
        if (defaultName.compareTo("") == 0) {
            defaultName = " ";
        }
        popState();
        state = 15;
        gameStatus = 0;
        hasSave = false;
        Display.getDisplay(CMidlet.instance).setCurrent(this);
    }

    public final void hideNotify() {
        // Losing the display pushes state 4 and resets the cursor.
        pushState(4);
        cursor = 0;
    }
}
