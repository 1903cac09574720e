import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Date;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationCanvas extends FullCanvas
   implements Runnable, CommandListener {

   private byte[] byteBuffer;

   private char[] charBuffer;

   private int[] gradientTable = new int[128];

   private int state = 0;

   private int[] registers = new int[68];

   private final int[] progressSteps = {
      50, 100, 150, 200
   };

   private int counter;

   public static final int[] colorTable;

   private int[] callStack = new int[10];

   private int callDepth = 0;

   private Date startDate;

   private int anchorX;

   private int anchorY;

   private final Font font =
Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL);

   private String defaultName = "\u96ea\u9ca4\u9c7c";

   private Graphics graphics;

   private Graphics bufferGraphics;

   private Image screenBuffer;

   private DirectGraphics bufferDirectGraphics;

   private final int[] cellSizes = {
      4, 4, 4, 4
   };

   public String title;

   public String subtitle;

   public String[] names;

   public int itemCount;

   public int level;

   public int gameStatus;

   private final int[] arrowOffsets;

   public long startTime;

   private static int[] palette;

   private byte[][] frameData;

   private boolean gameOver;

   private Image background;

   private int levelIndex;

   private int menuItem;

   private int menuY;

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

   private final String[] characterNames;

   private final int[] dialogSteps;

   private boolean dirty2;

   private int shakeIndex;

   private int bonus;

   private int combo;

   private int hits;

   private int maxHits;

   private final int[] heartBonuses;

   private int overlayMode;

   private int loadProgress;

   private boolean needRedraw;

   private Image loadImage;

   public char[][] glyphGrid;

   private int[][] markers;

   private boolean loaded;

   private int frameTimer;

   private boolean musicPlaying;

   private boolean blinkToggle;

   private final String[] hints;

   private int particleCount;

   private int[] particleX;

   private int[] particleY;

   private int[] particleVX;

   private int[] particleVY;

   private int[] particleType;

   private int[] lineColors;

   private final int[] itemCosts;

   public int currentLevel;

   public int bestLevel;

   public int cursorDepth;

   private String playerName;

   // Advances every layer's transition effect by one frame.
   private void updateAnimations() {
      if (state != 1) {
         // A random shake is only started outside state 1, with at least 3 layers, and on roughly
         // 10 in 256 frames if the byte is below 256.
         if (activeCount >= 3 && registers[7] == 0 && !dirty2 && registers[26] == 0 && eventIds[1] != 13
               && eventIds[1] != 11 && state != 1 && state != 2 && nextRandomByte() < 10) {
            dirty2 = true;
            shakeIndex = 0;
         }
         if (dirty2) {
            // This drops every layer except the base one and re-adds the shake layer with
            // dialogSteps[shakeIndex]. shakeIndex runs 0..4, then the shake stops.
            setActiveCount(1);
            addLayer(registers[20], registers[21], dialogSteps[shakeIndex], registers[24], registers[22],
               registers[23], 2);
            if (++shakeIndex == 5) {
               dirty2 = false;
            }
         }
      }
      if (overlayMode != 0) {
         switch (overlayMode) {
            case 1:
               // The layer offset is picked from -(hits/2) up to hits - 1 - hits/2. For example,
               // hits 6 gives -3..2. hits must not be 0, because of the modulo.
               bonus = -(hits >> 1) + nextRandomByte() % hits;
               combo = -(hits >> 1) + nextRandomByte() % hits;
               if (maxHits >= heartBonuses[1]) {
                  overlayMode = 0;
                  combo = 0;
                  bonus = 0;
               }
               break;
            case 2:
               // combo moves down 2 per frame for the first half of the mode and back up for the
               // second half, so it returns near 0. Modes 2 and 3 hand over to each other and
               // never end on their own; only mode 1 clears overlayMode.
               if (maxHits <= heartBonuses[2] >> 1) {
                  combo -= 2;
               } else {
                  combo += 2;
               }
               if (maxHits >= heartBonuses[2]) {
                  combo = 0;
                  bonus = 0;
                  maxHits = 0;
                  overlayMode = 3;
               }
               break;
            case 3:
               if (maxHits <= heartBonuses[3] >> 1) {
                  combo -= 4;
               } else {
                  combo += 4;
               }
               if (maxHits > heartBonuses[3]) {
                  combo = 0;
                  bonus = 0;
                  maxHits = 0;
                  overlayMode = 2;
               }
               break;
            default:
               break;
         }
         // maxHits counts frames in the current mode. Every mode switch above resets it to 0.
         maxHits++;
      }
      int[] pal = palette;
      for (int layer = activeCount - 1; layer >= 0; layer--) {
         switch (eventIds[layer]) {
            case 0:
               if (eventFlags[layer] == 0) {
                  if (!eventDone[layer]) {
                     decodeLayer(layer);
                  }
                  eventFlags[layer]++;
               }
               break;
            case 1:
               // pixels appear at random spots, one per block each frame
               if (eventFlags[layer] < 1 << eventLinks[layer]) {
                  int step = 1 << eventLinks[layer];
                  // If the random byte is below 256, shifting right by 8 - eventLinks gives an
                  // offset below step. For example, eventLinks 3 gives blocks of 8 pixels over 8
                  // frames, and 255 >> 5 = 7.
                  int shift = 8 - eventLinks[layer];
                  int length = eventData[layer].length;
                  for (int block = 0; block < length; block += step) {
                     int pos;
                     // An offset past the end of the array skips this block for the frame, so a
                     // short last block can end up with fewer pixels set.
                     if ((pos = (nextRandomByte() >> shift) + block) < length) {
                        // The probe walks forward and wraps to the block start, so it never leaves
                        // the block. Each frame marks at most one slot per block and frames stop
                        // at step, so a full block always keeps a free slot for this loop to find.
                        while (blocked[layer][pos]) {
                           pos++;
                           if (pos == block + step) {
                              pos = block;
                           }
                        }
                        if (eventDone[layer]) {
                           eventData[layer][pos] = eventSteps[layer][pos];
                        } else {
                           byte colorIndex;
                           // Colour index 0 leaves the pixel as it is. eventX picks a bank of 16
                           // entries: eventX 2 and index 5 read pal[37].
                           if ((colorIndex = frameData[eventCounters[layer]][pos]) != 0) {
                              eventData[layer][pos] = pal[(eventX[layer] << 4) + colorIndex];
                           }
                        }
                        // The mark stops later frames from writing this slot again.
                        blocked[layer][pos] = true;
                     }
                  }
                  eventFlags[layer]++;
               }
               break;
            case 2:
               // pixels vanish at random spots, one per block each frame
               if (eventFlags[layer] == 0) {
                  if (eventDone[layer]) {
                     // This assigns the same array, not a copy, so the pixels cleared below are
                     // also cleared in eventSteps[layer].
                     eventData[layer] = eventSteps[layer];
                  } else {
                     decodeLayer(layer);
                  }
               }
               if (eventFlags[layer] < 1 << eventLinks[layer]) {
                  int step = 1 << eventLinks[layer];
                  int shift = 8 - eventLinks[layer];
                  int length = eventData[layer].length;
                  for (int block = 0; block < length; block += step) {
                     int pos;
                     if ((pos = (nextRandomByte() >> shift) + block) < length) {
                        while (blocked[layer][pos]) {
                           pos++;
                           if (pos == block + step) {
                              pos = block;
                           }
                        }
                        eventData[layer][pos] = 0;
                        blocked[layer][pos] = true;
                     }
                  }
                  if (++eventFlags[layer] == step) {
                     removeLayer(layer);
                  }
               }
               break;
            case 3:
               // image is revealed from top to bottom, slice by slice
               if (eventFlags[layer] < eventLinks[layer]) {
                  int width = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 2] & 0xff;
                  int height;
                  int sliceSize;
                  // The last two bytes of the frame hold width and height, unsigned. Slice height
                  // is rounded up: height 100 and eventLinks 8 give (100+7)/8 = 13 rows, so width
                  // 40 gives 520 pixels per slice, and frame k starts at 520*k.
                  int start = (sliceSize = ((height = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 1] & 0xff)
                        + eventLinks[layer] - 1) / eventLinks[layer] * width) * eventFlags[layer];
                  int pos;
                  // The loop runs 4 rows past the slice. In that overlap, the extra += 2 means
                  // only every third pixel is written, which leaves a thin edge for the next slice
                  // to fill in.
                  for (int offset = 0; offset < sliceSize + (width << 2) && (pos = start + offset) < eventData[layer].length;
                        offset++) {
                     if (eventDone[layer]) {
                        eventData[layer][pos] = eventSteps[layer][pos];
                     } else {
                        byte colorIndex;
                        if ((colorIndex = frameData[eventCounters[layer]][pos]) != 0) {
                           eventData[layer][pos] = pal[(eventX[layer] << 4) + colorIndex];
                        }
                        if (offset >= sliceSize) {
                           offset += 2;
                        }
                     }
                  }
                  eventFlags[layer]++;
               }
               break;
            case 4:
               // image is wiped out from bottom to top, slice by slice
               if (eventFlags[layer] == 0) {
                  if (eventDone[layer]) {
                     // This shares the array with eventSteps[layer], as in case 2, so the wipe
                     // clears both.
                     eventData[layer] = eventSteps[layer];
                  } else {
                     decodeLayer(layer);
                  }
               }
               if (eventFlags[layer] < eventLinks[layer]) {
                  int width = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 2] & 0xff;
                  int height;
                  int sliceSize;
                  int start;
                  int pos;
                  // Slices run from the last one up to the first. Every slice except the top one
                  // also clears the 4 rows above it, starting at -4*width.
                  for (int offset = (start = (sliceSize = ((height = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 1] & 0xff)
                           + eventLinks[layer] - 1) / eventLinks[layer]
                        * width) * (eventLinks[layer] - 1 - eventFlags[layer])) == 0 ? 0 : 0 - (width << 2); offset < sliceSize
                        && (pos = start + offset) < eventData[layer].length; offset += 2) {
                     if (pos >= 0) {
                        // In the 4-row margin the extra += 2 makes the step 4, so only 2 of every
                        // 4 pixels are cleared there. Inside the slice, every pixel pair is
                        // cleared.
                        if (offset < 0) {
                           offset += 2;
                        }
                        eventData[layer][pos + 1] = 0;
                        eventData[layer][pos] = 0;
                     }
                  }
                  if (++eventFlags[layer] == eventLinks[layer]) {
                     removeLayer(layer);
                  }
               }
               break;
            case 5:
               // pixels appear in interleaved columns
               if (eventFlags[layer] < 1 << eventLinks[layer]) {
                  // On frame k, positions k, k+step, k+2*step and so on are filled. With step 4,
                  // frame 1 fills 1, 5, 9. After step frames every pixel has been covered once.
                  int step = 1 << eventLinks[layer];
                  int length = eventData[layer].length;
                  int pos;
                  for (int block = 0; block < length && (pos = eventFlags[layer] + block) < length; block += step) {
                     if (eventDone[layer]) {
                        eventData[layer][pos] = eventSteps[layer][pos];
                     } else {
                        byte colorIndex;
                        if ((colorIndex = frameData[eventCounters[layer]][pos]) != 0) {
                           eventData[layer][pos] = pal[(eventX[layer] << 4) + colorIndex];
                        }
                     }
                  }
                  eventFlags[layer]++;
               }
               break;
            case 6:
               // pixels vanish in interleaved columns
               if (eventFlags[layer] == 0) {
                  if (eventDone[layer]) {
                     // This shares the array with eventSteps[layer], as in case 2, so the clears
                     // also hit eventSteps[layer].
                     eventData[layer] = eventSteps[layer];
                  } else {
                     decodeLayer(layer);
                  }
               }
               if (eventFlags[layer] < 1 << eventLinks[layer]) {
                  int step = 1 << eventLinks[layer];
                  int length = eventData[layer].length;
                  int pos;
                  for (int block = 0; block < length && (pos = eventFlags[layer] + block) < length; block += step) {
                     eventData[layer][pos] = 0;
                  }
                  if (++eventFlags[layer] == step) {
                     removeLayer(layer);
                  }
               }
               break;
            case 7:
               // wave effect: the layer is rendered once into the off-screen buffer
               if (eventFlags[layer] == 0) {
                  int width = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 2] & 0xff;
                  int height = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 1] & 0xff;
                  if (!eventDone[layer]) {
                     decodeLayer(layer);
                  }
                  // The buffer is created only once, so its size comes from the first wave layer
                  // that needed it.
                  if (screenBuffer == null) {
                     screenBuffer = Image.createImage(width, height);
                     bufferGraphics = screenBuffer.getGraphics();
                  }
                  bufferDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                  bufferDirectGraphics.drawPixels(eventData[layer], true, 0, width, 0, 0, width, height, colorTable[0], 8888);
               }
               // The frame count wraps at 36 to match the 36-entry table used in paintLayers. The
               // layer is redrawn into the buffer each time it wraps to 0.
               if (++eventFlags[layer] == 36) {
                  eventFlags[layer] = 0;
               }
               break;
            case 8:
            case 12:
               if (eventFlags[layer] == 0) {
                  if (eventDone[layer]) {
                     eventData[layer] = eventSteps[layer];
                  } else {
                     decodeLayer(layer);
                  }
               }
               if (eventFlags[layer] < eventLinks[layer]) {
                  eventFlags[layer]++;
               }
               break;
            case 9:
               // jitter around the target position
               if (eventFlags[layer] == 0) {
                  if (!eventDone[layer]) {
                     decodeLayer(layer);
                  }
                  eventFlags[layer]++;
               }
               // The layer is placed at target - eventLinks plus a random value mod 2*eventLinks.
               // eventLinks must not be 0. With eventLinks 3 the offset is -3..2 if the byte is
               // non-negative.
               eventY[layer] = eventHeights[layer] - eventLinks[layer] + nextRandomByte() % (eventLinks[layer] << 1);
               angles[layer] = eventTimers[layer] - eventLinks[layer] + nextRandomByte() % (eventLinks[layer] << 1);
               break;
            case 10:
               // glide towards the target position
               if (eventFlags[layer] == 0) {
                  decodeLayer(layer);
               }
               if (eventFlags[layer] < eventLinks[layer]) {
                  int remaining = eventLinks[layer] - eventFlags[layer];
                  // The layer moves 1/remaining of the gap each frame, and the last frame divides
                  // by 1, so it lands exactly on target. For example, a gap of 90 over 3 frames
                  // moves 30, then 60/2 = 30, then 30/1 = 30.
                  eventY[layer] += (eventHeights[layer] - eventY[layer]) / remaining;
                  angles[layer] += (eventTimers[layer] - angles[layer]) / remaining;
                  eventFlags[layer]++;
               }
               break;
            case 11:
               // silhouette appears in interleaved columns
               if (eventFlags[layer] < 1 << eventLinks[layer]) {
                  int step = 1 << eventLinks[layer];
                  int length = eventData[layer].length;
                  int pos;
                  for (int block = 0; block < length && (pos = eventFlags[layer] + block) < length; block += step) {
                     if (eventDone[layer]) {
                        eventData[layer][pos] = eventSteps[layer][pos];
                     } else {
                        byte colorIndex;
                        if ((colorIndex = frameData[eventCounters[layer]][pos]) != 0) {
                           // Every non-transparent pixel becomes opaque black, 0xFF000000.
                           eventData[layer][pos] = -16777216;
                        }
                     }
                  }
                  eventFlags[layer]++;
               }
               break;
            case 13:
               // scaled copy that glides towards the target position
               if (eventFlags[layer] == 0) {
                  int width = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 2] & 0xff;
                  int height = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 1] & 0xff;
                  if (!eventDone[layer]) {
                     decodeLayer(layer);
                  }
                  // eventLinks is a scale in 1/256 units, as paintLayers uses it: 128 gives half
                  // size and 256 gives full size.
                  scaleLayer(layer, eventLinks[layer], width, height);
                  // Outside state 1 the unscaled pixels are dropped, and paintLayers draws only
                  // eventSteps for this effect.
                  if (state != 1) {
                     eventData[layer] = null;
                  }
                  eventFlags[layer]++;
                  break;
               }
               if (eventFlags[layer] < counters[layer]) {
                  int remaining = counters[layer] - eventFlags[layer];
                  eventY[layer] += (eventHeights[layer] - eventY[layer]) / remaining;
                  angles[layer] += (eventTimers[layer] - angles[layer]) / remaining;
                  eventFlags[layer]++;
               }
               break;
            case 14:
               {
                  // For effect 14, eventData holds parameters, not pixels: [0] shape, [1] motion,
                  // [2] colour or name index, [3] and [4] size.
                  switch (eventData[layer][1]) {
                     case 1:
                        if (eventFlags[layer] < eventLinks[layer]) {
                           int remaining = eventLinks[layer] - eventFlags[layer];
                           eventY[layer] += (eventHeights[layer] - eventY[layer]) / remaining;
                           angles[layer] += (eventTimers[layer] - angles[layer]) / remaining;
                           eventFlags[layer]++;
                        }
                        // Inside this switch, continue moves straight to the next layer.
                        continue;
                     default:
                        continue;
                  }
               }
            default:
               break;
         }
      }
   }

   private void slideLayersOut(int steps) {
      for (int layer = 1; layer < activeCount; layer++) {
         moveLayer(layer, steps + 1, -110, 0);
      }
      // This keeps registers[22] in step with the slide, so layers added later by showBaseLayer or
      // the shake use the shifted value.
      registers[22] -= 110;
   }

   private void moveAllLayers(int steps, int dx, int dy) {
      // 30 is added to every dx, so a caller passing -30 gets no horizontal move. registers[22]
      // and registers[23] keep the same offset for layers added later.
      dx += 30;
      for (int layer = 1; layer < activeCount; layer++) {
         moveLayer(layer, steps, dx, dy);
      }
      registers[22] += dx;
      registers[23] += dy;
   }

   private void showBaseLayer(int frame, int effect) {
      setActiveCount(1);
      addLayer(registers[20], registers[21], 0, frame, registers[22], registers[23], effect);
      dirty2 = false;
   }

   /**
    * This resets the frame count and both offsets so the new mode starts from an unshifted
    * position.
    */
   private void startShake(int overlayMode, int hits) {
      this.overlayMode = overlayMode;
      this.hits = hits;
      maxHits = 0;
      combo = 0;
      bonus = 0;
   }

   // Draws the layers up to count, or all of them when count is -1.
   private void paintLayers(int count) {
      graphics.setClip(0, 25, 176, 127);
      if (state == 1 || state == 2) {
         graphics.setClip(0, 0, 176, 208);
      }
      // Layer 0 is skipped when registers[12] is non-zero. A count of -1 means every active layer.
      for (int layer = registers[12] == 0 ? 0 : 1; layer < (count == -1 ? activeCount : count); layer++) {
         int width = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 2] & 0xff;
         int height = frameData[eventCounters[layer]][frameData[eventCounters[layer]].length - 1] & 0xff;
         switch (eventIds[layer]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
               drawRgb(eventData[layer], eventY[layer] + bonus, angles[layer] + combo, width, height);
               break;
            case 7:
               if (screenBuffer == null) {
                  break;
               }
               // each row is shifted by a sine-like table
               for (int row = 0; row < height; row++) {
                  // Each 1-pixel row is clipped and the whole buffer is drawn shifted by the wave.
                  // For example, eventLinks 16 and a table value of 128 give 16*128 >> 8 = 8
                  // pixels. Adding the frame count makes the wave scroll.
                  int waveOffset = eventLinks[layer] * itemCosts[(eventFlags[layer] + row) % 36] >> 8;
                  graphics.setClip(eventY[layer] + bonus, angles[layer] + row + combo, width, 1);
                  graphics.drawImage(screenBuffer, eventY[layer] + waveOffset + bonus, angles[layer] + combo, 0);
               }
               graphics.setClip(0, 0, 176, 208);
               break;
            case 8:
               // pixelate: blocks grow with the frame count
               graphics.setClip(eventY[layer], angles[layer], width, height);
               if (eventFlags[layer] == 0) {
                  break;
               }
               // The block size equals the frame count, so blocks grow. Frame 0 draws nothing, and
               // pixels with zero alpha are skipped.
               for (int y = 0; y < height; y += eventFlags[layer]) {
                  for (int x = 0; x < width; x += eventFlags[layer]) {
                     int pixel = y * width + x;
                     if ((eventData[layer][pixel] & ~0xffffff) != 0) {
                        graphics.setColor(eventData[layer][pixel]);
                        graphics.fillRect(x + eventY[layer] + bonus, y + angles[layer] + combo, eventFlags[layer],
                           eventFlags[layer]);
                     }
                  }
               }
               graphics.setClip(0, 0, 176, 208);
               break;
            case 12:
               // depixelate: blocks shrink until the image is drawn plainly
               graphics.setClip(eventY[layer], angles[layer], width, height);
               if (eventFlags[layer] + 1 >= eventLinks[layer]) {
                  drawRgb(eventData[layer], eventY[layer] + bonus, angles[layer] + combo, width, height);
                  break;
               }
               if (eventFlags[layer] == 0) {
                  break;
               }
               // The block size is eventLinks minus the frame count, so blocks shrink until the
               // plain draw above takes over.
               for (int y = 0; y < height; y += eventLinks[layer] - eventFlags[layer]) {
                  for (int x = 0; x < width; x += eventLinks[layer] - eventFlags[layer]) {
                     graphics.setColor(eventData[layer][y * width + x]);
                     graphics.fillRect(x + eventY[layer] + bonus, y + angles[layer] + combo,
                        eventLinks[layer] - eventFlags[layer], eventLinks[layer] - eventFlags[layer]);
                  }
               }
               graphics.setClip(0, 0, 176, 208);
               break;
            case 13:
               if (eventFlags[layer] > 0) {
                  drawRgb(eventSteps[layer], eventY[layer] + bonus, angles[layer] + combo, width * eventLinks[layer] >> 8,
                     height * eventLinks[layer] >> 8);
               }
               break;
            case 14:
               // primitive shapes and text
               graphics.setClip(0, 0, 176, 208);
               graphics.setColor(eventData[layer][2]);
               switch (eventData[layer][0]) {
                  case 0:
                     graphics.fillRect(eventY[layer], angles[layer], eventData[layer][3], eventData[layer][4]);
                     continue;
                  case 1:
                     graphics.fillArc(eventY[layer], angles[layer], eventData[layer][3], eventData[layer][4], 0, 360);
                     continue;
                  case 2:
                     graphics.setColor(0);
                     // eventData[2] was used as the colour above and is used here as the name
                     // index. The text is drawn black at +1,+1 as a shadow, then white on top.
                     graphics.drawString(characterNames[eventData[layer][2]], eventY[layer] + 1, angles[layer] + 1, 0);
                     graphics.setColor(16777215);
                     graphics.drawString(characterNames[eventData[layer][2]], eventY[layer], angles[layer], 0);
                     continue;
                  default:
                     continue;
               }
            default:
               break;
         }
      }
      graphics.setClip(0, 0, 176, 208);
   }

   // Repaints the loading bar step by step up to the given progress.
   private final void advanceLoading(int target) {
      while (loadProgress < target) {
         loadProgress++;
         needRedraw = true;
         repaint();
         // serviceRepaints blocks until the paint is done, so every 1% step is actually shown.
         serviceRepaints();
      }
      // At 100 the counter wraps to 0, so the next load starts from an empty bar.
      if (loadProgress == 100) {
         loadProgress = 0;
      }
   }

   private void openGameMenu() {
      state = 2;
      registers[35] = 0;
      registers[36] = 0;
   }

   private final void drawLoadingScreen() {
      if (loadImage == null) {
         try {
            loadImage = Image.createImage("/ld");
         } catch (Exception e) {}
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.setColor(5526342);
      graphics.drawRect(13, 101, 149, 5);
      // The bar spans 148 pixels: progress 50 gives 74.
      int barWidth = loadProgress * 148 / 100;
      graphics.setColor(16380875);
      graphics.fillRect(14, 103, barWidth, 2);
      int iconX = 13 + barWidth - 2;
      graphics.setClip(iconX, 88, 6, 13);
      // A 6x13 clip shows one frame of a horizontal strip. The image is shifted left by 6 pixels
      // per frame, so frame 2 shifts it by 12.
      graphics.drawImage(loadImage, iconX - 6 * arrowOffsets[loadProgress & 3], 88, 0);
      needRedraw = false;
      graphics.setClip(0, 0, 176, 208);
   }

   private void paintScreen() {
      if (needRedraw) {
         drawLoadingScreen();
      }
      switch (state) {
         case 0:
            if (background != null) {
               if (levelIndex == 2) {
                  graphics.setColor(0);
               } else {
                  graphics.setColor(16777215);
               }
               graphics.fillRect(0, 0, 176, 208);
               // The shift binds looser than the minus, so this is (176 - w) / 2. For example, w
               // 120 gives 28.
               graphics.drawImage(background, 176 - background.getWidth() >> 1, 208 - background.getHeight() >> 1, 0);
               return;
            }
            break;
         case 1:
            paintLayers(-1);
            if (registers[36] == 1) {
               drawGameMenu();
               return;
            }
            break;
         case 2:
            paintLayers(-1);
            drawStatusBar();
            drawGameMenu();
            drawSoftKeys(0, -1);
            return;
         case 3:
            drawBackdrop();
            paintLayers(-1);
            drawDialogBox(false);
            drawSoftKeys(2, 3);
            return;
         case 4:
            drawTitleMenu();
            drawSoftKeys(0, -1);
            return;
         case 5:
            drawHelpScreen();
            drawSoftKeys(-1, 1);
            return;
         case 6:
            drawAboutScreen();
            drawSoftKeys(-1, 1);
            return;
         case 7:
            drawBackdrop();
            paintLayers(-1);
            drawChoiceList(registers[1], registers[19]);
            return;
         case 8:
            drawBackdrop();
            paintLayers(-1);
            drawChoiceList(cellSizes[registers[19]] - registers[1], registers[19]);
            return;
         case 9:
            if (loaded) {
               return;
            }
            drawBackdrop();
            paintLayers(-1);
            drawDialogBox(false);
            graphics.setColor(5526603);
            drawText(hints[registers[6]], 34, 140, 1);
            graphics.setColor(16447992);
            drawText(hints[registers[6]], 33, 139, 1);
            if (musicPlaying) {
               drawNextPrompt();
            }
            drawSoftKeys(2, 5);
            graphics.setColor(16447992);
            // typewriter output: characters appear one by one, two spaces in a row end the text
            for (int line = 0; line < 2; line++) {
               for (int column = 0; column < this.glyphGrid[line].length; column++) {
                  // The colour is read back after each character, so a marker's colour carries on
                  // to the following characters until another marker matches. When several markers
                  // match, the last one wins.
                  int color = graphics.getColor();
                  graphics.setColor(5526603);
                  graphics.drawChar(this.glyphGrid[line][column], 19 + column * 12 + 1, 157 + line * 14 + 1, 0);
                  graphics.setColor(color);
                  for (int marker = 0; marker < markers.length; marker++) {
                     if (line == markers[marker][0] && column == markers[marker][1]) {
                        graphics.setColor(markers[marker][2]);
                     }
                  }
                  graphics.drawChar(this.glyphGrid[line][column], 19 + column * 12, 157 + line * 14, 0);
                  if (line * 11 + column + 1 >= 1 * frameTimer) {
                     return;
                  }
                  if (this.glyphGrid[line][column] == ' ') {
                     if (blinkToggle) {
                        musicPlaying = true;
                        blinkToggle = false;
                        return;
                     }
                     blinkToggle = true;
                  } else {
                     blinkToggle = false;
                  }
               }
            }
            musicPlaying = true;
            return;
         case 10:
            drawDialogBox(false);
            if (gameOver) {
               drawEndingPrompt(false);
            }
            drawSoftKeys(0, -1);
            return;
         case 11:
            drawConfirmScreen();
            drawSoftKeys(2, -1);
            return;
         case 12:
            drawDialogBox(false);
            if (gameOver) {
               drawEndingPrompt(true);
            }
            drawSoftKeys(0, -1);
            return;
         case 13:
            drawRankingScreen(true);
            drawSoftKeys(4, 1);
            return;
         case 14:
            drawRankingScreen(false);
            drawSoftKeys(-1, 1);
            return;
         case 15:
            {
               drawTextBackground();
               graphics.setColor(5526603);
               drawWrappedText(playerName, gameStatus, 21, 31, 136, 150, true);
               graphics.setColor(16447992);
               // Only the second pass's return value is kept; the shadow pass draws the same text.
               itemCount = drawWrappedText(playerName, gameStatus, 20, 30, 136, 150, true);
               drawScrollBar();
               drawSoftKeys(0, -1);
               return;
            }
         case 17:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            itemCount = drawWrappedText(names[menuItem], 0, 13, menuY, 150, 1000, true);
            break;
         case 18:
            drawTextBackground();
            graphics.setColor(16447992);
            itemCount = drawWrappedText(new StringBuffer("\u76ee\u524d\u4f7f\u7528\u7684\u540d\u5b57\uff1a\n\n").append(defaultName)
                  .append("\n\n\u6309\u6570\u5b57\u952e5\u66f4\u6539\u540d\u5b57\uff0c\u6309\u201c\u7ee7\u7eed\u201d\u8fdb\u5165\u6e38\u620f\u3002")
                  .toString(), gameStatus, 13, 30, 150, 155, true);
            drawScrollBar();
            drawSoftKeys(5, -1);
            return;
         default:
            break;
      }
   }

   // Randomly adds one more particle, up to 15.
   private void spawnParticle() {
      if (nextRandomByte() < 128) {
         return;
      }
      // The arrays must hold at least 15 entries.
      if (particleCount < 15) {
         particleX[particleCount] = nextRandomByte();
         // A start past the right edge gets a y in the upper area, 0..127 for a byte below 256.
         // Otherwise it starts just above the screen at -10.
         if (particleX[particleCount] > 176) {
            particleY[particleCount] = nextRandomByte() >> 1;
         } else {
            particleY[particleCount] = -10;
         }
         // For a byte below 256, vx is -8..-5 and vy is 6..13.
         particleVX[particleCount] = -8 + (nextRandomByte() >> 6);
         particleVY[particleCount] = 6 + (nextRandomByte() >> 5);
         // Type 3 comes up here and also from the >> 6 branch, which gives 0..3.
         if (nextRandomByte() < 32) {
            particleType[particleCount] = 3;
         } else {
            particleType[particleCount] = nextRandomByte() >> 6;
         }
         lineColors[particleCount] = 0;
         particleCount++;
      }
   }
}
