/*
 * Static helpers shared across the game: integer geometry on four-int rectangles, a 48-bit linear
 * congruential random generator, an in-place key/value quicksort, a drifting particle field,
 * cached number and clock text, and a full-screen colour fade. Nearly all state sits in static
 * fields and nothing is synchronized. drawRepeated keeps scratchBuffer filled between calls,
 * drawNumber and drawClock share timeText, and sortPairs holds its arrays in fields for one sort.
 * Particles are started with initParticles, advanced by updateParticles each frame and drawn by
 * drawParticles. The fade is set with setFade, advanced by stepFade and painted by drawFade
 * through drawRepeated.
 */
package unnamed;

import java.io.IOException;

/**
 * Miscellaneous static helpers: rectangles, pseudo-random numbers, sorting, particles, number text and screen fades.
 */
public final class Util implements UiLayout {
    public static byte[] dirX;
    public static byte[] dirY;

    /**
     * Pixel buffer for drawRepeated. It must be allocated before any drawRepeated or drawFade
     * call, and its length divided by the row width sets how many rows go out per blit.
     */
    public static int[] scratchBuffer;

    /**
     * Colour and row width that scratchBuffer currently holds, so drawRepeated can skip refilling
     * it.
     */
    private static int fillValue;
    private static int fillStride;

    static int[] bounds;
    // A scratch rectangle for one call, such as Sprite's bounds pass.
    static int[] tempRect;
    private static long randomSeed;

    static TextBuffer emptyText;

    /**
     * The arrays being sorted by sortPairs, held here only during one call so quickSort and
     * swapSortEntries need no array parameters.
     */
    private static int[] sortKeys;
    private static int[] sortValues;

    /**
     * 0 means no particles are active. 1 adds one particle per update until 100 exist, then 2
     * keeps them all cycling. In 3 dying particles are removed rather than respawned, and the
     * state drops to 0 when none remain.
     */
    private static int particleState;
    private static int particleCount;

    /**
     * Positions and velocities are 16.16 fixed point, so one screen pixel is 65536 units; life
     * counts updates left.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;

    private static TextBuffer timeText;
    private static TextBuffer labelText;

    /**
     * Last values formatted into timeText and labelText, so text is rebuilt only when they change;
     * they start at -1.
     */
    private static int cachedTime;
    private static int cachedX;
    private static int cachedY;
    private static int cachedStyle;

    /**
     * fadeLevel runs from 0 (no overlay) to fadeMax (full overlay). fadeIn picks the direction
     * stepFade moves it, and fadeReverse picks a black rather than a white overlay.
     */
    public static int fadeLevel;
    public static boolean fadeReverse;
    public static int fadeMax;
    public static boolean fadeIn;

