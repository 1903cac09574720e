import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Holds up to 31 display objects as parallel arrays indexed by slot, with register 25 mirroring
 * the live count.
 */
public final class AnimationCanvas extends FullCanvas implements Runnable, CommandListener {
    private char[] charBuffer;
    private int state = 0;
    private int[] registers = new int[68];
    public static final int[] colorTable;
    private Image screenBuffer;
    public String title;
    public String subtitle;
    public String[] names;
    public int itemCount;
    public int level;
    public int gameStatus;
    private static int[] palette;
    private byte[][] frameData;
    private int[] deltas;
    private char[][] mapRows;
    private int activeCount;
    private int[] eventIds;
    private int[] eventFlags;
    private int[][] eventData;
    private int[] eventCounters;
    private int[] eventX;
    private int[] eventY;
    private int[] angles;
    private int[] eventHeights;
    private int[] eventTimers;
    private boolean[] eventDone;
    private int[][] eventSteps;
    private boolean[][] blocked;
    private int[] counters;
    private int[] eventLinks;
    private final int[][][][] animFrames;
    private final int[] locationXs;
    private final int[] locationYs;
    private final int[] frameBaseId;
    private final int[] colOffsets;
    private final int[] delays;
    private boolean dirty2;

    /**
     * Copies a length-prefixed run of characters from the char buffer into a map row.
     */
    private void loadText(int idx0, int idx1) {
        // The first char is the run length and the run follows it directly.
        char len = this.charBuffer[idx0];
        // A row long enough already is reused, so deltas, not the row length, gives the used
        // length.
        if (this.mapRows[idx1] == null || this.mapRows[idx1].length < len) {
            this.mapRows[idx1] = new char[len];
        }
        this.deltas[idx1] = len;
        for (int i = 0; i < len; ++i) {
            this.mapRows[idx1][i] = this.charBuffer[i + 1 + idx0];
        }
    }

    /**
     * Add an object.
     */
    private void addObject(int idx0, int x, int type, int y, int idx3, int flags) {
        // Only 31 slots exist; further additions are dropped without notice.
        if (activeCount < 31) {
            // Outside state 1 the vertical value is shifted down by 25.
            if (state != 1) {
                idx3 += 25;
            }
            eventIds[activeCount] = type;
            eventFlags[activeCount] = 0;
            eventCounters[activeCount] = idx0;
            // The last two bytes of a frame hold its size, so they are left out of the pixel data.
            eventData[activeCount] = new int[frameData[idx0].length - 2];
            eventX[activeCount] = x;
            eventY[activeCount] = y;
            angles[activeCount] = idx3;
            eventLinks[activeCount] = flags;
            eventDone[activeCount] = false;
            if (type == 1 || type == 2) {
                blocked[activeCount] = new boolean[eventData[activeCount].length];
            }
            if (type == 9) {
                eventHeights[activeCount] = y;
                eventTimers[activeCount] = idx3;
            }
            // Update event count.
            activeCount++;
            registers[25] = activeCount;
        }
    }

    /**
     * Add an object of type 10 with a target position.
     */
    private void addShape(int idx0, int idx1, int y, int idx3, int idx4, int idx5, int flags) {
        if (activeCount < 31) {
            if (state != 1) {
                idx3 += 25;
                idx5 += 25;
            }
            eventIds[activeCount] = 10;
            eventFlags[activeCount] = 0;
            eventCounters[activeCount] = idx0;
            eventData[activeCount] = new int[frameData[idx0].length - 2];
            eventX[activeCount] = idx1;
            eventY[activeCount] = y;
            angles[activeCount] = idx3;
            eventLinks[activeCount] = flags;
            eventDone[activeCount] = false;
            eventHeights[activeCount] = idx4;
            eventTimers[activeCount] = idx5;
            // Update event count.
            activeCount++;
            registers[25] = activeCount;
        }
    }

