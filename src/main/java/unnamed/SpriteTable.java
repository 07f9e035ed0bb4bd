/*
 * Keeps the 57 sprites and decides which of them stay in memory. Each entry's flags use low bits
 * to pick frames, 0x400 to mark a sprite as needed and 0x800 as the bit checked before release.
 * updateFlags clears and re-marks these flags from the map layer, live entities, the map command
 * queue and fixed lists, then releases loaded sprites that nothing marked. loadStepSprites, driven
 * by GameScreen.loadingStep, reads the sprites of one step from consecutive data blocks, so its
 * block arithmetic must match loadFlags and imageBlockCounts. reset, resetCore and reloadCore
 * handle a few core sprites by fixed block numbers.
 */
package unnamed;

import java.io.IOException;

/**
 * Table of all sprites with their load flags and data block counts.
 */
public final class SpriteTable implements UiLayout {


    //  Per-sprite load flags; also passed to the Sprite constructor.
    private static short[] loadFlags = { 8192, 320, 320, 256, 448, 0,
        320, 8192, 8192, 0, 0, 0,
        0, 16384, 8192, 8192, 8192, 8192,
        8192, 0, 16384, 0, 16384, 16384,
        0, 8192, 0, 0, 0, 0,
        256, 0, 0, 320, 320, 256,
        0, 0, 0, 0, 0, 0,
        0, 0, 8192, 0, 0, 16384,
        8192, 24576, 8192, 8192, 16384, 16384,
        0, 16384, 0 };

    /**
     * Number of image blocks per sprite.
     */
    public static byte[] imageBlockCounts = { 1, 1, 1, 1, 1, 0,
        1, 1, 1, 2, 1, 1,
        1, 1, 1, 1, 1, 1,
        1, 1, 1, 3, 1, 1,
        1, 1, 0, 3, 1, 1,
        1, 1, 1, 1, 1, 1,
        1, 1, 3, 1, 2, 1,
        2, 2, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1,
        1, 1, 1 };

    static ImageCanvas splashImage;
    public static final byte[] counts = { 30, 35 };
    /**
     * Sized to match loadFlags and imageBlockCounts, which both hold 57 values.
     */
    static Sprite[] entries = new Sprite[57];

    /**
     * Most methods here index entries without null checks, so this must run before them.
     */
    public static void createEntries() {
        for (int i = 0; i < 57; i++) {
            entries[i] = new Sprite(loadFlags[i], i);
        }
    }

