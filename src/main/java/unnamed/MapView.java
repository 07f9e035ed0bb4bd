package unnamed;

public final class MapView implements UiLayout {

    // ---- tile map ----
    private static int tileCount;                 // number of entries in tileTable
    private static short[] tileTable;             // atlas tile id per tile index
    public static byte[] tileData;                // per-tile [tile index, flag] pairs
    public static int widthTiles;                 // map width in tiles
    public static int heightTiles;                // map height in tiles
    private static int tileTotal;                 // total tiles (widthTiles*heightTiles)
    public static int pixelWidth;                 // map width in pixels
    public static int pixelHeight;                // map height in pixels
    public static int blocksWide;                 // 64px blocks across
    public static int blocksHigh;                 // 64px blocks down

    // ---- cell grid: 8px cells, one byte per cell ----
    public static byte[] cells;                   // cell grid
    public static int cellCols;                   // cell columns
    public static int cellRows;                   // cell rows
    public static int cellCount;                  // total cells (cols*rows)

    public static int activeLayer = -1;           // SpriteTable.entries index used to draw tiles
    static int resultX;                           // findFreeCell result x (cell units)
    static int resultY;                           // findFreeCell result y (cell units)
    private static int[] dirX = { 0, -1, 0, 1, -1, -1, 1, 1 }; // neighbour x offsets
    private static int[] dirY = { -1, 0, 1, 0, -1, 1, 1, -1 }; // neighbour y offsets
    private static int[] clipRect = new int[ 5 ];   // [x,y,x2,y2,(pad)] union bounds
    private static boolean clipDirty = false;   // set by setClip, consumed by redrawClip

    // ---- view buffer ----
    public static ImageCanvas sourceImage;  // wrapped view buffer image
    public static ImageCanvas cacheImage;   // minimap image (lazy)
    private static GfxPainter cacheGraphics;   // painter over cacheImage (lazy)
    public static GfxPainter graphics;         // painter the view buffer is drawn with
    public static boolean forceRedraw;      // forces a full view reset on the next updateView
    private static int offsetX;                  // wrap offset x
    private static int offsetY;                 // wrap offset y
    private static int lastX;                 // last drawn world x
    private static int lastY;                 // last drawn world y
    private static int originX;                 // origin world x
    private static int originY;                 // origin world y
    public static int viewWidth;                // view width
    public static int viewHeight;                // view height
    private static int dirtyCount;                     // live entries in dirtyRects
    private static FrameRect[] dirtyRects = new FrameRect[ 24 ];
    private static int scrollState;                 // dirty rect count after the horizontal scroll, -1 after a full reset

    /**
     * ---- FREE MAP DATA ----
     * Drops the tile table, tile data and cell grid and forces gc.
     */
    static void releaseTiles() {
        tileTable = null;
        tileData  = null;
        cells = null;
        // Cells are dropped here as well, so loadCells must run again before any cell lookup.
        System.gc();
    }

    /**
     * ---- TILE MAP LOAD ----
     * Reads the tile layer index, the tile id table, the map size in tiles and
     * the per-tile [tile index, flag] pairs, and derives the pixel and 64px-block
     * dimensions. Errors are swallowed.
     */
    static void loadTiles( int id ) {

        try {
            DataReader r = new DataReader( id );

            // The first byte indexes SpriteTable.counts, and that value is then used as an index
            // into SpriteTable.entries.
            activeLayer = SpriteTable.counts[r.read()];
            // Any read or allocation failure leaves the fields set up to that point and is
            // ignored.
            tileCount = r.read() & 255;
            tileTable = new short[ tileCount ];

            for (int tileSlot = 0; tileSlot < tileCount; ++tileSlot)
                tileTable[ tileSlot ] = r.readShort();

            widthTiles = r.read() & 255;
            heightTiles = r.read() & 255;
            tileTotal = widthTiles * heightTiles;
            // Tiles are 32px. For example, 10 tiles make 320px, which is 5 blocks of 64px when
            // rounded up.
            pixelWidth = widthTiles << 5;
            pixelHeight = heightTiles << 5;
            blocksWide = (pixelWidth + 64) - 1 >> 6;
            blocksHigh = (pixelHeight + 64) - 1 >> 6;
            // Each tile takes 2 bytes: a tileTable index (255 means empty) and a flags byte.
            tileData = Util.readBytes( r, tileTotal << 1, null );

            r.close();
            System.gc();
        } catch ( Exception ignored ) {
        }
    }

