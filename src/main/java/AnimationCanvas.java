import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Full-screen canvas that runs a 16-bit stack script. gradientTable is the operand stack with
 * fishCount as the index of its top, frameBase is the base of the current locals, charBuffer is
 * the script's word memory and byteBuffer holds the code.
 */
public final class AnimationCanvas extends FullCanvas implements Runnable, CommandListener
{
    private byte byteBuffer[];
    private char charBuffer[];
    private int[] gradientTable = new int[128];
    /**
     * Each call frame takes five ints starting at bonusCount: return pc, saved frameBase, flags,
     * tag and stack floor, so 80 ints allow 16 nested frames.
     */
    private int frames[] = new int[80];
    private int pc;
    private int fishCount;
    private int moveDistance;
    private int frameBase;
    private int bonusCount;
    private int state = 0;
    /**
     * Shared between scripts and native ops; ops 7, 8 and 10 let a script write, read and add to
     * any entry.
     */
    private int registers[] = new int[68];
    private final int moveTable[] = {
        50, 100, 150, 200
    };
    private int bestLevel;

    public static final int colorTable[] = {
        0, 8192, 16384, 24576, 8462, 270, 90, 8282 };

    private int[] callStack = new int[10];
    private int callDepth = 0;
    private Date date;
    private Calendar calendar;
    private int spawnX;
    private int spawnY;
    private final Font font = Font.getFont(32, 0, 8);
    private final Form nameForm = new Form("\u8f93\u5165\u73a9\u5bb6\u540d");
    private String playerName = "\u96ea\u9ca4\u9c7c";
    private TextField nameField = new TextField("\u540d\u5b57", playerName, 5, 0);
    private Command okCommand = new Command("\u786e\u5b9a", 8, 1);
    private Graphics g;
    private Graphics bufferG;
    private Image backBuffer;
    private DirectGraphics dg;
    private DirectGraphics bufferDG;
    private final int[] cellSizes = {4, 4, 4, 4};
    private final int[] lineHeights = {7, 12};
    private final int[] lineSpacings = {9, 18};
    private final int[] offsetsX;
    private final int[] offsetsY;
    public String title;
    public String message;
    public String[] messages;
    public int currentLevel;
    public int cursorDepth;
    public int gameStatus;
    private final String dialogs[];
    private final int[] eventHeights;
    private Random random;
    private boolean running;
    public long startTime;
    private boolean paused;
    private int cursor;
    private static int[] lookupTable;
    private byte[][] resourceData;
    private int coinCount;
    private Image itemImages[];
    private Image uiImages[];
    private Image spriteImages[];
    private final int[] spriteWidths;
    private final int spriteCount;
    private final int[] spriteHeights;
    private final int[] spriteOffsets;
    private int[] counters;
    private char[][] mapRows;
    private int[] eventTimers;
    private boolean gameOver;
    private int dialogIndex;
    private long elapsed;
    private int bonusA;
    private int bonusB;
    private int bonus;
    private int energy;
    private final int angles[];
    private int[] deltas;
    private boolean finished;
    private int hitCount;
    private boolean soundOn;
    private int loadProgress;
    private Image loadImage;
    private int frameTimer;
    private int offsetY;
    private int menuItem;
    private int menuY;
    private boolean dirty;
    private int activeCount;
    private int[] particleX;
    private int[] particleY;
    private int[][] eventData;
    private int[] particleVX;
    private int[] particleVY;
    private int[] particleType;
    private int eventCounters[];
    private int[] eventPositions;
    private int[] eventTargets;
    private boolean eventDone[];
    private int[][] eventSteps;
    private boolean blocked[][];
    private int[] eventX;
    private int[] eventY;
    private final String[] menuLabels;
    private final int[][][][] animationData;
    private final int[] frameX;
    private final int[] frameY;
    private final int[] frameWidth;
    private final int[] frameHeight;
    private final int[] frameDX;
    private final int[] frameDY;
    private boolean showStory;
    private int deathTimer;
    private int counter;
    private int hitFrame;
    private int hitDelay;
    private int currentEnergy;
    private final int[] shakeOffsets;
    private int shakeIndex;
    private int shakeCount;
    private boolean hasSave;
    private Image background;
    public char cells[][];
    private int gridIds[][];
    private boolean loaded;
    private int topLevel;
    private boolean shouldQuit;
    private boolean menuVisible;
    private final String[] itemNames;
    private final String[] itemDescriptions;
    private int levelIndex;
    private int[] itemCounts;
    private int[] itemPrices;
    private int[] itemTypes;
    private int[] itemValues;
    private int[] itemX;
    private int[] itemY;
    private final int[] levelWidths;
    private final int[] levelHeights;
    private final int[] levelStartX;
    private final int[] levelStartY;
    private final int[] levelTimes;
    private int energyCost;
    private Image bgImages[];
    private final int[] levelColors;
    public int hits;
    public int maxHits;
    public int combo;
    private final String[] levelNames;
    private int[] highScores;
    private String shopMessage;
    private boolean nameEntered;

