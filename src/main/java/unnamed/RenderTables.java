package unnamed;

public final class RenderTables
    implements UiLayout
{

    /**
     * Fills 256 steps from black to (j, k, l), packed in 9-bit fields at bits 18, 9 and 0; e.g. j
     * = 255 at step 255 gives 255 << 18.
     */
    static void buildColorRamp(int i, int j, int k, int l)
    {
        for(int i1 = 0; i1 < 256; i1++)
        {
            int j1 = j * i1 / 255;
            int k1 = k * i1 / 255;
            int l1 = l * i1 / 255;
            colorTable[i][i1] = j1 << 18 | k1 << 9 | l1;
        }

    }

    static void focusUnit(int i, boolean flag)
    {
        short word0 = unitData[i + 1];
        short word1 = unitData[i + 2];
        short word2 = unitData[i + 3];
        SpriteTable.entries[3].computeBounds(word0, word1, word2, 0);
        MapView.setClip(Sprite.bounds);
    }

    /**
     * Entries are 7 shorts wide and search begins at entry 72 (offset 504); an entry is free when
     * its sixth field is at most 0.
     */
    static int findFreeUnitSlot()
    {
        int i = 504;
        for(int j = 72; j < 100; j++)
        {
            if(unitData[i + 5] <= 0)
                return i;
            i += 7;
        }

        return -1;
    }

    public static byte tileData[];
    public static int rowCount;
    public static int colCount;
    public static short unitData[];
    public static int cellIds[];
    public static int cellX[];
    public static int cellY[];
    public static int scroll;
    public static int cellCount;
    public static short stride;
    public static int colorTable[][];
}