    /**
     * ---- FREE CELLS ----
     * Drops the cell grid and calls gc.
     */
    static void releaseCells() {
        cells = null;
        System.gc();
    }

    /**
     * ---- CELL GRID LOAD ----
     * Skips two shorts, reads cols/rows bytes, allocates cols*rows cells and
     * unpacks 4-bit cell values, two cells per byte (low nibble first).
     * Errors are swallowed.
     */
    static void loadCells( final int id ) {

        try {
            DataReader r = new DataReader( id );
            r.readShort();
            r.readShort();

            cellCols = r.read() & 255;
            cellRows = r.read() & 255;
            cells = new byte[ cellCount = cellCols * cellRows ];
            int rowOffset = 0;
            int packed = 0;

            // Each row starts on a fresh byte, so with an odd column count the high nibble of the
            // row's last byte is unused.
            for (int row = 0; row < cellRows; row++) {
                boolean readNext = true;

                for (int col = 0; col < cellCols; col++) {
                    if (readNext)
                        packed = r.read();

                    readNext = !readNext;
                    cells[ rowOffset + col ] = (byte) (packed & 15);
                    packed >>= 4;
                }

                rowOffset += cellCols;
            }

            r.close();
            System.gc();
        } catch ( Exception ignored ) {
        }
    }

    /**
     * ---- PIXEL-TO-CELL LOOKUP ----
     * Converts world pixel coordinates to a cell value; returns 15 if out of
     * map bounds, otherwise the byte value & 0x7F.
     */
    static int cellAtPixel( final int x, final int y ) {

        // Cells are 8px squares. Out of range gives 15, which findFreeCell treats as blocked.
        return x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight
                ? 15
                : cells[ ((y >> 3) * cellCols) + (x >> 3) ] & 127;
    }

    /**
     * ---- CELL GRID LOOKUP ----
     * Returns the cell value at column/row; 15 if out of bounds.
     */
    static int cellAt( final int x, final int y ) {

        return x >= 0 && y >= 0 && x < cellCols && y < cellRows
                ? cells[ (y * cellCols) + x ] & 127
                : 15;
    }

    /**
     * ---- CELL GRID WRITE ----
     * Writes a 7-bit cell value at column/row; no-op if out of bounds.
     */
    static void setCell( final int x, final int y, final int value ) {
        if (x < 0 || y < 0 || x >= cellCols || y >= cellRows)
            return;

        // Only the low 7 bits are kept, matching the & 127 on reads.
        cells[ (y * cellCols) + x ] = (byte) (value & 127);
    }