    /**
     * Add a vector effect.
     */
    private void addVector(int idx0, int idx1, int idx2, int idx5, int idx6, int idx7,
                           int idx8, int idx9, int idx10, int flags) {
        if (activeCount < 31) {
            eventIds[activeCount] = 14;
            eventData[activeCount] = new int[5];
            eventData[activeCount][0] = idx0;
            eventData[activeCount][1] = idx1;
            eventData[activeCount][2] = idx2;
            eventData[activeCount][3] = idx7;
            eventData[activeCount][4] = idx8;
            eventY[activeCount] = idx5;
            angles[activeCount] = idx6;
            eventHeights[activeCount] = idx9;
            eventTimers[activeCount] = idx10;
            eventDone[activeCount] = false;
            eventFlags[activeCount] = 0;
            eventLinks[activeCount] = flags;
            // Update event count.
            activeCount++;
            registers[25] = activeCount;
        }
    }

    /**
     * Add a scaled sprite.
     */
    private void addScaledSprite(int idx0, int idx1, int x, int y, int idx4, int idx5,
                                 int idx6, int idx7) {
        if (activeCount < 31) {
            if (state != 1) {
                y += 25;
                idx6 += 25;
            }
            eventIds[activeCount] = 13;
            eventFlags[activeCount] = 0;
            eventCounters[activeCount] = idx0;
            eventData[activeCount] = new int[frameData[idx0].length - 2];
            // Width and height are stored in the last two bytes of the frame; idx4 is an 8.8 scale.
            final int w = frameData[idx0][frameData[idx0].length - 2] & 255;
            final int h = frameData[idx0][frameData[idx0].length - 1] & 255;
            // Each side is scaled and truncated on its own, e.g. 16x8 at 512 gives 32 * 16 = 512
            // cells and at 128 gives 8 * 4 = 32.
            eventSteps[activeCount] = new int[(w * idx4 >> 8) * (h * idx4 >> 8)];
            eventX[activeCount] = idx1;
            eventY[activeCount] = x;
            angles[activeCount] = y;
            eventLinks[activeCount] = idx4;
            eventDone[activeCount] = false;
            counters[activeCount] = idx7;
            eventHeights[activeCount] = idx5;
            eventTimers[activeCount] = idx6;
            // Update event count.
            activeCount++;
            registers[25] = activeCount;
        }
    }

    /**
     * Add an object with paletted colors, layering up to three frames.
     */
    private void addPalettedObject(int idx0, int idx1, int idx2, int idx3, int idx4, int idx5, int type,
                                   int x, int y, int flags) {
        if (activeCount < 31) {
            if (state != 1) {
                y += 25;
            }
            eventIds[activeCount] = type;
            eventFlags[activeCount] = 0;
            eventCounters[activeCount] = idx0;
            // Marking the slot done lets removeObject carry the precomputed colors along when the
            // slot moves.
            eventDone[activeCount] = true;
            eventData[activeCount] = new int[frameData[idx0].length - 2];
            // Frames idx2 and idx4 must be at least as long as frame idx0 minus its two size
            // bytes.
            eventSteps[activeCount] = new int[eventData[activeCount].length];
            final int[] pal = palette;
            // The first nonzero pixel among frames idx0, idx2 and idx4 wins; a negative idx2 or
            // idx4 skips that layer, and a pixel that is zero in every layer stays 0.
            for (int i = 0; i < eventSteps[activeCount].length; ++i) {
                byte color;
                if ((color = this.frameData[idx0][i]) != 0) {
                    // Each palette row has 16 entries, e.g. row 3 with color 5 reads entry 53.
                    eventSteps[activeCount][i] = pal[(idx1 << 4) + color];
                } else if (idx2 >= 0) {
                    if ((color = this.frameData[idx2][i]) != 0) {
                        eventSteps[activeCount][i] = pal[(idx3 << 4) + color];
                    } else if (idx4 >= 0 && (color = this.frameData[idx4][i]) != 0) {
                        eventSteps[activeCount][i] = pal[(idx5 << 4) + color];
                    }
                }
            }
            // From here eventData and eventSteps refer to the same array, so a write through
            // either shows in both.
            eventData[activeCount] = eventSteps[activeCount];
            eventY[activeCount] = x;
            angles[activeCount] = y;
            eventLinks[activeCount] = flags;
            if (type == 1 || type == 2) {
                blocked[activeCount] = new boolean[eventData[activeCount].length];
            }
            if (type == 9) {
                eventHeights[activeCount] = x;
                eventTimers[activeCount] = y;
            }
            // Update event count.
            registers[25] = ++activeCount;
        }
    }