    /**
     * Marks the sprites needed by the current map, entities and command queue,
     * then releases loaded sprites that are no longer needed.
     */
    public static void updateFlags() {
        // Reset per-frame bits
        for (int i = 0; i < 57; i++) {
            Sprite e = entries[i];
            // Mask 0x43f clears frame bits 0 to 5 and the needed bit 0x400; the loaded bit and the
            // faction bits 0x2000 and 0x4000 survive.
            if (e != null) e.flags &= ~0x43f;
        }


        // activeLayer is used directly as a sprite index; a negative value means there is no layer
        // to keep.
        if (MapView.activeLayer >= 0) entries[MapView.activeLayer].flags |= 0x401;

        // Live entities
        if (GameWorld.entities != null) {
            // Walks a fixed 454 slots, so entities and entityPresent must hold at least that many.
            for (int i = 0; i < 454; i++) {
                if (GameWorld.entityPresent[i] == 1) GameWorld.entities[i].markSpriteDirty();
            }
        }

        // Map-command queue (skip entries with bit 7 set)
        for (int i = 0; i < GameWorld.cmdBufferLen; i += 5) {
            // Each command takes 5 bytes, and byte 3 is the sprite index it needs.
            byte op = GameWorld.mapCmdBuffer[i];
            if ((op & 0x80) == 0) {
                int sprIdx = GameWorld.mapCmdBuffer[i + 3];
                entries[sprIdx].flags |= 0x401;
            }
        }

        Sprite core = entries[9];
        // If nothing earlier in this pass marked sprite 9 while its loaded bit is set, it is
        // released before being re-marked with frame bits 0 and 1.
        if ((core.flags & 0x400) == 0 && (core.flags & 0x800) != 0) core.release();
        core.flags |= 0x403;

        // Sprites 0x26 and 0x15 are mutually exclusive by playerFaction; the unused one has all flags
        // cleared, including its loaded bit.
        if (GameWorld.playerFaction == 0) {
            // 0x407 keeps frames 0, 1 and 2, while 0x401 keeps only frame 0 and 0x403 keeps frames
            // 0 and 1.
            entries[0x26].flags |= 0x407;
            entries[0x15].flags  = 0;
        } else {
            entries[0x15].flags |= 0x407;
            entries[0x26].flags = 0;
        }

        // Sprites that are always kept
        entries[0x0B].flags |= 0x401;
        entries[0x29].flags |= 0x401;
        entries[0x0C].flags |= 0x401;
        entries[0x02].flags |= 0x401;
        entries[0x13].flags |= 0x401;
        entries[0x0A].flags |= 0x401;
        entries[0x18].flags |= 0x401;
        entries[0x04].flags |= 0x401;
        // Sprite 0x1B keeps all three frames, unlike most of the fixed list.
        entries[0x1B].flags |= 0x407;
        entries[0x1C].flags |= 0x401;
        entries[0x1D].flags |= 0x401;
        entries[0x12].flags |= 0x401;
        entries[0x1F].flags |= 0x401;
        entries[0x25].flags |= 0x401;
        entries[0x28].flags |= 0x403;
        entries[0x27].flags |= 0x401;
        entries[0x2A].flags |= 0x403;
        entries[0x2B].flags |= 0x403;
        entries[0x2D].flags |= 0x401;
        entries[0x38].flags |= 0x403;
        entries[0x03].flags |= 0x401;

        // Side-specific sprites for the sides in play
        if (GameWorld.playerFaction == 0 || GameWorld.enemyFaction == 0) {
            for (int i = 0; i < 57; i++) {
                if (entries[i] != null && (entries[i].flags & 0x2000) != 0) {
                    // Counts how many of the first min(3, imageBlockCounts[i]) frame bits are set;
                    // a loaded sprite with other than exactly one set is released before frame 0
                    // is marked.
                    int on = 0;
                    int k = imageBlockCounts[i];
                    for (int b = 0; b < 3 && b < k; b++) {
                        if ((entries[i].flags & (1 << b)) != 0) on++;
                    }
                    if (on != 1 && (entries[i].flags & 0x800) != 0) entries[i].release();
                    entries[i].flags |= 0x401;
                }
            }
        }
        // Both faction loops can run when the two factions differ, so sprites of both sides are
        // kept.
        if (GameWorld.playerFaction == 1 || GameWorld.enemyFaction == 1) {
            for (int i = 0; i < 57; i++) {
                if (entries[i] != null && (entries[i].flags & 0x4000) != 0) {
                    int on = 0;
                    int k = imageBlockCounts[i];
                    for (int b = 0; b < 3 && b < k; b++) {
                        if ((entries[i].flags & (1 << b)) != 0) on++;
                    }
                    if (on != 1 && (entries[i].flags & 0x800) != 0) entries[i].release();
                    entries[i].flags |= 0x401;
                }
            }
        }

        // Release loaded sprites that are not needed
        for (int i = 0; i < 57; i++) {
            Sprite e = entries[i];
            // Only sprites that are loaded and that nothing marked in this pass are released.
            if (e != null && (e.flags & 0x400) == 0 && (e.flags & 0x800) != 0)
                e.release();
        }
        System.gc();
    }