    static {
        dirX = new byte[]{0, 1, 1, 1, 0, -1, -1, -1};
        dirY = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1};
        fillValue = 0;
        fillStride = 0;
        bounds = new int[4];
        tempRect = new int[4];
        randomSeed = 0;
        emptyText = new TextBuffer("");
        sortKeys = null;
        sortValues = null;
        timeText = new TextBuffer(64, 1);
        labelText = new TextBuffer(64, 1);
        cachedTime = -1;
        cachedX = -1;
        cachedY = -1;
        cachedStyle = -1;
        fadeReverse = false;
        fadeMax = 20;
        fadeIn = false;
    }

    /**
     * Approximates the Euclidean length of (dx, dy) without a square root, as about 0.96 times the
     * larger component plus 0.40 times the smaller. The result is never negative, since both
     * components are made positive first.
     */
    public static int approxDistance(int dx, int dy) {
        int scratch = 0;
        scratch = 0;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int minor;
        int major;
        int scaled;
        if (dx < dy) {
            minor = dx;
            major = dy;
        } else {
            minor = dy;
            major = dx;
        }

        // The shifts sum to 246*major + 102*minor, and >> 8 divides by 256. For dx 3, dy 4: (246*4
        // + 102*3) >> 8 = 1290 >> 8 = 5.
        scaled = (major << 8) + (major << 3) - (major << 4) - (major << 1) + (minor << 7) - (minor << 5) + (minor << 3) - (minor << 1);
        return scaled >> 8;
    }

    /**
     * Fills a width-by-height area with one ARGB colour. It fills scratchBuffer with as many whole
     * rows of that colour as fit and draws that block repeatedly down the area. If a single row
     * does not fit in the buffer, nothing is drawn.
     */
    static void drawRepeated(GfxPainter painter, int color, int x, int y, int width, int height) {
        int rowsPerBlit = scratchBuffer.length / width;
        if (rowsPerBlit == 0) {
            return;
        }
        if (rowsPerBlit > height) {
            rowsPerBlit = height;
        }

        // Only whole rows are filled: with a 10000-int buffer and width 240, rowsPerBlit is 41 and
        // fillLength is 9840.
        int fillLength = scratchBuffer.length / width * width;
        int row;
        // The buffer fill is kept between calls and redone only when the colour or row width
        // changes, so the buffer must not be written elsewhere without also changing fillValue or
        // fillStride. It covers every whole row the buffer holds, so a later, taller call finds
        // them filled.
        if (fillValue != color || fillStride != width) {
            fillValue = color;
            fillStride = width;

            int value = color;
            int step = 0;
            int[] buffer = scratchBuffer;
            int length = fillLength;
            if (fillLength > 0) {
                buffer[0] = value;
            }

            // Fills by doubling: each pass copies the already filled prefix right after itself, so
            // n entries take about log2(n) arraycopy calls. The last copy is cut to what remains.
            for (step = 1; step < length; step += step) {
                System.arraycopy(buffer, 0, buffer, step, length - step < step ? length - step : step);
            }
        }

        // Draws full blocks while another full block still fits, and the call below draws the
        // rest. With height 100 and 41 rows per blit, rows 0 and 41 are full blocks and row 82
        // gets the last 18.
        for (row = 0; row + rowsPerBlit < height; row += rowsPerBlit) {
            painter.drawRgbPixels(scratchBuffer, width, x, y + row, width, rowsPerBlit, true);
        }

        painter.drawRgbPixels(scratchBuffer, width, x, y + row, width, height - row, true);
    }

    /**
     * Rectangles are int[4] as left, top, right, bottom. The inverted values make an empty start,
     * so a unionRect with any rectangle inside ±1024 yields that rectangle, which lets it begin a
     * bounding-box accumulation.
     */
    public static void initRect(int[] rect) {
        rect[0] = 1024;
        rect[1] = 1024;
        rect[2] = -1024;
        rect[3] = -1024;
    }

    /**
     * Converts position and size to edges: right is x + width and bottom is y + height.
     */
    public static int[] setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;
        return rect;
    }

    public static int[] copyRect(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        dest[3] = src[3];
        return dest;
    }

    /**
     * dest may be the same array as first or second, since each edge is read just before it is
     * written.
     */
    public static void unionRect(int[] dest, int[] first, int[] second) {
        dest[0] = Math.min(first[0], second[0]);
        dest[1] = Math.min(first[1], second[1]);
        dest[2] = Math.max(first[2], second[2]);
        dest[3] = Math.max(first[3], second[3]);
    }

    /**
     * Edges count as inside, so a point exactly on the right or bottom edge is contained.
     */
    public static boolean rectContains(int[] rect, int x, int y) {
        if (x < rect[0] || y < rect[1] || x > rect[2] || y > rect[3]) {
            return false;
        }
        return true;
    }

    /**
     * Rectangles that only share an edge or a corner count as intersecting, because the tests use
     * > rather than >=.
     */
    public static boolean rectsIntersect(int[] first, int[] second) {
        int left = Math.max(first[0], second[0]);
        int top = Math.max(first[1], second[1]);
        int right = Math.min(first[2], second[2]);
        int bottom = Math.min(first[3], second[3]);
        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }

        return true;
    }

    /**
     * Steps a 48-bit linear congruential generator with the same multiplier, increment and mask as
     * java.util.Random. It returns the upper 32 of the 48 bits, so the result can be any int,
     * negatives included.
     */
    public static final int nextRandom() {
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;

        if (randomSeed >= 0L) {
            return (int) (randomSeed >> 16);
        } else {
            return (int) ((randomSeed >> 16) + 131072L);
        }
    }

    /**
     * Returns 0 to bound - 1. bound must be positive; zero makes the % throw ArithmeticException.
     */
    public static final int nextRandomBelow(int bound) {
        return Math.abs(nextRandom()) % bound;
    }

    /**
     * Returns min up to but not including max, and max must exceed min. For example,
     * nextRandomRange(50, 100) gives 50 to 99.
     */
    public static int nextRandomRange(int min, int max) {
        return (min + Math.abs(nextRandom()) % (max - min));
    }

    /**
     * Scrambles the seed with the multiplier as java.util.Random does, so equal seeds replay the
     * same sequence.
     */
    public static void setRandomSeed(long seed) {
        randomSeed = (seed ^ 25214903917L) & 281474976710655L;
    }

    /**
     * Uses the same doubling copy as drawRepeated. For length 5, index 0 is set, then one element
     * is copied to index 1, two to indices 2 and 3, and one to index 4. An empty array is left
     * untouched.
     */
    public static void fillInts(int[] array, int value) {
        int step = 0;
        int offset = 0;
        int[] target = array;
        int length = array.length;
        if (length > 0) {
            target[step + 0] = value;
        }

        for (step = 1; step < length; step += step) {
            System.arraycopy(target, offset, target, offset + step, length - step < step ? length - step : step);
        }
    }

    // Always fills with -1; the value argument is not used.
    public static void fillShorts(short[] array, short value) {
        int step = 0;
        int offset = 0;
        short[] target = array;
        int length = array.length;
        if (length > 0) {
            target[step + 0] = -1;
        }

        for (step = 1; step < length; step += step) {
            System.arraycopy(target, offset, target, offset + step, length - step < step ? length - step : step);
        }
    }

    /**
     * For count above zero, a fresh array of exactly count bytes is read and returned, and the
     * passed buffer is ignored. Otherwise the passed buffer comes back unchanged, possibly null.
     */
    public static byte[] readBytes(DataReader reader, int count, byte[] buffer) throws IOException {
        if (count > 0) {
            buffer = new byte[count];

            for (int index = 0; index < count; ++index) {
                buffer[index] = (byte) reader.read();
            }
        }

        return buffer;
    }

    /**
     * Unlike readBytes, a non-null buffer is reused and must hold at least count entries; a new
     * array is made only when buffer is null.
     */
    public static short[] readShorts(DataReader reader, int count, short[] buffer, int ignored) throws IOException {
        if (count > 0) {
            if (buffer == null) {
                buffer = new short[count];
            }

            for (int index = 0; index < count; ++index) {
                buffer[index] = reader.readShort();
            }
        }

        return buffer;
    }

    /**
     * Sorts keys ascending from index 0 through last inclusive, moving values in step when values
     * is not null. The fields are cleared afterwards, so only one sort may run at a time.
     */
    public static void sortPairs(int[] keys, int[] values, int last) {
        sortKeys = keys;
        sortValues = values;
        quickSort(0, last);
        sortKeys = null;
        sortValues = null;
    }

    /**
     * Lomuto partition with the first element as pivot. The pivot is parked at high and every key
     * <= pivot is swapped to the front. The pivot then moves to store, its final place, and both
     * sides are sorted recursively. Keys equal to the pivot land on the left.
     */
    private static void quickSort(int low, int high) {
        if (high <= low) {
            return;
        }
        int pivotIndex = low;
        int pivot = sortKeys[pivotIndex];
        swapSortEntries(pivotIndex, high);
        int store = low;

        for (int index = low; index < high; ++index) {
            if (sortKeys[index] <= pivot) {
                swapSortEntries(store, index);
                ++store;
            }
        }

        swapSortEntries(store, high);
        quickSort(low, store - 1);
        quickSort(store + 1, high);
    }

    private static void swapSortEntries(int first, int second) {
        int temp = 0;
        temp = sortKeys[first];
        sortKeys[first] = sortKeys[second];
        sortKeys[second] = temp;
        if (sortValues != null) {
            temp = sortValues[first];
            sortValues[first] = sortValues[second];
            sortValues[second] = temp;
        }
    }

    static void setParticleState(int state) {
        particleState = state;
    }

    /**
     * Allocates room for 100 particles and starts in the spawning state with none active;
     * updateParticles then adds one per call.
     */
    static void initParticles() {
        particleX = new int[100];
        particleY = new int[100];
        particleVelX = new int[100];
        particleVelY = new int[100];
        particleLife = new int[100];
        particleState = 1;
        particleCount = 0;

        for (int index = 0; index < particleCount; ++index) {
            resetParticle(index);
        }
    }

    /**
     * Removes every particle at once, unlike state 3, which lets them die out one by one.
     */
    static void stopParticles() {
        particleCount = 0;
        particleState = 0;
    }

    /**
     * Places the particle anywhere on screen with a horizontal speed of up to ±1 pixel per update,
     * a downward speed of 1/8 to 2 pixels, and a life of 50 to 99 updates.
     */
    private static void resetParticle(int index) {
        particleX[index] = nextRandomRange(0, GameScreen.screenWidth << 16);
        particleY[index] = nextRandomRange(0, GameScreen.screenHeight << 16);
        particleVelX[index] = nextRandomRange(-65536, 65536);
        particleVelY[index] = nextRandomRange(8192, 131072);
        particleLife[index] = nextRandomRange(50, 100);
    }

    /**
     * Each update spawns a particle if still filling, then moves every particle. Velocities get a
     * small random nudge, clamped to the ranges resetParticle uses, and particles whose life ran
     * out or that fell below the screen are handled.
     */
    static void updateParticles() {
        if (particleState == 0) {
            return;
        }
        if (particleState == 1) {
            if (particleCount == 100) {
                particleState = 2;
            } else {
                resetParticle(particleCount);
                ++particleCount;
            }
        }

        for (int index = 0; index < particleCount; ++index) {
            // Horizontal velocity wanders by up to a quarter pixel per update, vertical velocity
            // by up to 1/64 pixel.
            int velX = particleVelX[index] + nextRandomRange(-16384, 16384);
            if (velX < -65536) {
                velX = -65536;
            }

            if (velX > 65536) {
                velX = 65536;
            }

            int velY = particleVelY[index] + nextRandomRange(-1024, 1024);
            if (velY < 8192) {
                velY = 8192;
            }

            if (velY > 131072) {
                velY = 131072;
            }

            int[] coords = particleX;
            coords[index] += velX;
            coords = particleY;
            coords[index] += velY;
            particleVelX[index] = velX;
            particleVelY[index] = velY;

            --particleLife[index];
            if (particleLife[index] <= 0 || particleY[index] > GameScreen.screenHeight << 16) {
                // When draining, the last particle moves into this slot and the count shrinks,
                // keeping active particles packed at the front of the arrays.
                if (particleState == 3) {
                    --particleCount;
                    if (particleCount == 0) {
                        particleState = 0;
                    } else {
                        particleX[index] = particleX[particleCount];
                        particleY[index] = particleY[particleCount];
                        particleVelX[index] = particleVelX[particleCount];
                        particleVelY[index] = particleVelY[particleCount];
                        particleLife[index] = particleLife[particleCount];
                    }
                } else {
                    resetParticle(index);
                }
            }
        }
    }

    /**
     * Draws each particle in opaque white, shifted by the camera and wrapped back onto the screen,
     * so the field repeats as the camera moves. Particles with life from 10 to 90 draw as 2x2
     * pixels, others as 1x1.
     */
    static void drawParticles(GfxPainter painter) {
        painter.setColor(-1);
        for (int index = 0; index < particleCount; index++) {
            int screenX = (particleX[index] >> 16) - CameraController.camX;
            // Wraps into 0 through screenWidth inclusive, so a value exactly equal to the width is
            // kept.
            while (screenX > GameScreen.screenWidth) {
                screenX -= GameScreen.screenWidth;
            }
            while (screenX < 0) {
                screenX += GameScreen.screenWidth;
            }
            int screenY = (particleY[index] >> 16) - CameraController.camY;
            while (screenY > GameScreen.screenHeight) {
                screenY -= GameScreen.screenHeight;
            }
            while (screenY < 0) {
                screenY += GameScreen.screenHeight;
            }

            if (particleLife[index] >= 10 && particleLife[index] <= 90) {
                painter.fillRect(screenX, screenY, 2, 2);
            } else {
                painter.fillRect(screenX, screenY, 1, 1);
            }
        }

    }

    /**
     * Draws value without padding through appendNumberBuilder, so the language 3 thousands
     * separator applies.
     */
    public static void drawNumber(int value, int x, int y) {
        // The text is rebuilt only when the value changes; drawClock shares timeText and resets
        // cachedTime, so the clock text is never taken for a number.
        if (cachedTime != value) {
            cachedTime = value;

            timeText.clear();
            timeText = appendNumberBuilder(timeText, cachedTime, 0);
        }
        Font.drawText(timeText, x, y, 0);
    }

    /**
     * Formats totalSeconds as two-digit minutes and seconds and draws it at x, with y fixed at 32.
     * For example, 125 seconds gives 02:05. Minutes are not capped, so 6000 seconds prints 100:00.
     */
    public static void drawClock(int totalSeconds, int x, int unused1, int unused2) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        cachedTime = Integer.MIN_VALUE;

        timeText.clear();

        if (minutes < 10) {
            timeText = appendNumberBuilder(timeText, 0, 0);
        }
        timeText = appendNumberBuilder(timeText, minutes, 0);

        timeText.append(":");

        if (seconds < 10) {
            timeText = appendNumberBuilder(timeText, 0, 0);
        }
        timeText = appendNumberBuilder(timeText, seconds, 0);

        Font.drawText(timeText, x, 32, 0);
    }

    /**
     * Draws first, separator and second as one text, such as 3/10 with a "/" separator. labelText
     * is rebuilt only when either number differs from the last call.
     */
    public static void drawLabel(int first, int second, TextBuffer separator, int x, int y, int anchor) {
        if (cachedX != first || cachedY != second || cachedStyle != 0) {
            cachedX = first;
            cachedY = second;
            cachedStyle = 0;

            labelText.clear();
            labelText = appendNumberBuilder(labelText, cachedX, 0);
            labelText.append(separator);
            labelText = appendNumberBuilder(labelText, cachedY, 0);
        }
        Font.drawText(labelText, x, y, anchor);
    }

    public static TextBuffer appendNumber(TextBuffer text, int value, int digits) {
        // In language 3, values above 999 get a "." thousands separator, e.g. 12045
        // becomes "12.045"; the lower group is padded to three digits.
        if (Font.currentLanguage() == 3 && value > 999) {
            text = appendNumber(text, value / 1000, 0).append(".");
            value %= 1000;
            digits = 3;
        }

        // digits asks for zero padding: 3 pads to three digits and 2 to two, so 7 gives 007 or 07,
        // while 0 adds none. The thousands split recurses, so 1234567 becomes 1.234.567.
        boolean padHundreds = false;
        padHundreds = digits == 3 && value < 100;
        if (padHundreds) {
            text = text.append("0");
            --digits;
        }

        if (digits == 2 && value < 10) {
            text = text.append("0");
        }

        text = text.appendInt(value);
        return text;
    }

    /**
     * Repeats appendNumber step for step, including the thousands split and padding; the two need
     * matching edits to keep numbers formatted alike.
     */
    public static TextBuffer appendNumberBuilder(TextBuffer textBuffer, int value, int digits) {
        if (Font.currentLanguage() == 3 && value > 999) {
            textBuffer = appendNumberBuilder(textBuffer, value / 1000, 0).append(".");
            value %= 1000;
            digits = 3;
        }

        boolean padHundreds = false;
        padHundreds = digits == 3 && value < 100;
        if (padHundreds) {
            textBuffer = textBuffer.append("0");
            --digits;
        }

        if (digits == 2 && value < 10) {
            textBuffer = textBuffer.append("0");
        }

        textBuffer = textBuffer.appendInt(value);
        return textBuffer;
    }


    /**
     * Multiplies before halving, so an odd product is rounded toward zero once: 3 and 5 give 7.
     */
    public static int halfProduct(int first, int second) {
        return second * first / 2;
    }


    /**
     * Maps the offset (dx, toY - fromY) to one of 16 direction values, or to 16 when both parts
     * are within 5 units. The vector is scaled to length 128, and its components are tested
     * against 4 and 32 within its quadrant. Traced: (0, 10) gives 0, (-10, 0) gives 4, (0, -10)
     * gives 8 and (10, 0) gives 12, with the values between filling each quadrant.
     */
    public static int directionIndex(int dx, int fromY, int toY) {
        int dy = -fromY + toY;
        int direction;
        if (Math.abs(dx) <= 5 && Math.abs(dy) <= 5) {
            direction = 16;
        } else {
            // One component exceeds 5 here, so length is at least 6 and the divisions never divide
            // by zero.
            int length = (int) Math.sqrt(dx * dx + dy * dy);
            int normX = (dx << 7) / length;
            int normY = (dy << 7) / length;
            int absX = Math.abs(normX);
            int absY = Math.abs(normY);
            if (dx <= 0 && dy > 0) {
                if (absX <= 4) {
                    direction = 0;
                } else if (absX <= 32) {
                    direction = 1;
                } else if (absX > 32 && absY > 32) {
                    direction = 2;
                } else if (absY >= 4) {
                    direction = 3;
                } else {
                    direction = 4;
                }
            } else if (dx < 0 && dy <= 0) {
                if (absX <= 4) {
                    direction = 8;
                } else if (absX <= 32) {
                    direction = 7;
                } else if (absX > 32 && absY > 32) {
                    direction = 6;
                } else if (absY >= 4) {
                    direction = 5;
                } else {
                    direction = 4;
                }
            } else if (dx >= 0 && dy < 0) {
                if (absX <= 4) {
                    direction = 8;
                } else if (absX <= 32) {
                    direction = 9;
                } else if (absX > 32 && absY > 32) {
                    direction = 10;
                } else if (absY >= 4) {
                    direction = 11;
                } else {
                    direction = 12;
                }
            } else if (absX <= 4) {
                direction = 0;
            } else if (absX <= 32) {
                direction = 15;
            } else if (absX > 32 && absY > 32) {
                direction = 14;
            } else if (absY >= 4) {
                direction = 13;
            } else {
                direction = 12;
            }
        }

        return direction;
    }

    /**
     * Restores the default 20-step fade with no overlay.
     */
    public static void resetFade() {
        fadeLevel = 0;
        fadeReverse = false;
        fadeMax = 20;
        fadeIn = false;
    }

    /**
     * Ignored while GameWorld.loadState is 2. With fadingIn true, fadeLevel starts at 0 and
     * stepFade raises it; with false, it starts at steps and stepFade lowers it.
     */
    public static void setFade(boolean fadingIn, int steps, boolean reverse) {
        if (GameWorld.loadState == 2) {
            return;
        }
        fadeReverse = reverse;
        fadeIn = fadingIn;
        fadeMax = steps;
        if (fadingIn) {
            fadeLevel = 0;
        } else {
            fadeLevel = fadeMax;
        }
    }

    /**
     * Moves fadeLevel by two per call inside the range and by one beyond it, without stopping.
     * With fadeMax 20, rising gives 2, 4 … 20, 21, 22; falling from 20 gives 18 … 2, 0, -1.
     */
    public static void stepFade() {
        if (fadeIn) {
            if (++fadeLevel <= fadeMax) {
                ++fadeLevel;
            }
        } else if (--fadeLevel > 0) {
            --fadeLevel;
        }

    }

    /**
     * Overlay alpha is 255 * fadeLevel / fadeMax, so level 10 of 20 gives 127. It is clamped for
     * levels past fadeMax, and levels at or below 0 draw nothing. fadeReverse gives black at that
     * alpha, otherwise white. fadeMax must be nonzero whenever fadeLevel is positive.
     */
    public static void drawFade(GfxPainter painter) {
        if (fadeLevel <= 0) {
            return;
        }
        int alpha = 255 * fadeLevel / fadeMax;
        if (alpha > 255) {
            alpha = 255;
        }
        drawRepeated(painter, fadeReverse ? alpha << 24 : alpha << 24 | 0xffffff, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }


}