    // Interprets script bytecode until the script returns or an opcode yields
    private int paintScreen()
    {
        try
        {
            do
            {
                // Two-byte operands are little-endian with a signed high byte, so bytes 0x34 0xFE
                // read as -460. Every jump offset is relative to the pc of the opcode, not of the
                // next instruction.
                switch (byteBuffer[pc])
                {
                case 0: // '\0'
                    pc++;
                    return 0;

                case 1: // '\001'
                    // The operand byte names a native op. When it returns true the interpreter
                    // yields, with pc already past the instruction so that the next call resumes
                    // there.
                    if (executeOp(byteBuffer[pc + 1] & 0xff))
                    {
                        checkStack();
                        pc += 2;
                        return this.moveDistance;
                    }
                    checkStack();
                    pc += 2;
                    continue;

                case 2: // '\002'
                    // Binary ops pop the right operand and combine it into the new top, so a - b
                    // needs b pushed last.
                    int addend = gradientTable[fishCount--];
                    gradientTable[fishCount] += addend;
                    break;

                case 3: // '\003'
                    int subtrahend = gradientTable[fishCount--];
                    gradientTable[fishCount] -= subtrahend;
                    break;

                case 4: // '\004'
                    int factor = gradientTable[fishCount--];
                    gradientTable[fishCount] *= factor;
                    break;

                case 5: // '\005'
                    int divisor = gradientTable[fishCount--];
                    // A zero divisor throws and ends up in the handler below, which stops the
                    // script.
                    gradientTable[fishCount] /= divisor;
                    break;

                case 6: // '\006'
                    int modulus = gradientTable[fishCount--];
                    gradientTable[fishCount] %= modulus;
                    break;

                case 7: // '\007'
                    int andMask = gradientTable[fishCount--];
                    gradientTable[fishCount] &= andMask;
                    break;

                case 8: // '\b'
                    int orMask = gradientTable[fishCount--];
                    gradientTable[fishCount] |= orMask;
                    break;

                case 9: // '\t'
                    int xorMask = gradientTable[fishCount--];
                    gradientTable[fishCount] ^= xorMask;
                    break;

                case 10: // '\n'
                    gradientTable[fishCount] = ~gradientTable[fishCount];
                    break;

                case 11: // '\013'
                    gradientTable[fishCount] = -gradientTable[fishCount];
                    break;

                case 12: // '\f'
                    int leftShift = gradientTable[fishCount--];
                    gradientTable[fishCount] <<= leftShift;
                    break;

                case 13: // '\r'
                    int unsignedShift = gradientTable[fishCount--];
                    // Masking to 16 bits first makes this an unsigned shift of a 16-bit value, so
                    // -2 shifted by 1 gives 32767 instead of -1.
                    gradientTable[fishCount] = (gradientTable[fishCount] & 65535) >> unsignedShift;
                    break;

                case 14: // '\016'
                    int rightShift = gradientTable[fishCount--];
                    gradientTable[fishCount] >>= rightShift;
                    break;

                case 15: // '\017'
                    // The constant is sign-extended: bytes 0xFF 0xFF push -1 here, while opcode 47
                    // pushes 65535.
                    gradientTable[++fishCount] = (short) ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    pc += 3;
                    continue;

                case 16: // '\020'
                    // The top holds a slot index relative to frameBase. Stores truncate to an
                    // unsigned 16-bit value but loads sign-extend it, so storing -1 reads back as
                    // -1.
                    gradientTable[fishCount] = (short) gradientTable[frameBase + gradientTable[fishCount]];
                    break;

                case 17: // '\021'
                    int slot = frameBase + gradientTable[fishCount--];
                    gradientTable[slot] = (char) gradientTable[fishCount--];
                    break;

                case 18: // '\022'
                    // Reads a global word at the address on top of the stack.
                    gradientTable[fishCount] = (short) charBuffer[gradientTable[fishCount]];
                    break;

                case 19: // '\023'
                    int address = gradientTable[fishCount--];
                    charBuffer[address] = (char) gradientTable[fishCount--];
                    break;

                case 20: // '\024'
                    // Both swapped values are narrowed to signed 16 bits.
                    int swapped = (short) gradientTable[fishCount - 1];
                    gradientTable[fishCount - 1] = (short) gradientTable[fishCount];
                    gradientTable[fishCount] = swapped;
                    break;

                case 21: // '\025'
                    fishCount--;
                    break;

                case 22: // '\026'
                    fishCount++;
                    gradientTable[fishCount] = gradientTable[fishCount - 1];
                    break;

                case 23: // '\027'
                    int header = (byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8);
                    header &= 65535;
                    // Header words: 0 is the entry pc, 1 the flags (low byte is the argument count
                    // dropped on return, bit 256 keeps a result), 2 the number of local slots
                    // reserved above frameBase.
                    callFunction(charBuffer[header], header, pc + 3, 0);
                    continue;

                case 24: // '\030'
                    int stackHeader = gradientTable[fishCount--];
                    callFunction(charBuffer[stackHeader], stackHeader, pc + 1, 0);
                    continue;

                case 25: // '\031'
                    int value;
                    // A nonzero tag in the popped frame ends this run and becomes the return
                    // value. Calls made from bytecode store tag 0, so they continue.
                    if ((value = returnFromCall()) != 0)
                    {
                        return value;
                    }
                    continue;

                case 26: // '\032'
                    value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    value = (short) value;
                    pc += (short) value;
                    continue;

                case 27: // '\033'
                    // Conditional branches always pop the tested value, whether or not the branch
                    // is taken. A branch not taken skips the 3-byte instruction.
                    if (gradientTable[fishCount--] != 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += (short) value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 28: // '\034'
                    if (gradientTable[fishCount--] == 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += (short) value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 29: // '\035'
                    if (gradientTable[fishCount--] > 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += (short) value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 30: // '\036'
                    if (gradientTable[fishCount--] >= 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += (short) value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 31: // '\037'
                    if (gradientTable[fishCount--] < 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += (short) value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 32: // ' '
                    if (gradientTable[fishCount--] <= 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += (short) value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 33: // '!'
                    // Table switch: size byte, then one 16-bit offset per case. With size 3 and
                    // index 1 the offset is read at pc+4. An out-of-range index falls through past
                    // the whole table.
                    int tableSize = byteBuffer[pc + 1] & 0xff;
                    int index;
                    if ((index = gradientTable[fishCount--]) >= 0 && index < tableSize)
                    {
                        int entryPos = pc + (((index + 1) << 1) + 0);
                        int entryOffset = ((byteBuffer[entryPos] & 0xff) | (byteBuffer[entryPos + 1] << 8));
                        pc += (short) entryOffset;
                        continue;
                    }
                    pc += 2 + (tableSize << 1);
                    continue;

                case 34: // '"'
                    // Local slot 0 is the value that was on top when the call was made, normally
                    // the last argument pushed.
                    gradientTable[++fishCount] = (short) gradientTable[frameBase];
                    break;

                case 35: // '#'
                    value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    value &= 65535;
                    gradientTable[++fishCount] = (short) charBuffer[value];
                    pc += 3;
                    continue;

                case 36: // '$'
                    value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    value &= 65535;
                    charBuffer[value] = (char) gradientTable[fishCount--];
                    pc += 3;
                    continue;

                case 37: // '%'
                    // Zero is never encoded: byte 0 adds 1 and byte 127 adds 128, while negative
                    // bytes add themselves, so -1 adds -1.
                    if ((value = byteBuffer[pc + 1]) >= 0)
                    {
                        gradientTable[fishCount] += value + 1;
                    } else
                    {
                        gradientTable[fishCount] += value;
                    }
                    pc += 2;
                    continue;

                case 38: // '&'
                    if ((value = byteBuffer[pc + 3]) >= 0)
                    {
                        // Same increment encoding as opcode 37, applied to the global word whose
                        // address is at pc+1.
                        charBuffer[(byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8)] += value + 1;
                    } else
                    {
                        charBuffer[(byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8)] += value;
                    }
                    pc += 4;
                    continue;

                case 39: // '\''
                    if ((value = byteBuffer[pc + 2]) >= 0)
                    {
                        // The slot index at pc+1 is a signed byte, so negative indices reach the
                        // earlier arguments below frameBase.
                        gradientTable[frameBase + byteBuffer[pc + 1]] += value + 1;
                    } else
                    {
                        gradientTable[frameBase + byteBuffer[pc + 1]] += value;
                    }
                    pc += 3;
                    continue;

                case 40: // '('
                    // Indexes the array whose base address is held in local slot 0.
                    gradientTable[fishCount] = (short) charBuffer[gradientTable[frameBase] + gradientTable[fishCount]];
                    break;

                case 41: // ')'
                    int charIndex = gradientTable[fishCount--];
                    charBuffer[gradientTable[frameBase] + (char) charIndex] = (char) gradientTable[fishCount--];
                    break;

                case 42: // '*'
                    value = (byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8);
                    value &= 65535;
                    // A call without a header reserves no locals, keeps no result and drops no
                    // arguments on return.
                    callFunction(value, 0, pc + 3, 0);
                    continue;

                case 43: // '+'
                    callFunction(gradientTable[fishCount--], 0, pc + 1, 0);
                    continue;

                case 44: // ','
                    // The frame's stack floor moves with the stack, so checkStack accepts the new
                    // depth.
                    fishCount += byteBuffer[pc + 1];
                    this.frames[bonusCount + 4] = fishCount;
                    pc += 2;
                    continue;

                case 45: // '-'
                    fishCount -= byteBuffer[pc + 1];
                    this.frames[bonusCount + 4] = fishCount;
                    pc += 2;
                    continue;

                case 46: // '.'
                    // Drops n slots beneath the top but keeps the top value, e.g. discarding
                    // locals while keeping a result.
                    int top = gradientTable[fishCount];
                    fishCount -= byteBuffer[pc + 1];
                    this.frames[bonusCount + 4] = fishCount;
                    gradientTable[fishCount] = top;
                    pc += 2;
                    continue;

                case 47: // '/'
                    gradientTable[++fishCount] = (char) ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    pc += 3;
                    continue;

                default:
                    // Small constants and native calls are packed into the opcode byte itself
                    byte code;
                    // Bytes -128..-97 push -16..15 directly; -128 gives -16.
                    if ((code = byteBuffer[pc]) < -96)
                    {
                        gradientTable[++fishCount] = (short) (112 + code);
                        break;
                    }
                    if (code < 0)
                    {
                        // Bytes -96..-1 take one more byte and push 16 upward: -1 with 0x00 gives
                        // 16, and -2 with 0x10 gives 256+16+16 = 288.
                        gradientTable[++fishCount] = (short) (((-1 - code << 8) | (byteBuffer[pc + 1] & 0xff)) + 16);
                        pc += 2;
                        continue;
                    }
                    // Bytes 48..127 run native op 127 - code, so byte 126 runs op 1.
                    if (executeOp(127 - code))
                    {
                        checkStack();
                        pc++;
                        return this.moveDistance;
                    }
                    checkStack();
                    break;
                }
                pc++;
            } while (true);
        } catch (Exception exception)
        {
            // Any exception, including a failed checkStack, a zero divisor or a bad index, lands
            // here. It stops the loop by clearing running and returns 0.
            int framePointer = bonusCount;
            int errorPc = pc;
            int tableStart = charBuffer[2];
            System.out.println("Exception: " + exception.toString() + " (pc=" + errorPc + ",fp=" + framePointer + ",lp=" + frameBase + ")");
            // Print a stack trace using the script's debug symbol table
            do
            {
                if (framePointer < 0)
                {
                    break;
                }
                int distance = 65535;
                char nameOffset = '\0';
                // The debug table starts at the word address held in charBuffer[2], as pairs of
                // start pc and name offset. The nearest start not above the pc wins.
                for (int entry = tableStart; entry + 1 < charBuffer.length; entry += 2)
                {
                    if (charBuffer[entry] <= errorPc && errorPc - charBuffer[entry] < distance)
                    {
                        distance = errorPc - charBuffer[entry];
                        nameOffset = charBuffer[entry + 1];
                    }
                }

                // Names are length-prefixed. A final character with code 64 is left out of the
                // printed name.
                if (nameOffset != 0 && nameOffset + charBuffer[nameOffset] < charBuffer.length)
                {
                    System.out.println("   at " + new String(charBuffer, nameOffset + 1, charBuffer[nameOffset] + ((charBuffer[nameOffset + charBuffer[nameOffset]] == 64 ? -1 : 0))) + " (bci+" + distance + ")");
                }
                if (framePointer > 0)
                {
                    // The caller's pc is the return address saved in this frame. The walk ends
                    // once framePointer drops below zero.
                    errorPc = frames[framePointer];
                }
                framePointer -= 5;
            } while (true);
            running = false;
            return 0;
        }
    }

    private void checkStack() throws Exception
    {
        // Each frame records a floor when it is entered or resized. Dropping below it means the
        // code popped values that belong to the caller.
        if (fishCount < frames[bonusCount + 4])
        {
            throw new Exception("corrupt stack detected! (" + fishCount + " : " + frames[bonusCount + 4] + ")");
        } else
        {
            return;
        }
    }

    private void push(int value)
    {
        gradientTable[++fishCount] = value;
    }

    private int pop()
    {
        return gradientTable[fishCount--];
    }

    /**
     * Pushes a frame and makes the current top the new frameBase, so the arguments end at
     * frameBase and reserved locals sit above it.
     */
    private void callFunction(int target, int header, int returnAddress, int tag)
    {
        bonusCount += 5;
        frames[bonusCount] = returnAddress;
        frames[bonusCount + 1] = frameBase;
        frames[bonusCount + 3] = tag;
        pc = target;
        frameBase = fishCount;
        if (header != 0)
        {
            fishCount += charBuffer[header + 2];
            frames[bonusCount + 2] = charBuffer[header + 1];
        } else
        {
            frames[bonusCount + 2] = 0;
        }
        frames[bonusCount + 4] = fishCount;
    }

    private int returnFromCall()
    {
        int hasResult;
        int result;
        // With frameBase 20 and flags 0x102 the result is kept and two slots are dropped:
        // fishCount becomes 18, then the result is pushed at 19.
        if ((frames[bonusCount + 2] & 256) != 0)
        {
            hasResult = 1;
            result = gradientTable[fishCount];
        } else
        {
            hasResult = 0;
            result = 0;
        }
        fishCount = frameBase - (frames[bonusCount + 2] & 255);
        frameBase = frames[bonusCount + 1];
        pc = frames[bonusCount];
        bonusCount -= 5;
        if (hasResult != 0)
        {
            gradientTable[++fishCount] = result;
        }
        // After the pop, bonusCount + 8 is the tag slot of the frame just removed.
        return frames[bonusCount + 8];
    }

    private final void setLocalByte(int offset, int value)
    {
        // Offsets are relative to the word address that native op 5 stores in registers[0].
        charBuffer[registers[0] + offset] = (char) value;
    }

    private final int getLocalByte(int offset)
    {
        return charBuffer[registers[0] + offset];
    }

    private boolean testBitmap(int base, int bit)
    {
        // Bits are packed 16 per word: bit 35 is bit 3 of word base + 2.
        if ((charBuffer[base + (bit >> 4)] & 1 << (bit & 15)) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returning true makes the interpreter yield. Arguments are popped in Java's left-to-right
     * evaluation order, so the first parameter gets the top of the stack.
     */
    private final boolean executeOp(int opcode)
    {
        int value;

        switch (opcode)
        {
        case 1: // '\001'
            registers[19] = pop();
            registers[1] = cellSizes[registers[19]];
            setLocalByte(1, 0);
            pushState(8);
            return true;

        case 2: // '\002'
            registers[19] = pop();
            registers[1] = cellSizes[registers[19]] + 1;
            pushState(7);
            return true;

        case 3: // '\003'
            value = pop();
            int flag = pop();
            // Pops the bit index first, then the set/clear flag. The bitmap base is the word at
            // local offset 2.
            int index = ((char) getLocalByte(2)) + (value >> 4);
            int shift = value & 15;
            if (flag != 0)
            {
                charBuffer[index] = (char) (charBuffer[index] | (1 << shift));
            } else
            {
                charBuffer[index] = (char)(charBuffer[index] & ~(1 << shift));
            }
            break;

        case 4: // '\004'
            int bit = pop();
            push((short) (testBitmap((char) getLocalByte(2), bit) ? 1 : 0));
            break;

        case 5: // '\005'
            value = (char) pop();
            registers[0] = value;
            break;

        case 6: // '\006'
            int code;
            // The value 12191 prints the interpreter's frameBase, bonusCount, pc and fishCount
            // instead of itself.
            if ((code = pop()) == 12191)
            {
                System.out.println("" + frameBase + " " + bonusCount + " " + pc + " " + fishCount);
            } else
            {
                System.out.println(code);
            }
            break;

        case 7: // '\007'
            // The register index is on top, with the value beneath it.
            short slot = (short)pop();
            short amount = (short)pop();
            registers[slot] = amount;
            break;

        case 8: // '\b'
            value = pop();
            push(registers[value]);
            break;

        case 9: // '\t'
            gameOver = false;
            pushState(10);
            cursor = 0;
            offsetY = 0;
            return true;

        case 10: // '\n'
            value = pop();
            int delta = pop();
            // Only the low 16 bits of the popped delta are added, taken as signed.
            registers[value] += (short) delta;
            break;

        case 11: // '\013'
            value = nextRandomByte();
            push(value);
            break;

        case 12: // '\f'
            beginTurn();
            finishTurn();
            return true;

        case 13: // '\r'
            value = pop();
            saveSettings(value);
            break;

        case 14: // '\016'
            value = pop();
            loadSettings(value);
            break;

        case 15: // '\017'
            loaded = true;
            value = pop();
            registers[3] = (char)value;
            registers[4] = 0;
            registers[5] = (short)charBuffer[registers[3]];
            registers[4]++;
            registers[7] = -1;
            registers[6] = -1;
            pushState(9);
            return true;

        case 16: // '\020'
            dialogIndex = 0;
            elapsed = -5L;
            bonusA = nextRandomByte() % 9;
            bonusB = nextRandomByte() % 9;
            energy = 50;
            registers[18] = pop();
            pushState(11);
            return true;

        case 17: // '\021'
            value = pop();
            registers[12] = value;
            break;

        case 18: // '\022'
            coinCount = 0;
            break;

        case 19: // '\023'
            // Each pop() runs in argument order, so the first parameter gets the value pushed
            // last.
            addObject(pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 20: // '\024'
            addPalettedObject(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 21: // '\025'
            addShape(pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 22: // '\026'
            value = pop();
            removeObject(value);
            break;

        case 23: // '\027'
            value = pop();
            truncateArrays(value);
            break;

        case 24: // '\030'
            addCompositeFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 25: // '\031'
            addOffsetFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 26: // '\032'
            registers[20] = pop();
            registers[21] = pop();
            registers[22] = pop() + 30;
            value = pop();
            registers[23] = value;
            break;

        case 27: // '\033'
            value = pop();
            registers[24] = value;
            break;

        case 28: // '\034'
            setObjectType(pop(), pop(), pop());
            break;

        case 29: // '\035'
            scrollSprites(pop());
            break;

        case 30: // '\036'
            drawWithEffect(pop(), pop());
            break;

        case 31: // '\037'
            shiftView(pop(), pop(), pop());
            break;

        case 32: // ' '
            startShake(pop(), pop());
            break;

        case 33: // '!'
            gameOver = false;
            pushState(12);
            cursor = 0;
            return true;

        case 34: // '"'
            addScaledSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 35: // '#'
            addScaledFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 36: // '$'
            // Unlike ops 9 and 33, this changes state without yielding, so the script keeps
            // running in the same frame.
            pushState(14);
            cursor = 0;
            break;

        case 37: // '%'
            pushState(6);
            gameStatus = 0;
            break;

        case 38: // '&'
            pushState(5);
            gameStatus = 0;
            break;

        case 39: // '\''
            value = (char)pop();
            registers[34] = value;
            break;

        case 40: // '('
            pop();
            pop();
            break;

        case 41: // ')'
            value = pop();
            menuItem = value;
            // This sets state directly rather than through pushState, so nothing is saved for
            // popState to return to.
            state = 17;
            menuY = 208;
            break;

        case 42: // '*'
            int first = pop();
            int second = pop();
            int third = pop();
            int fourth = pop();
            int fifth = pop();
            int sixth = pop();
            int seventh = pop();
            int eighth = pop();
            int ninth = pop();
            int tenth = pop();
            // The eleventh argument is discarded
            pop();
            addVector(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth);
            break;

        case 43: // '+'
            placeObject(pop(), pop(), pop(), pop());
            break;

        case 44: // ','
            resizeObject(pop(), pop(), pop(), pop());
            break;

        case 45: // '-'
            advanceTurn();
            return true;

        default:
            break;
        }
        return false;
    }

    private void truncateArrays(int count)
    {
        // Only shrinks: a count at or above activeCount changes nothing.
        if (count >= activeCount)
        {
            return;
        }
        // Cleared slots are set to null, and registers[25] mirrors the new count for scripts.
        for (int j = count; j < activeCount; j++)
        {
            eventData[j] = null;
            eventSteps[j] = null;
            blocked[j] = null;
        }

        activeCount = count;
        registers[25] = activeCount;
    }

    private void pushState(int newState)
    {
        // Saves the current state for popState. callStack holds 10 saved states.
        callStack[callDepth] = state;
        state = newState;
        callDepth++;
    }

    private void popState()
    {
        callDepth--;
        state = callStack[callDepth];
        return;
    }

    private void resetStateDepth()
    {
        // Discards all saved states but leaves the current state as it is.
        callDepth = 0;
        return;
    }

}