    //  Loads the sprites of the current load step from their data blocks.
    public static void loadStepSprites() {
        int firstIdx = 0, lastIdx = 0, blockStart = 0;

        // Sprite range and first data block for each load step.
        switch (GameScreen.loadingStep) {
            // Worked example for step 1: sprite 0 uses header 0x1D and frame 0x1E; sprites 1 and 2
            // each use a header and a palette block (0x1F to 0x22); sprite 3 uses 0x23 and 0x24.
            // That ends at 0x25, where step 2 begins.
            case 1 -> { firstIdx = 0x00; blockStart = 0x1D; lastIdx = 0x03; }
            case 2 -> { firstIdx = 0x04; blockStart = 0x25; lastIdx = 0x07; }
            case 3 -> { firstIdx = 0x08; blockStart = 0x2C; lastIdx = 0x0C; }
            case 4 -> { firstIdx = 0x0D; blockStart = 0x37; lastIdx = 0x0F; }
            case 5 -> { firstIdx = 0x10; blockStart = 0x3D; lastIdx = 0x11; }
            case 6 -> { firstIdx = 0x12; blockStart = 0x41; lastIdx = 0x14; }
            case 7 -> { firstIdx = 0x15; blockStart = 0x47; lastIdx = 0x16; }
            case 8 -> { firstIdx = 0x17; blockStart = 0x4D; lastIdx = 0x1F; }
            // Sprite 0x20 is in no step; reset and reloadCore load it from blocks 0x5F and 0x60.
            case 9 -> { firstIdx = 0x21; blockStart = 0x62; lastIdx = 0x38; }
            // Any step outside 1 to 9 loads nothing.
            default -> { return; }
        }
        int i = firstIdx;
        while (i <= lastIdx) {
            Sprite s = entries[i];
            // Loads only sprites that are marked needed and whose loaded bit is clear.
            boolean hasMeta = (s.flags & 0x400) != 0 && (s.flags & 0x800) == 0;
            int clients = imageBlockCounts[i];
            if (clients == 0) {
                i++;
                continue;
            }
            // Skipped sprites still advance blockStart by the same count the load path would use,
            // so later sprites read their own blocks.
            if (!hasMeta) {
                // Advance blockStart past this sprite's blocks
                blockStart++;                                    // header
                blockStart += clients;                          // frames
                if ((loadFlags[i] & 0x80) != 0) blockStart++;  // alpha palettes
                i++;
                continue;
            }
            // 1) Header block
            try {
                // blockStart is incremented before the reader is built, so a swallowed IOException
                // leaves later block numbers aligned.
                DataReader r = new DataReader(blockStart++);
                s.load(r);
                r.close();
            } catch (IOException ignored) {}
            System.gc();
            // 2) Palette block OR frame images
            if ((loadFlags[i] & 0x100) != 0) {
                try {
                    DataReader r = new DataReader(blockStart++);
                    s.loadPalettes(r);
                    r.close();
                } catch (IOException ignored) {}
                System.gc();
            } else {
                int onCount = 0;
                for (int b = 0; b < 6 && b < clients; b++)
                    if ((s.flags & (1 << b)) != 0) onCount++;
                int[] frames;
                int writeIdx = 0;
                frames = new int[onCount];
                // Frame bit 0 is recorded as -1 rather than as a block number; set bits 1 to 5 map
                // to blockStart plus the bit.
                if ((s.flags & (1 << 0)) != 0) {
                    writeIdx++;
                    frames[0] = -1;
                }
                for (int b = 1; b < 6 && b < clients; b++) {
                    if ((s.flags & (1 << b)) != 0) {
                        // Frame b comes from block blockStart+b
                        frames[writeIdx++] = blockStart + b;
                    }
                }
                s.frames = DataReader.loadImages(blockStart, frames);
                // Advances by the full frame count even when some frames were not loaded, so block
                // positions do not depend on the flags.
                blockStart += clients;     // advance past all frames
            }
            // 3) Optional alpha palette block
            if ((loadFlags[i] & 0x80) != 0) {
                try {
                    DataReader r = new DataReader(blockStart++);
                    entries[i].loadAlphaPalettes(r);
                    r.close();
                } catch (IOException ignored) {}
                System.gc();
            }
            // 4) Optional prefetch
            if ((loadFlags[i] & 0x40) != 0) {
                entries[i].prefetchAll();
                if ((loadFlags[i] & 0x1000) != 0) {
                    // drop the source data after prefetching
                    entries[i].moduleData = null;
                    if (entries[i].palettes != null) {
                        for (int b = 0; b < entries[i].palettes.length; b++) entries[i].palettes[b] = null;
                    }
                    entries[i].palettes = null;
                    entries[i].alphaData = null;
                    if (entries[i].paletteAlphas != null) {
                        for (int b = 0; b < entries[i].paletteAlphas.length; b++) entries[i].paletteAlphas[b] = null;
                    }
                    entries[i].paletteAlphas = null;
                }
                System.gc();
            }
            i++;
        }
        // Runs once after all sprites of the step are read.
        DataReader.releaseBuffers();
        System.gc();
    }