    /**
     * ---- LINE OF SIGHT ----
     * Bresenham walk between the cells of two actors; cells covered by either
     * actor's own bounds are skipped, any other cell above `limit` blocks the line.
     */
    static boolean hasLineOfSight( final Actor from, final Actor to, final int limit ) {
        int x0 = from.posX / 8;
        int y0 = from.posY / 8;
        int x1 = to.posX / 8;
        int y1 = to.posY / 8;
        boolean steep;
        // For steep lines the axes are swapped so the walk always steps along x. The cell index
        // then steps by cellCols per x step and by 1 per y step.
        if (steep = Math.abs( y0 - y1 ) > Math.abs( x0 - x1 ))
        {
            int swap = x0;
            x0 = y0;
            y0 = swap;
            swap = x1;
            x1 = y1;
            y1 = swap;
        }

        // The endpoints are ordered so x increases. The loop stops before x1, so the target cell
        // itself is never tested.
        if (x0 > x1)
        {
            int swap = x0;
            x0 = x1;
            x1 = swap;
            swap = y0;
            y0 = y1;
            y1 = swap;
        }

        int deltaX = x1 - x0;
        int deltaY = Math.abs( y1 - y0 );
        int error = deltaX / 2;
        int stepY = y0 < y1 ? 1 : -1;
        int y = y0;
        int cellIndex;
        int rowStep;
        if (steep)
        {
            cellIndex = x0 * cellCols + y;
            rowStep = stepY;
        }
        else
        {
            cellIndex = y * cellCols + x0;
            rowStep = stepY * cellCols;
        }

        for (int x = x0; x < x1; x++)
        {
            boolean inside = false;

            // Cells under the source's or target's own footprint are ignored, so an actor's own
            // area does not block the line. For kind 6 the footprint comes from
            // buildingRegionInfo, indexed by type times 4: x offset, y offset, then width and
            // height in cells.
            if (from.kind == 6)
            {
                Creature creature = (Creature) from;
                int regionBase = creature.type << 2;
                int left = (from.posX + GameWorld.buildingRegionInfo[ regionBase ]) / 8;
                int top = (from.posY + GameWorld.buildingRegionInfo[ regionBase + 1 ]) / 8;
                int right = left + GameWorld.buildingRegionInfo[ regionBase + 2 ];
                int bottom = top + GameWorld.buildingRegionInfo[ regionBase + 3 ];
                if (steep)
                {
                    if (y >= left && y <= right && x >= top && x <= bottom)
                        inside = true;
                }
                else if (x >= left && x <= right && y >= top && y <= bottom)
                {
                    inside = true;
                }
            }
            else if (from.kind == 13)
            {
                int[] bounds = from.getBounds();
                if (steep)
                {
                    if (y >= bounds[ 0 ] / 8 && y <= bounds[ 2 ] / 8 && x >= bounds[ 1 ] / 8 && x <= bounds[ 3 ] / 8)
                        inside = true;
                }
                else if (x >= bounds[ 0 ] / 8 && x <= bounds[ 2 ] / 8 && y >= bounds[ 1 ] / 8 && y <= bounds[ 3 ] / 8)
                {
                    inside = true;
                }
            }

            if (to.kind == 6)
            {
                Creature creature = (Creature) to;
                int regionBase = creature.type << 2;
                int left = (to.posX + GameWorld.buildingRegionInfo[ regionBase ]) / 8;
                int top = (to.posY + GameWorld.buildingRegionInfo[ regionBase + 1 ]) / 8;
                int right = left + GameWorld.buildingRegionInfo[ regionBase + 2 ];
                int bottom = top + GameWorld.buildingRegionInfo[ regionBase + 3 ];
                if (steep)
                {
                    if (y >= left && y <= right && x >= top && x <= bottom)
                        inside = true;
                }
                else if (x >= left && x <= right && y >= top && y <= bottom)
                {
                    inside = true;
                }
            }
            else if (to.kind == 13)
            {
                int[] bounds = to.getBounds();
                if (steep)
                {
                    if (y >= bounds[ 0 ] / 8 && y <= bounds[ 2 ] / 8 && x >= bounds[ 1 ] / 8 && x <= bounds[ 3 ] / 8)
                        inside = true;
                }
                else if (x >= bounds[ 0 ] / 8 && x <= bounds[ 2 ] / 8 && y >= bounds[ 1 ] / 8 && y <= bounds[ 3 ] / 8)
                {
                    inside = true;
                }
            }

            // Here the raw signed byte is compared, not the & 127 value that cellAt returns.
            if (!inside && cells[ cellIndex ] > limit)
                return false;

            if ((error -= deltaY) < 0)
            {
                y += stepY;
                error += deltaX;
                cellIndex += rowStep;
            }

            if (steep)
                cellIndex += cellCols;
            else
                cellIndex++;
        }

        return true;
    }