    /**
     * Set type.
     */
    private void setObjectType(int idx0, int type, int flags) {
        eventIds[idx0] = type;
        // Type 7 clears the flag and drops the screen buffer; every other type sets the flag to 1.
        if (type == 7) {
            eventFlags[idx0] = 0;
            // Free up the screen buffer.
            screenBuffer = null;
        } else {
            eventFlags[idx0] = 1;
        }
        eventLinks[idx0] = flags;
        dirty2 = false;
    }

    /**
     * Move an object.
     */
    private void moveObject(int idx0, int flags, int idx2, int idx3) {
        eventIds[idx0] = 10;
        eventFlags[idx0] = 1;
        eventLinks[idx0] = flags;
        // The target is the current position plus the given delta; type 10 treats these two fields
        // as its target.
        eventHeights[idx0] = eventY[idx0] + idx2;
        eventTimers[idx0] = angles[idx0] + idx3;
    }

    /**
     * Resize an object.
     */
    private void resizeObject(int idx0, int idx1, int x, int y) {
        eventIds[idx0] = 13;
        eventFlags[idx0] = 0;
        final int w = frameData[eventCounters[idx0]][frameData[eventCounters[idx0]].length - 2] & 255;
        final int h = frameData[eventCounters[idx0]][frameData[eventCounters[idx0]].length - 1] & 255;
        eventSteps[idx0] = null;
        // The step buffer is resized for the new 8.8 scale and marked done so removeObject keeps
        // it.
        eventSteps[idx0] = new int[(w * idx1 >> 8) * (h * idx1 >> 8)];
        eventY[idx0] = x;
        angles[idx0] = y;
        eventLinks[idx0] = idx1;
        eventDone[idx0] = true;
        counters[idx0] = 0;
    }

    /**
     * Move an object.
     */
    private void placeObject(int idx0, int idx1, int idx2, int idx3) {
        // Only this setter checks the index; an out-of-range index is ignored.
        if (idx0 < activeCount) {
            // Slots without pixel data get a five-int record like a vector effect.
            if (eventData[idx0] == null) {
                eventData[idx0] = new int[5];
            }
            eventData[idx0][1] = 1;
            counters[idx0] = idx3;
            eventHeights[idx0] = eventY[idx0] + idx1;
            eventTimers[idx0] = angles[idx0] + idx2;
            eventFlags[idx0] = 1;
        }
    }

    /**
     * Add a frame.
     */
    private void addCompositeFrame(int idx0, int idx1, int idx2, int x, int y, int idx5, int idx6) {
        // Each part takes three ints: frame offset, x offset and y offset.
        int idx7 = this.animFrames[idx0][idx1][idx2].length / 3;
        int delay;
        if (state != 1) {
            // Subtracting this negative delay moves every part down by delays outside state 1.
            delay = -delays[idx0];
        } else {
            delay = 0;
        }
        for (int i = 0; i < idx7; ++i) {
            // For set 6 from index 8 on, the second part takes colOffsets plus idx1 as its palette
            // row instead of locationYs.
            if (idx0 != 6 || i != 1 || idx2 < 8) {
                addObject(animFrames[idx0][idx1][idx2][i * 3] + locationXs[idx0], locationYs[idx0], x,
                        y + animFrames[idx0][idx1][idx2][i * 3 + 1], idx5 + animFrames[idx0][idx1][idx2][i * 3 + 2] - delay, idx6);
            } else {
                addObject(animFrames[idx0][idx1][idx2][3] + locationXs[idx0], colOffsets[idx0] + idx1, x,
                        y + animFrames[idx0][idx1][idx2][4], idx5 + animFrames[idx0][idx1][idx2][5] - delay, idx6);
            }
        }
        // The base frame is added after its parts, so it fills the highest slot.
        addObject(frameBaseId[idx0] + idx1, colOffsets[idx0] + idx1, x, y, idx5 - delay, idx6);
    }