    //  Releases sprites 32, 37 and 9 and limits sprite 9 to the frame of GameWorld.playerFaction.
    public static void resetCore() {
        // Dropping the needed bit on 0x20 and 0x25 lets a later updateFlags pass skip them unless
        // something marks them.
        entries[0x20].release();
        entries[0x25].release();
        entries[0x09].release();
        entries[0x20].flags &= ~0x400;
        entries[0x25].flags &= ~0x400;
        // Frame bits for sprite 9 are reset to the single frame given by playerFaction, so playerFaction must be
        // 0 or 1.
        entries[0x09].flags = (entries[0x09].flags & ~0x03) | (1 << GameWorld.playerFaction);
        System.gc();
    }

    //  Releases the core sprites and reloads sprite 9, and sprites 32 and 37 when not loaded.
    public static void reset() {
        entries[0].release();
        entries[0x09].release();
        // Header 0x2E with frame blocks 0x2F and 0x30 are the same blocks step 3 would give sprite
        // 9: sprite 8 takes 0x2C and 0x2D before it.
        entries[0x09].flags |= 0x403;
        try { DataReader r = new DataReader(0x2E); entries[9].load(r); r.close(); }
        catch (IOException ignored) {}
        entries[0x24].release();
        entries[0x2E].release();
        entries[0x0F].release();
        entries[0x37].release();
        entries[0x2D].release();
        System.gc();
        entries[0x09].frames = DataReader.loadImages(0x2F, new int[] { -1, 0x30 });
        entries[0x09].selectPalette(0);
        // Sprites 0x20 and 0x25 are loaded only when their loaded bit is clear, and their needed
        // bit is set with them.
        if ((entries[0x20].flags & 0x800) == 0) {
            try {
                DataReader r = new DataReader(0x5F);
                entries[0x20].load(r);
                entries[0x20].flags |= 0x400;
                r.close();
            } catch (IOException ignored) {}
            System.gc();
            entries[0x20].frames = new ImageCanvas[1];
            entries[0x20].frames[0] = DataReader.loadImage(0x60);
        }
        if ((entries[0x25].flags & 0x800) == 0) {
            try {
                DataReader r = new DataReader(0x6A);
                entries[0x25].load(r);
                entries[0x25].flags |= 0x400;
                r.close();
            } catch (IOException ignored) {}
            System.gc();
            entries[0x25].frames = new ImageCanvas[1];
            entries[0x25].frames[0] = DataReader.loadImage(0x6B);
        }
    }

    //  Reloads sprites 32 and 37 and the shared image.
    public static void reloadCore() {
        // Unlike reset, this loads sprites 0x20 and 0x25 without checking or setting their flags.
        try { DataReader r = new DataReader(0x5F); entries[0x20].load(r); r.close(); }
        catch (IOException ignored) {}
        System.gc();
        entries[0x20].frames = new ImageCanvas[1];
        entries[0x20].frames[0] = DataReader.loadImage(0x60);
        // The splash image is read from the block right after sprite 32's image.
        splashImage = DataReader.loadImage(0x61);
        try { DataReader r = new DataReader(0x6A); entries[0x25].load(r); r.close(); }
        catch (IOException ignored) {}
        System.gc();
        entries[0x25].frames = new ImageCanvas[1];
        entries[0x25].frames[0] = DataReader.loadImage(0x6B);
    }

    /** Marks the sprites that stay loaded by default. */
    public static void setDefaultFlags() {
        entries[0x20].flags |= 0x401;
        entries[0x1D].flags |= 0x401;
        entries[0x09].flags |= 0x403;
        entries[0x26].flags |= 0x407;
        entries[0x25].flags |= 0x401;
        entries[0x28].flags |= 0x403;
        entries[0x1B].flags |= 0x407;
        entries[0x1C].flags |= 0x401;
        entries[0x27].flags |= 0x401;
        entries[0x2A].flags |= 0x403;
        entries[0x2B].flags |= 0x403;
        entries[0x29].flags |= 0x401;
        entries[0x38].flags |= 0x401;
    }
}
