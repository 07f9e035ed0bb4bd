/*
 * Shared static tables for colour ramps and light records. Light records are 7 shorts long in
 * lightData. Entries 1 to 3 give a sprite frame and position used to clip the map view, and entry
 * 5 decides whether a record is free.
 */
package unnamed;

public final class RenderTables
    implements UiLayout
{

    /**
     * Fills 256 steps from black to (rampRed, rampGreen, rampBlue), packed in 9-bit fields at bits 18, 9 and 0; e.g. rampRed
     * = 255 at step 255 gives 255 << 18.
     */
    static void buildColorRamp(int rampIndex, int rampRed, int rampGreen, int rampBlue)
    {
        for(int rampStep = 0; rampStep < 256; rampStep++)
        {
            // Integer division rounds down. For example, rampRed = 200 at step 128 gives 25600 /
            // 255 = 100.
            int stepRed = rampRed * rampStep / 255;
            int stepGreen = rampGreen * rampStep / 255;
            int stepBlue = rampBlue * rampStep / 255;
            // colorTable must already hold a row at rampIndex with at least 256 entries.
            colorTable[rampIndex][rampStep] = stepRed << 18 | stepGreen << 9 | stepBlue;
        }

    }

    static void clipToLight(int lightOffset, boolean unusedFlag)
    {
        short lightFrame = lightData[lightOffset + 1];
        short lightLeft = lightData[lightOffset + 2];
        short lightTop = lightData[lightOffset + 3];
        // Bounds of the frame from sprite set 3 are computed at (lightLeft, lightTop) and left in
        // Sprite.bounds, which becomes the map clip.
        SpriteTable.entries[3].computeBounds(lightFrame, lightLeft, lightTop, 0);
        MapView.setClip(Sprite.bounds);
    }

    static int findFreeLightSlot()
    {
        // Offset 504 is record 72 at 7 shorts per record. The scan covers records 72 to 99 and
        // returns the first record whose entry 5 is zero or negative.
        int lightOffset = 504;
        for(int j = 72; j < 100; j++)
        {
            if(lightData[lightOffset + 5] <= 0)
                return lightOffset;
            lightOffset += 7;
        }

        // Returns -1 when all 28 records are in use. Callers receive an array offset, not a record
        // index.
        return -1;
    }

    public static byte blendTable[];
    public static int fillColor;
    public static int lightOffsetX;
    public static short lightData[];
    public static int rampColors[];
    public static int unitPixels[];
    public static int overlayPixels[];
    public static int lightOffsetY;
    public static int rampColorCount;
    public static short lightCount;
    public static int colorTable[][];
}