    /**
     * Add a scaled frame.
     */
    private void addScaledFrame(int idx0, int idx1, int idx2, int x, int y, int idx5, int idx6,
                                int idx7, int idx8) {
        // Number of parts in the frame.
        int idx9 = animFrames[idx0][idx1][idx2].length / 3;
        int base;
        if (idx9 == 1) {
            base = animFrames[idx0][idx1][idx2][2];
        } else {
            // Only the first two parts set the base; later parts never lower it.
            base = Math.min(animFrames[idx0][idx1][idx2][2], animFrames[idx0][idx1][idx2][5]);
        }
        // Scales the base by the 8.8 factor and adds a correction from its integer part s, ((s -
        // 1) << s); e.g. base 10 at 512 gives 20 + 4 = 24, at 256 gives 10 + 0, at 128 gives 5 - 1
        // = 4.
        base = (base * idx5 >> 8) + ((idx5 >> 8) - 1 << (idx5 >> 8));
        // Outside state 1 the base shrinks by delays, so all parts sit that much lower.
        base -= (state != 1) ? delays[idx0] : 0;
        for (int i = 0; i < idx9; ++i) {
            int offset;
            // Compensate for the fraction lost when scaling the part's y offset.
            if ((offset = (animFrames[idx0][idx1][idx2][i * 3 + 2] * idx5 & 255)) > 0) {
                if ((idx5 >> 7) > 1) {
                    offset = (idx5 >> 7);
                } else {
                    offset = 1;
                }
            }
            if (idx0 != 6 || i != 1 || idx2 < 8) {
                addScaledSprite(animFrames[idx0][idx1][idx2][i * 3] + locationXs[idx0],
                        locationYs[idx0],
                        x + (animFrames[idx0][idx1][idx2][i * 3 + 1] * idx5 >> 8),
                        y + (animFrames[idx0][idx1][idx2][i * 3 + 2] * idx5 >> 8) + offset - base,
                        idx5,
                        idx6 + (animFrames[idx0][idx1][idx2][i * 3 + 1] * idx5 >> 8),
                        idx7 + (animFrames[idx0][idx1][idx2][i * 3 + 2] * idx5 >> 8) + offset - base,
                        idx8);
            } else {
                addScaledSprite(animFrames[idx0][idx1][idx2][3] + locationXs[idx0],
                        colOffsets[idx0] + idx1,
                        x + (animFrames[idx0][idx1][idx2][4] * idx5 >> 8),
                        y + (animFrames[idx0][idx1][idx2][5] * idx5 >> 8) + offset - base,
                        idx5,
                        idx6 + (animFrames[idx0][idx1][idx2][4] * idx5 >> 8),
                        idx7 + (animFrames[idx0][idx1][idx2][5] * idx5 >> 8) + offset - base,
                        idx8);
            }
        }
        addScaledSprite(frameBaseId[idx0] + idx1, colOffsets[idx0] + idx1, x, y - base, idx5, idx6, idx7 - base, idx8);
    }