    /**
     * ---- FREE CELL SEARCH ----
     * Finds a cell with value <= 4 at or near x/y: first the 8 neighbours from a
     * random start direction, then rings of growing Manhattan distance below
     * maxDist. Returns true and stores the cell in resultX/resultY; false if
     * out of bounds or nothing was found.
     */
    static boolean findFreeCell( final int x, final int y, final int maxDist ) {
        if (x < 0 || x >= cellCols || y < 0 || y >= cellRows)
            return false;

        resultX = x;
        resultY = y;

        // A starting cell with value 4 or less is returned as is.
        if (cells[ (y * cellCols) + x ] > 4) {
            byte dir = (byte) (Util.nextRandom() & 7);

            for ( int i = 0; i < 8; ++i ) {
                // cellAt returns 15 outside the grid, so off-map neighbours are never chosen.
                if (cellAt( x + dirX[ dir & 7 ], y + dirY[dir & 7] ) <= 4 ) {
                    resultX = x + dirX[dir & 7];
                    resultY = y + dirY[dir & 7];
                    return true;
                }

                dir = (byte) ((dir + 1) & 7);
            }

            // The ring search starts at distance 2 because distance 1 and the diagonals were
            // covered above. It stops before maxDist, so maxDist of 2 or less searches no rings.
            // Candidates on row 0 or column 0 are excluded.
            for ( int dist = 2; dist < maxDist; ++dist) {
                for ( int dx = -dist; dx <= dist; ++dx) {
                    if (x + dx >= 1 && x + dx <= cellCols - 1) {
                        for ( int dy = -dist; dy <= dist; ++dy ) {
                            if (y + dy >= 1 && y + dy <= cellRows - 1 && (Math.abs( dx) + Math.abs( dy)) == dist && cellAt( x + dx, y + dy) <= 4 ) {
                                resultX = x + dx;
                                resultY = y + dy;
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * ---- CLIP STORAGE ----
     * Resets the clip rect.
     */
    static void resetClip() {
        Util.initRect( clipRect );
    }

    /**
     * ---- ADD CLIP BOUNDS ----
     * Expands the clip rect to include the given bounds and marks clip dirty.
     */
    static void setClip(final int[] addedRect) {
        clipDirty = true;
        Util.unionRect( clipRect, clipRect, addedRect );
    }

    /**
     * ---- FLUSH CLIP ----
     * If the clip is dirty, intersects it with the view and redraws the covered
     * part of the wrapped view buffer (up to four pieces), then resets the clip rect.
     */
    static void redrawClip() {
        if (!clipDirty)
            return;

        clipDirty = false;
        int clipX = clipRect[ 0 ];
        int clipY = clipRect[ 1 ];
        int clipW = clipRect[ 2 ] - clipRect[ 0 ];
        int clipH = clipRect[ 3 ] - clipRect[ 1 ];
        int left = clipX;
        int top = clipY;
        int right = clipX + clipW;
        int bottom = clipY + clipH;
        int viewX = originX;
        int viewY = originY;
        int wrapOffX = offsetX;
        int wrapOffY = offsetY;
        int bufferW = GameScreen.viewWidth;
        int bufferH = GameScreen.viewHeight;

        // The clip is intersected with the current view window in world coordinates, and nothing
        // is drawn if the intersection is empty.
        if (left < viewX)
            left = viewX;

        if (right > viewX + bufferW)
            right = viewX + bufferW;

        if (right - left > 0) {
            if (top < viewY)
                top = viewY;

            if (bottom > viewY + bufferH)
                bottom = viewY + bufferH;

            if (bottom - top > 0) {
                // split at the buffer's wrap seam
                int srcX = left + wrapOffX - viewX;
                int wrapX;
                if ((wrapX = srcX - bufferW) < 0)
                    wrapX = 0;

                int width = right - left;
                int firstW;
                // firstW is the part that fits before the seam, and secondW is the remainder that
                // continues at the start of the buffer.
                if ((firstW = bufferW - srcX) > width)
                    firstW = width;

                int secondW;
                if ((secondW = width - firstW) > width)
                    secondW = width;

                int secondLeft = left + width - secondW;

                int srcY = top + wrapOffY - viewY;
                int wrapY;
                if ((wrapY = srcY - bufferH) < 0)
                    wrapY = 0;

                int height = bottom - top;
                int firstH;
                if ((firstH = bufferH - srcY) > height)
                    firstH = height;

                int secondH;
                if ((secondH = height - firstH) > height)
                    secondH = height;

                int secondTop = top + height - secondH;

                if (firstW > 0) {
                    if (firstH > 0)
                        blitRegion( srcX, srcY, firstW, firstH, left, top, false );

                    if (secondH > 0)
                        blitRegion( srcX, wrapY, firstW, secondH, left, secondTop, false );
                }

                if (secondW > 0) {
                    if (firstH > 0)
                        blitRegion( wrapX, srcY, secondW, firstH, secondLeft, top, false );

                    if (secondH > 0)
                        blitRegion( wrapX, wrapY, secondW, secondH, secondLeft, secondTop, false );
                }
            }
        }

        // The clip is only reset on the path where it was dirty. setClip keeps growing the union
        // until redrawClip runs.
        Util.initRect( clipRect );
    }

    /**
     * ---- VIEW UPDATE ----
     * Computes the view scroll delta from CameraController vs last position; if the
     * delta is small enough to scroll (<viewWidth/Height), it accumulates dirty
     * rects for the newly exposed strips; otherwise it full-resets the view.
     * Then redraws each dirty rect.
     */
    static void updateView() {
        final int newX = CameraController.camX;
        final int newY = CameraController.camY;
        scrollState = 0;

        if (forceRedraw) {
            resetView( newX, newY );
            forceRedraw = false;
        } else {
            dirtyCount = 0;
            int dx;

            // A move of a full view width or more cannot be scrolled and needs a full reset.
            // Smaller moves shift the wrap offset and queue only the newly exposed strips.
            if ((dx = newX - lastX) > -viewWidth && dx < viewWidth) {
                if (dx != 0) {
                    final int oldOffsetX = offsetX;

                    // The offset crossed the right seam, so the exposed strip runs from the old
                    // offset to the buffer end, then wraps to column 0 up to the new offset. With
                    // viewWidth 240, old offset 230 and dx 20, that gives 10 columns at 230 and 10
                    // at 0.
                    if ((offsetX += dx) >= viewWidth) {
                        offsetX -= viewWidth;
                        copyRowStrip( originX + viewWidth, oldOffsetX, viewWidth - oldOffsetX);
                        copyRowStrip( originX + viewWidth + (viewWidth - oldOffsetX), 0, offsetX);
                    } else if (offsetX < 0) {
                        offsetX += viewWidth;
                        copyRowStrip( originX + dx, offsetX, viewWidth - offsetX);
                        copyRowStrip( originX + dx + viewWidth - offsetX, 0, oldOffsetX);
                    } else if (dx > 0) {
                        copyRowStrip( originX + viewWidth, oldOffsetX, dx);
                    } else {
                        copyRowStrip( originX + dx, oldOffsetX + dx, -dx);
                    }
                }

                originX = newX;
                lastX = newX;

                // If a full reset already ran, scrollState stays -1. Otherwise it records how many
                // rects the horizontal pass queued.
                if (scrollState != -1) {
                    scrollState = dirtyCount;
                }

                int dy;

                // The vertical pass runs after originX is updated, so horizontal strips span the
                // new x origin.
                if ((dy = newY - lastY) > -viewHeight && dy < viewHeight) {
                    if (dy != 0) {
                        final int oldOffsetY = offsetY;

                        if ((offsetY += dy) >= viewHeight) {
                            offsetY -= viewHeight;
                            copyColStrip( originY + viewHeight, oldOffsetY, viewHeight - oldOffsetY);
                            copyColStrip( originY + viewHeight + (viewHeight - oldOffsetY), 0, offsetY);
                        } else if (offsetY < 0) {
                            offsetY += viewHeight;
                            copyColStrip( originY + dy, offsetY, viewHeight - offsetY);
                            copyColStrip( originY + dy + viewHeight - offsetY, 0, oldOffsetY);
                        } else if (dy > 0) {
                            copyColStrip( originY + viewHeight, oldOffsetY, dy);
                        } else {
                            copyColStrip( originY + dy, oldOffsetY + dy, -dy);
                        }
                    }

                    originY = newY;
                    lastY = newY;
                } else {
                    resetView( newX, newY );
                }
            } else {
                resetView( newX, newY );
            }
        }

        for (int j = 0; j < dirtyCount; ++j) {
            final FrameRect rect = dirtyRects[ j ];
            blitRegion( rect.offsetX, rect.offsetY, rect.frameWidth, rect.frameHeight, rect.frameX, rect.frameY, false);
        }
    }

    /**
     * ---- BLIT REGION ----
     * Splits areas larger than 12288 pixels in halves. Otherwise draws the map
     * tiles and the world overlay into RenderTables.overlayPixels, the units into
     * RenderTables.unitPixels, blends both through RenderTables.blendTable and copies
     * the result to the view buffer at offX/offY.
     */
    private static void blitRegion( final int offX, final int offY, final int w, final int h, final int worldX, final int worldY, final boolean immediate ) {

        // Regions over 12288 pixels are halved along their longer side until each piece fits the
        // scratch buffers; for example a 176x96 strip (16896 pixels) splits into two 88x96 pieces
        // of 8448 pixels each.
        if (w * h > 12288 ) {
            if (w > h) {
                blitRegion( offX, offY, w >> 1, h, worldX, worldY, immediate );
                blitRegion( offX + (w >> 1), offY, w - (w >> 1), h, worldX + (w >> 1), worldY, immediate );
                return;
            }

            blitRegion( offX, offY, w, h >> 1, worldX, worldY, immediate );
            blitRegion( offX, offY + (h >> 1), w, h - (h >> 1), worldX, worldY + (h >> 1), immediate );
            return;
        }

        Util.fillInts( RenderTables.overlayPixels, 0 );
        Sprite.renderMode = 3;
        Sprite.setTargetBuffer( RenderTables.overlayPixels, w );
        Sprite.setClip( w, h );
        final int tileCol = worldX / 32;
        final int tileRow = worldY / 32;
        int rowIndex = tileCol + tileRow * widthTiles;
        final int startX = (tileCol << 5) - worldX;
        int drawY = (tileRow << 5) - worldY;

        while (drawY < h) {
            int index = rowIndex;
            int drawX = startX;

            while (drawX < w) {
                int dataIndex;
                int atlasIndex;
                short tileId;

                // An atlas index of 255, a negative tile id, or an index outside tileData marks an
                // empty tile, and nothing is drawn for it. Tiles left of column 0 or past the map
                // end fall out through the index range check.
                if ((dataIndex = index << 1) >= 0 && dataIndex < tileData.length
                        && (atlasIndex = tileData[ dataIndex ] & 255) != 255
                        && (tileId = tileTable[ atlasIndex ]) >= 0) {
                    int flags = tileData[ dataIndex + 1 ] & 255;
                    int tileX = drawX;
                    int tileY = drawY;

                    // Flag bit 4 swaps which axis the 32px placement offset goes on. With bit 4
                    // set, bit 1 decides between +32 on y and +32 on x. Without it, bit 1 shifts x
                    // and bit 2 shifts y.
                    if ((flags & 4) != 0) {
                        if ((flags & 1) != 0) {
                            tileY += 32;
                        }

                        if ((flags & 1) == 0) {
                            tileX += 32;
                        }
                    } else {
                        if ((flags & 1) != 0) {
                            tileX += 32;
                        }

                        if ((flags & 2) != 0) {
                            tileY += 32;
                        }
                    }

                    SpriteTable.entries[ activeLayer ].drawFrame( tileId, tileX, tileY, flags );
                }

                drawX += 32;
                index++;
            }

            drawY += 32;
            rowIndex += widthTiles;
        }

        // renderOverlay draws relative to the camera, so the camera is pointed at this region for
        // the call and then restored.
        final int savedCamX = CameraController.camX;
        final int savedCamY = CameraController.camY;
        CameraController.camX = worldX;
        CameraController.camY = worldY;
        GameWorld.setDirtyRegion( worldX, worldY, w, h );
        GameWorld.renderOverlay();
        CameraController.camX = savedCamX;
        CameraController.camY = savedCamY;
        Sprite.renderMode = 4;
        Util.fillInts( RenderTables.unitPixels, RenderTables.fillColor );
        Sprite.setTargetBuffer( RenderTables.unitPixels, w );
        final Sprite spr = SpriteTable.entries[ 3 ];
        int unit = 0;
        int base = 0;

        // units: 7 shorts each
        while (unit < RenderTables.lightCount) {
            short frame = RenderTables.lightData[ base + 1 ];
            int unitX = RenderTables.lightData[ base + 2 ] - worldX + RenderTables.lightOffsetX;
            int unitY = RenderTables.lightData[ base + 3 ] - worldY + RenderTables.lightOffsetY;
            Sprite.setTint( RenderTables.colorTable[ RenderTables.lightData[ base + 4 ] & 65535 ], RenderTables.lightData[ base + 5 ] & 65535, RenderTables.lightData[ base + 6 ] & 65535 );
            spr.drawFrame( frame, unitX, unitY, 0 );
            unit++;
            base += 7;
        }

        // slots 72..99 are drawn only while entry 5 is positive
        unit = 72;
        base = 504;

        while (unit < 100) {
            if (RenderTables.lightData[ base + 5 ] > 0) {
                short frame = RenderTables.lightData[ base + 1 ];
                int unitX = RenderTables.lightData[ base + 2 ] - worldX + RenderTables.lightOffsetX;
                int unitY = RenderTables.lightData[ base + 3 ] - worldY + RenderTables.lightOffsetY;
                Sprite.setTint( RenderTables.colorTable[ RenderTables.lightData[ base + 4 ] & 65535 ], RenderTables.lightData[ base + 5 ] & 65535, RenderTables.lightData[ base + 6 ] & 65535 );
                spr.drawFrame( frame, unitX, unitY, 0 );
            }

            unit++;
            base += 7;
        }

        final int[] overlayBuffer = RenderTables.overlayPixels;
        final int[] unitBuffer = RenderTables.unitPixels;
        final int count = w * h;

        for (int pixelIndex = 0; pixelIndex < count; ++pixelIndex) {
            int overlayPixel;

            // Pixels the tile and overlay pass left at zero are kept as zero instead of being
            // blended.
            if ((overlayPixel = overlayBuffer[ pixelIndex ]) != 0) {
                int unitPixel = unitBuffer[ pixelIndex ];
                // Each of the three 6-bit colour channels is blended through a 64x64 table indexed
                // by the overlay channel times 64 plus the unit-layer channel. The unit layer
                // reads its first channel from bit 20 and its second from bit 11, while the
                // overlay reads bits 18 and 10.
                overlayBuffer[ pixelIndex ] = RenderTables.blendTable[ ((overlayPixel >> 18 & 63) << 6) + (unitPixel >> 20 & 63) ] << 18
                        | RenderTables.blendTable[ ((overlayPixel >> 10 & 63) << 6) + (unitPixel >> 11 & 63) ] << 10
                        | RenderTables.blendTable[ ((overlayPixel >> 2 & 63) << 6) + (unitPixel >> 2 & 63) ] << 2;
            }
        }

        if (immediate) {
            ((GfxPainter) null).setClip( offX, offY, w, h );
            ((GfxPainter) null).drawRgbPixels( RenderTables.overlayPixels, w, offX, offY, w, h, false );
        } else {
            graphics.setClip( offX, offY, w, h );
            graphics.drawRgbPixels( RenderTables.overlayPixels, w, offX, offY, w, h, false );
        }

        Sprite.renderMode = 0;
    }

    /**
     * ---- WRAP-EDGE PAINT ----
     * Draws up to 4 pieces of the wrapped view buffer so that it appears
     * unwrapped on screen below the HUD.
     */
    static void drawWrapEdges( final GfxPainter g ) {
        // The buffer is shown unwrapped. The part from offsetX/offsetY onward goes at the screen
        // top-left below the HUD, and the wrapped parts from column and row 0 go right and below
        // it. Anchor 20 is top-left.
        if (viewWidth - offsetX != 0 ) {
            if (viewHeight - offsetY != 0) {
                g.drawRegion( sourceImage, offsetX, offsetY, viewWidth - offsetX, viewHeight - offsetY, 0, 0, GameScreen.hudHeight, 20 );
            }

            if (offsetY != 0) {
                g.drawRegion( sourceImage, offsetX, 0, viewWidth - offsetX, offsetY, 0, 0, viewHeight - offsetY + GameScreen.hudHeight, 20 );
            }
        }

        if (offsetX != 0) {
            if (viewHeight - offsetY != 0) {
                g.drawRegion( sourceImage, 0, offsetY, offsetX, viewHeight - offsetY, 0, viewWidth - offsetX, GameScreen.hudHeight, 20 );
            }

            if (offsetY != 0) {
                g.drawRegion( sourceImage, 0, 0, offsetX, offsetY, 0, viewWidth - offsetX, viewHeight - offsetY + GameScreen.hudHeight, 20 );
            }
        }
    }

    /**
     * ---- VIEW RESET ----
     * Full reset: sets scrollState=-1, offsetX/Y=0, clears dirtyCount and
     * queues one rect covering the whole view.
     */
    private static void resetView( final int worldX, final int worldY ) {
        dirtyCount = 0;
        scrollState = -1;
        originX = worldX;
        originY = worldY;
        offsetX = 0;
        offsetY = 0;
        lastX = worldX;
        lastY = worldY;
        // The reset draws the whole view from buffer origin 0,0, so the screen and buffer align
        // again.
        addDirtyRect(worldX, worldY, offsetX, offsetY, viewWidth, viewHeight);
    }

    /**
     * ---- ROW STRIP ----
     * Queues dirty rects for a vertical strip, split at the vertical wrap seam.
     */
    private static void copyRowStrip(final int x, final int offX, final int w) {
        if (w == 0) {
            return;
        }

        // The first part runs from offsetY down to the buffer bottom. The part above offsetY holds
        // the world rows that follow it, hence the world y of originY + (viewHeight - offsetY).
        addDirtyRect( x, originY, offX, offsetY, w, viewHeight - offsetY );

        if (offsetY != 0) {
            addDirtyRect( x, originY + (viewHeight - offsetY), offX, 0, w, offsetY );
        }
    }

    /**
     * ---- COLUMN STRIP ----
     * Queues dirty rects for a horizontal strip, split at the horizontal wrap seam.
     */
    private static void copyColStrip( final int y, final int offY, final int h ) {
        if (h == 0) {
            return;
        }

        addDirtyRect( originX, y, offsetX, offY, viewWidth - offsetX, h );

        if (offsetX != 0) {
            addDirtyRect( originX + (viewWidth - offsetX), y, 0, offY, offsetX, h );
        }

    }

    /**
     * ---- ADD DIRTY RECT ----
     * Reuses or allocates a FrameRect in dirtyRects and increments dirtyCount.
     */
    private static void addDirtyRect( final int frameX, final int frameY, final int offX, final int offY, final int frameWidth, final int frameHeight ) {
        // dirtyRects holds 24 entries. Each scroll pass queues at most 4 rects, and a reset queues
        // 1.
        if (dirtyRects[ dirtyCount ] == null) {
            dirtyRects[ dirtyCount ] = new FrameRect();
        }

        // Coordinates are stored as shorts, so world or buffer values beyond 32767 wrap around.
        dirtyRects[ dirtyCount ].frameX = (short) frameX;
        dirtyRects[ dirtyCount ].frameY = (short) frameY;
        dirtyRects[ dirtyCount ].offsetX = (short) offX;
        dirtyRects[ dirtyCount ].offsetY = (short) offY;
        dirtyRects[ dirtyCount ].frameWidth = (short) frameWidth;
        dirtyRects[ dirtyCount ].frameHeight = (short) frameHeight;
        ++dirtyCount;
    }

    /**
     * ---- MINIMAP ----
     * Draws the minimap into cacheImage (created on first use): a background,
     * the cells with value 11 and, unless towerMode is set, every tile whose
     * flag bit 8 is clear.
     */
    static void renderMinimap( final boolean towerMode ) {
        final int availW = GameScreen.screenWidth - 20;
        final int availH = GameScreen.screenHeight - 100 - 20;
        final int cols = cellCols;
        final int rows = cellRows;
        // The scale is in thousandths of a pixel per cell, taking whichever axis is tighter. For
        // example, with a width of 220 over 100 columns and a height of 200 over 50 rows, the
        // scale is min(2200, 4000) = 2200.
        final int scale = availW * 1000 / cols <= availH * 1000 / rows ? availW * 1000 / cols : availH * 1000 / rows;
        final int mapW = cols * scale / 1000;
        final int mapH = rows * scale / 1000;

        // The image is created on first use after each map load (GameWorld.resetGameState drops
        // it), sized by that map.
        if (cacheImage == null) {
            cacheGraphics = (cacheImage = Font.createImage(mapW, mapH)).createGraphics();
        }

        Sprite.setRenderer( cacheGraphics );
        Font.setGraphics( cacheGraphics );
        cacheGraphics.setClip( 0, 0, mapW, mapH );
        cacheGraphics.setColor( 1794244 );
        cacheGraphics.fillRect( 0, 0, mapW, mapH );
        cacheGraphics.setColor( 19635 );

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (cells[ (row * cols) + col ] == 11) {
                    cacheGraphics.fillRect( col * scale / 1000, row * scale / 1000, (scale / 1000) + 1, (scale / 1000) + 1 );
                }
            }
        }

        final int tilesW = widthTiles;
        final int tilesH = heightTiles;
        final int tileScale = availW * 1000 / tilesW <= availH * 1000 / tilesH ? availW * 1000 / tilesW : availH * 1000 / tilesH;

        if (!towerMode) {
            cacheGraphics.setColor( 8009 );

            for (int ty = 0; ty < heightTiles; ty++) {
                for (int tx = 0; tx < widthTiles; tx++) {
                    // Tiles with flag bit 8 clear are drawn. The test reads tileData directly with
                    // widthTiles, while tilesW and tilesH only feed tileScale.
                    if ((tileData[ (((ty * widthTiles) + tx) << 1) + 1 ] & 8) == 0) {
                        cacheGraphics.fillRect( tx * tileScale / 1000, ty * tileScale / 1000, (tileScale / 1000) + 1, (tileScale / 1000) + 1 );
                    }
                }
            }
        }
    }
}