    /**
     * Add a frame with relative positioning.
     */
    private void addOffsetFrame(int idx0, int idx1, int idx2, int x, int y, int idx5, int idx6, int idx7) {
        int count = animFrames[idx0][idx1][idx2].length / 3;
        int base;
        if (count == 1) {
            base = animFrames[idx0][idx1][idx2][2];
        } else {
            base = Math.min(animFrames[idx0][idx1][idx2][2], animFrames[idx0][idx1][idx2][5]);
        }
        // Outside state 1 the base grows by delays here, which lowers every part and the base
        // frame by that amount.
        base -= (state != 1) ? -delays[idx0] : 0;
        for (int i = 0; i < count; ++i) {
            if (idx0 != 6 || i != 1 || idx2 < 8) {
                addShape(animFrames[idx0][idx1][idx2][i * 3] + locationXs[idx0],
                        locationYs[idx0],
                        x + animFrames[idx0][idx1][idx2][i * 3 + 1],
                        y + animFrames[idx0][idx1][idx2][i * 3 + 2] - base,
                        idx5 + animFrames[idx0][idx1][idx2][i * 3 + 1],
                        idx6 + animFrames[idx0][idx1][idx2][i * 3 + 2] - base,
                        idx7);
            } else {
                addShape(animFrames[idx0][idx1][idx2][3] + locationXs[idx0],
                        colOffsets[idx0] + idx1,
                        x + animFrames[idx0][idx1][idx2][4],
                        y + animFrames[idx0][idx1][idx2][5] - base,
                        idx5 + animFrames[idx0][idx1][idx2][4],
                        idx6 + animFrames[idx0][idx1][idx2][5] - base,
                        idx7);
            }
        }
        addShape(frameBaseId[idx0] + idx1, colOffsets[idx0] + idx1, x, y - base, idx5, idx6 - base, idx7);
    }

    /**
     * Remove an object by index.
     *
     * @param idx index
     */
    private void removeObject(int idx) {
        // An index outside the live range is ignored.
        if (idx >= 0 && idx < activeCount) {
            // Decrementing first makes activeCount point at the last live slot, which is moved
            // into the gap, so slot order is not kept.
            registers[25] = --activeCount;
            // Replace the object with the last object.
            eventIds[idx] = eventIds[activeCount];
            eventFlags[idx] = eventFlags[activeCount];
            eventCounters[idx] = eventCounters[activeCount];
            eventX[idx] = eventX[activeCount];
            eventSteps[idx] = null;
            // Steps follow the moved object only when it is marked done or is type 13; otherwise
            // the slot keeps none.
            if (eventDone[activeCount] || eventIds[activeCount] == 13) {
                eventSteps[idx] = null;
                eventSteps[idx] = new int[eventSteps[activeCount].length];
                eventSteps[idx] = eventSteps[activeCount];
            }
            eventSteps[activeCount] = null;
            eventDone[idx] = eventDone[activeCount];
            eventY[idx] = eventY[activeCount];
            angles[idx] = angles[activeCount];
            eventHeights[idx] = eventHeights[activeCount];
            eventTimers[idx] = eventTimers[activeCount];
            eventLinks[idx] = eventLinks[activeCount];
            // The blocked table follows only for types 1 and 2, the only types that allocate one.
            if (eventIds[activeCount] == 1 || eventIds[activeCount] == 2) {
                blocked[idx] = new boolean[eventData[activeCount].length];
                blocked[idx] = blocked[activeCount];
            }
            eventData[idx] = new int[eventData[activeCount].length];
            eventData[idx] = eventData[activeCount];
            eventData[activeCount] = null;
            counters[idx] = counters[activeCount];
        }
    }

    /**
     * Recolors the slot's pixels using eventX as the 16-entry palette row; zero pixels keep their
     * current value.
     */
    private void applyPalette(int idx) {
        final int[] pal = palette;
        for (int i = 0; i < frameData[eventCounters[idx]].length - 2; ++i) {
            byte color;
            if ((color = frameData[eventCounters[idx]][i]) != 0) {
                eventData[idx][i] = pal[(eventX[idx] << 4) + color];
            }
        }
    }
}
