/*
 * Holds a sprite built from modules (rectangular pieces), frames that place modules at offsets
 * with their own transform bits, animations that list frames with durations, and attach points per
 * frame, all read from a DataReader. load must run before loadPalettes, which sizes its offset
 * table from moduleCount, and loadAlphaPalettes, when used, must follow both. Drawing goes through
 * drawFrame, and the shared static renderMode decides what it does: 0 draws through the painter
 * given to setRenderer, 2 only grows the static bounds, and 3 or 4 decode palette data through
 * blit into the buffer given to setTargetBuffer. Clip, target and tint settings are static and
 * shared by all instances, and decodeModule overwrites the clip with a module's size, which later
 * target draws use until setClip runs again.
 */
package unnamed;

import java.io.IOException;

public final class Sprite implements UiLayout {

	private int id;

	/**
	 * Shared draw mode for all sprites: 0 draws through the painter, 2 only collects bounds, and 3
	 * and 4 decode into the target buffer; drawFrame draws nothing for any other value.
	 */
	static int renderMode;

	/**
	 * Shared result of computeBounds, also written by any drawFrame call made in mode 2, so the
	 * next measurement overwrites it.
	 */
	static int bounds[] = new int[4];

	private static GfxPainter painter;

	/**
	 * Maps the internal transform code (bit 1 mirrors horizontally, bit 2 vertically, bit 4 swaps
	 * the axes) to the painter's transform value, indexed by those three bits.
	 */
	private static int transforms[] = {0, 2, 1, 3, 5, 7, 4, 6};

	/**
	 * Bit 8 selects palette-decoded modules over sheet images, bit 6 caches decoded images, bit 7
	 * (0x80) enables alpha data in blit, bit p marks palette p for prefetchAll, and bit 11 marks a
	 * completed load.
	 */
	int flags;

	private int moduleCount;

	private short moduleX[];

	private short moduleY[];

	private byte moduleWidth[];

	private byte moduleHeight[];

	private int frameCount;

	/**
	 * Start index of each frame's parts in the frameModule arrays, with one extra end entry, so
	 * frame f spans frameStart[f] up to frameStart[f + 1].
	 */
	short frameStart[];

	private int frameModuleCount;

	short frameModuleX[];

	short frameModuleY[];

	byte frameModule[];

	private byte frameModuleFlags[];

	private int animCount;

	short animStart[];

	private int animFrameCount;

	byte animFrame[];

	private byte animFrameTime[];

	/**
	 * Start index of each frame's attach points in pointX, pointY and pointTypes, with one extra
	 * end entry.
	 */
	short pointOffsets[];

	short pointX[];

	short pointY[];

	byte pointTypes[];

	/**
	 * Selected palette, set by selectPalette and changed only for the duration of prefetchAll.
	 */
	private int paletteIndex;

	ImageCanvas frames[];

	/**
	 * Decoded module images per palette and module, filled lazily by createModuleImage.
	 */
	private ImageCanvas paletteImages[][];

	private int encoding;

	/**
	 * Start of each module's bytes in moduleData, plus a final end entry; blit also reads
	 * alphaData at these same positions.
	 */
	private int moduleDataOffset[];

	byte moduleData[];

	int palettes[][];

	byte alphaData[];

	byte paletteAlphas[][];

	private static int clipWidth;

	private static int clipHeight;

	/**
	 * Shared destination for modes 3 and 4, with rows targetWidth ints wide; mode 4 treats its
	 * pixels as 9-bit channels.
	 */
	private static int target[];

	private static int targetWidth;

	private static int shadeTable[];

	/**
	 * 255 minus the tint level; only palette low bytes above it select a shade table entry.
	 */
	private static int shadeThreshold;

	private static int shadeMode;

	static void setRenderer(GfxPainter painterIn) {
		painter = painterIn;
	}

	Sprite(int flagsIn, int idIn) {
		flags = flagsIn;
		id = idIn;
	}

	/**
	 * Drops all loaded data and cached images, so the sprite must be loaded again before use;
	 * drawFrame on a released sprite ends in a caught exception and draws nothing, while the
	 * getters below throw.
	 */
	final void release() {
		moduleX = moduleY = null;
		moduleWidth = moduleHeight = null;
		frameStart = frameModuleX = frameModuleY = null;
		frameModule = frameModuleFlags = null;
		animStart = null;
		animFrame = null;
		animFrameTime = null;
		pointOffsets = pointX = pointY = null;
		pointTypes = null;
		if (frames != null) for (int i = 0; i < frames.length; i++) {
			frames[i] = null;
		}
		frames = null;
		paletteImages = null;
		moduleDataOffset = null;
		moduleData = null;
		palettes = null;
		alphaData = null;
		paletteAlphas = null;
		// 0x83f clears bits 0 to 5, which prefetchAll reads as palette marks, and bit 11, the
		// loaded mark.
		flags &= ~0x83f;
		System.gc();
	}

	/**
	 * Composes a part's transform with an extra one. Without the swap bit, flips simply XOR; with
	 * it, each extra flip lands on the other axis. For example transform 4 with extra 1 gives 6,
	 * and transform 1 with extra 1 gives 0.
	 */
	private static int combineTransform(int transform, int extra) {
		if ((transform & 4) == 0) return transform ^ extra;
		if ((extra & 1) != 0) transform ^= 2;
		if ((extra & 2) != 0) transform ^= 1;
		if ((extra & 4) != 0) transform ^= 7;
		return transform;
	}

	/**
	 * combineTransform(0, t) returns t unchanged, because bit 4 of 0 is clear.
	 */
	final void drawAnimationFrame(int anim, int frame, int x, int y, int transform) {
		int i = animStart[anim] + frame;
		int frameIndex = animFrame[i] & 0xff;
		drawFrame(frameIndex, x, y, combineTransform(0, transform));
	}

	/**
	 * Draws an untransformed frame so that a chosen point of its bounding box lands on (x, y): 0x2
	 * or 0x1 pick the right edge or the middle instead of the left, and 0x20 or 0x10 pick the
	 * bottom or the middle instead of the top.
	 */
	final void drawFrameAtAnchor(int frame, int x, int y, int reserved,
			int anchor) {
		int[] rect = computeBounds(frame, 0, 0, 0);
		int i = 0;
		int anchorX;
		// rect[2] is read as the right edge. In the middle case + binds tighter than >>, so the
		// sum is halved; a box from 10 to 30 gives 20, and the frame is drawn at x - 20.
		if ((anchor & 0x2) != 0) anchorX = rect[2];
		else if ((anchor & 0x1) != 0) anchorX = rect[0] + rect[2] >> 1;
		else anchorX = rect[0];
		int anchorY;
		if ((anchor & 0x20) != 0) anchorY = rect[3];
		else if ((anchor & 0x10) != 0) anchorY = rect[1] + rect[3] >> 1;
		else anchorY = rect[1];
		drawFrame(frame, x - anchorX, y - anchorY, 0);
	}

	/**
	 * Draws the parts of a frame in order, each at (x, y) plus its offset. A frame-level transform
	 * moves each part's offset and merges into that part's transform bits, and renderMode decides
	 * what each part does.
	 */
	final void drawFrame(int frame, int x, int y, int transform) {
		try {
			int count = frameStart[frame + 1] - frameStart[frame];
			for (int index = 0; index < count; index++) {
				int part = frameStart[frame] + index;
				int offsetX = frameModuleX[part];
				int offsetY = frameModuleY[part];
				int module = frameModule[part] & 0xff;
				int moduleFlags = frameModuleFlags[part] & 0xff;
				// Mirroring needs the part's size on screen, with width and height swapped when
				// the part itself is turned. For example, a horizontal flip turns offsetX 5 with
				// width 10 into -15, so a part covering 5 to 15 now covers -15 to -5.
				if ((transform & 0x7) != 0) {
					int width;
					int height;
					if ((moduleFlags & 0x4) == 0) {
						width = moduleWidth[module] & 0xff;
						height = moduleHeight[module] & 0xff;
					} else {
						width = moduleHeight[module] & 0xff;
						height = moduleWidth[module] & 0xff;
					}
					if ((transform & 0x1) != 0) {
						offsetX = -offsetX - width;
					}
					if ((transform & 0x2) != 0) {
						offsetY = -offsetY - height;
					}
					// The swap runs after the flips, on the already flipped offsets: the new x is
					// -offsetY - height and the new y is the old x.
					if ((transform & 0x4) != 0) {
						int tmp = offsetX;
						offsetX = -offsetY - height;
						offsetY = tmp;
					}
					// Merges the frame transform into the part's own bits, so the module image is
					// turned as well as moved.
					moduleFlags = combineTransform(moduleFlags, transform);
				}
				int drawY = y + offsetY;
				int drawX = x + offsetX;
				int trans = moduleFlags & 0x7;
				if (renderMode == 0) {
					ImageCanvas image = null;
					// With bit 8 clear, modules are rectangles cut at moduleX and moduleY from a
					// sheet image chosen by the current palette; with it set, each module is
					// decoded from palette data.
					if ((flags & (1 << 8)) == 0) {
						if (frames != null) {
							ImageCanvas sheet = frames[paletteIndex];
							painter.drawRegion(sheet, moduleX[module] & 0xffff,
									moduleY[module] & 0xffff,
									moduleWidth[module] & 0xff,
									moduleHeight[module] & 0xff,
									transforms[trans], drawX, drawY, 20);
						}
					} else {
						if (paletteImages != null
								&& paletteImages[paletteIndex] != null)
							image = paletteImages[paletteIndex][module];
						if (image == null) {
							int width = moduleWidth[module] & 0xff;
							int height = moduleHeight[module] & 0xff;
							// Bit 6 decodes the module once without a transform, caches it per
							// palette and draws it with transforms[trans]. Without bit 6 the
							// module is decoded on every draw with the transform already applied,
							// so a turned part comes out height wide and width tall.
							if ((flags & (1 << 6)) != 0)
								image = createModuleImage(module);
							else {
								int[] pixels = decodeModule(module, trans);
								if ((trans & 0x4) == 0) {
									painter.drawRgbPixels(pixels, width, drawX, drawY, width,
											height, true);
									continue;
								}
								painter.drawRgbPixels(pixels, height, drawX, drawY, height,
										width, true);
								continue;
							}
						}
						painter.drawRegion(image, 0, 0, moduleWidth[module] & 0xff,
								moduleHeight[module] & 0xff, transforms[trans], drawX,
								drawY, 20);
					}
				} else if (renderMode != 3 && renderMode != 4) {
					// mode 2 only accumulates the frame's bounding box
					if (renderMode == 2) {
						int width = moduleWidth[module] & 0xff;
						int height = moduleHeight[module] & 0xff;
						if ((trans & 0x4) != 0) {
							int tmp = width;
							width = height;
							height = tmp;
						}
						Util.unionRect(bounds, bounds, Util.setRect(Util.tempRect, drawX, drawY, width, height));
					}
				} else if ((flags & (1 << 8)) != 0) {
					// Modes 3 and 4 draw only palette-decoded sprites; with bit 8 clear they draw
					// nothing. paletteAlphas is null when loadAlphaPalettes never ran.
					int width = moduleWidth[module] & 0xff;
					int height = moduleHeight[module] & 0xff;
					int[] palette = palettes[paletteIndex];
					byte[] paletteAlpha = paletteAlphas == null
							? null : paletteAlphas[paletteIndex];
					blit(encoding, palette, paletteAlpha,
							moduleData, alphaData,
							moduleDataOffset[module], width, height, target,
							targetWidth, drawX, drawY, trans);
				}
			}
		} catch (Exception exception) {
			// Any exception, for example from a released sprite or an index out of range, silently
			// stops the remaining parts, and the message built here is discarded.
			new StringBuffer().append("DrawFrame sprite=").append(id).append(", frame=").append(frame).toString();
		}
	}

	static void setClip(int width, int height) {
		clipWidth = width;
		clipHeight = height;
	}

	static void setTargetBuffer(int[] buffer, int width) {
		target = buffer;
		targetWidth = width;
	}

	static void setTint(int[] table, int level, int mode) {
		shadeTable = table;
		shadeMode = mode;
		shadeThreshold = 255 - level;
	}

	/*
	 * Decodes a module's pixels into dest at (x, y), clipped to the clip size
	 * and turned by the given transform. Format 24 is one palette index per
	 * pixel, format 50 is run-length encoded.
	 */
	private void blit(int format, int[] palette, byte[] paletteAlpha, byte[] data,
			byte[] alpha, int offset, int width, int height,
			int[] dest, int destWidth, int x, int y,
			int transform) {
		// left and top clamp the start to the buffer origin and the far edges clamp to the static
		// clip size, so visibleWidth and visibleHeight are in destination space. For example x =
		// -3, width 10 and clipWidth 100 give left 0, right 7 and visibleWidth 7.
		int left = Math.max(0, x);
		int top = Math.max(0, y);
		int right;
		int bottom;
		// A turned module covers height columns and width rows of the destination.
		if ((transform & 0x4) != 0) {
			right = x + height;
			bottom = y + width;
		} else {
			right = x + width;
			bottom = y + height;
		}
		int clipRight = Math.min(clipWidth, right);
		int clipBottom = Math.min(clipHeight, bottom);
		int visibleWidth = clipRight - left;
		int visibleHeight = clipBottom - top;
		if (visibleWidth > 0 && visibleHeight > 0) {
			int srcPos = 0;
			int srcSkip = 0;
			int rows = 0;
			int destPos = 0;
			int destSkip = 0;
			int step = 0;
			// Each case sets where in dest the first source pixel lands, the step per pixel and
			// the jump between source rows. For cases 4 to 7 a source row runs down a destination
			// column, so rows is visibleWidth and each row holds visibleHeight pixels.
			switch (transform) {
				case 0:
					destPos = top * destWidth + left;
					destSkip = destWidth - visibleWidth;
					step = 1;
					srcPos = (top - y) * width + (left - x);
					srcSkip = width - visibleWidth;
					rows = visibleHeight;
					break;
				case 1:
					// Mirrored rows are written right to left, so after a row destPos sits
					// visibleWidth left of its start, and adding destWidth + visibleWidth reaches
					// the next row's right end. srcPos skips the source columns that would land
					// past the clipped right edge.
					destPos = top * destWidth + left + visibleWidth - 1;
					destSkip = destWidth + visibleWidth;
					step = -1;
					srcPos = (top - y) * width + width - (left - x) - visibleWidth;
					srcSkip = width - visibleWidth;
					rows = visibleHeight;
					break;
				case 2:
					destPos = (top + visibleHeight - 1) * destWidth + left;
					destSkip = -destWidth - visibleWidth;
					step = 1;
					srcPos = (height - (top - y) - visibleHeight) * width + (left - x);
					srcSkip = width - visibleWidth;
					rows = visibleHeight;
					break;
				case 3:
					destPos = (top + visibleHeight - 1) * destWidth + left + visibleWidth - 1;
					destSkip = -destWidth + visibleWidth;
					step = -1;
					srcPos = (height - (top - y) - visibleHeight) * width + width
							- (left - x) - visibleWidth;
					srcSkip = width - visibleWidth;
					rows = visibleHeight;
					break;
				case 4:
					// Starts at the top right of the visible area and steps down a column by
					// destWidth; after visibleHeight pixels, -visibleHeight * destWidth - 1
					// returns to the top of the column to its left.
					destPos = top * destWidth + left + visibleWidth - 1;
					destSkip = -visibleHeight * destWidth - 1;
					step = destWidth;
					srcPos = (height - (left - x) - visibleWidth) * width + (top - y);
					srcSkip = width - visibleHeight;
					rows = visibleWidth;
					break;
				case 5:
					destPos = (top + visibleHeight - 1) * destWidth + left + visibleWidth - 1;
					destSkip = visibleHeight * destWidth - 1;
					step = -destWidth;
					srcPos = (height - (left - x) - visibleWidth) * width + width
							- (top - y) - visibleHeight;
					srcSkip = width - visibleHeight;
					rows = visibleWidth;
					break;
				case 6:
					destPos = top * destWidth + left;
					destSkip = -visibleHeight * destWidth + 1;
					step = destWidth;
					srcPos = (left - x) * width + (top - y);
					srcSkip = width - visibleHeight;
					rows = visibleWidth;
					break;
				case 7:
					destPos = (top + visibleHeight - 1) * destWidth + left;
					destSkip = visibleHeight * destWidth + 1;
					step = -destWidth;
					srcPos = (left - x) * width + width - (top - y) - visibleHeight;
					srcSkip = width - visibleHeight;
					rows = visibleWidth;
					break;
				default:
					break;
			}
			// rowLength is visibleWidth for the unturned cases and visibleHeight for the turned
			// ones.
			int rowLength = width - srcSkip;
			switch (format) {
				// These formats return without drawing anything.
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					return;
				case 24:
					// Mode 0 copies palette entries as they are, top byte included.
					if (renderMode == 0) {
						if ((flags & 0x80) == 0) {
							int src = offset + srcPos;
							int row = 0;
							while (true) {
								for (int col = 0; col < rowLength; col++) {
									dest[destPos] = palette[data[src++] & 0xff];
									destPos += step;
								}
								if (++row >= rows) return;
								destPos += destSkip;
								src += srcSkip;
							}
						}
						// With bit 7 the top byte instead comes from paletteAlphas, indexed by the
						// alphaData byte read at the same position as the colour index, so
						// alphaData must run parallel to moduleData.
						int src = offset + srcPos;
						int row = 0;
						while (true) {
							for (int col = 0; col < rowLength; col++) {
								dest[destPos] = (paletteAlpha[alpha[src] & 0xff] & 0xff) << 24
										| palette[data[src++] & 0xff] & 0xffffff;
								destPos += step;
							}
							if (++row >= rows) return;
							destPos += destSkip;
							src += srcSkip;
						}
					}
					// Mode 3 draws over existing pixels. Without the alpha flag, only entries
					// whose top bit is set (negative ints) are written, so the loadPalettes entry
					// with a zero top byte leaves dest unchanged.
					if (renderMode == 3) {
						if ((flags & 0x80) == 0) {
							int src = offset + srcPos;
							int row = 0;
							while (true) {
								for (int col = 0; col < rowLength; col++) {
									int color;
									if ((color = palette[data[src++] & 0xff]) < 0) {
										dest[destPos] = color;
									}
									destPos += step;
								}
								if (++row >= rows) return;
								destPos += destSkip;
								src += srcSkip;
							}
						}
						// With the alpha flag each channel becomes (new * level + old * (255 -
						// level)) >> 8, level 0 leaves the pixel untouched, and the top byte comes
						// out zero. For example level 128, new red 200 and old red 100 give (25600
						// + 12700) >> 8 = 149.
						int src = offset + srcPos;
						int row = 0;
						while (true) {
							for (int col = 0; col < rowLength; col++) {
								int level = paletteAlpha[alpha[src] & 0xff] & 0xff;
								int color = palette[data[src++] & 0xff];
								if (level != 0) {
									int red = color >> 16 & 0xff;
									int green = color >> 8 & 0xff;
									int blue = color & 0xff;
									int old;
									int oldRed = (old = dest[destPos]) >> 16 & 0xff;
									dest[destPos] = blue * level + (old & 0xff) * (255 - level) >> 8 & 0xff
											| (green * level + (old >> 8 & 0xff) * (255 - level) >> 8 & 0xff) << 8
											| (red * level + oldRed * (255 - level) >> 8 & 0xff) << 16;
								}
								destPos += step;
							}
							if (++row >= rows) return;
							destPos += destSkip;
							src += srcSkip;
						}
					}
					// Any other mode, 4 included, draws nothing for this format.
					break;
				case 50: {
					// run-length data: a byte with bit 7 set starts a run of (low 7 bits + 1)
					// pixels of the colour in the next byte, any other byte is one pixel
					if (renderMode == 0) {
						// Run-length data cannot be indexed, so the first srcPos pixels are
						// decoded and dropped. runLeft + 1 counts the unused pixels of the current
						// run, and -1 means there are none; for example a run of 10 with 3 pixels
						// left to skip leaves runLeft at 6, so 7 pixels carry into the first row.
						int skip = srcPos;
						int src = offset;
						int colorIndex = 0;
						int runLeft = -1;
						while (skip > 0) {
							int code;
							if (((code = data[src++] & 0xff) & 0x80) != 0) {
								colorIndex = data[src++] & 0xff;
								int length;
								int total;
								if ((total = (length = code & 0x7f) + 1) > skip) {
									runLeft = length - skip;
									skip = 0;
									continue;
								}
								runLeft = -1;
								skip -= total;
								continue;
							}
							runLeft = -1;
							skip--;
						}
						int row = 0;
						// Each row first spends any carried run, then reads codes until rowLength
						// pixels are out; a run longer than what remains keeps the rest in runLeft
						// for the next row.
						while (true) {
							int remaining = rowLength;
							if (runLeft >= 0) {
								int n;
								if ((n = runLeft + 1) > remaining) {
									runLeft -= remaining;
									n = remaining;
									remaining = 0;
								} else {
									remaining -= n;
									runLeft = -1;
								}
								int color = palette[colorIndex];
								while (n > 0) {
									dest[destPos] = color;
									n--;
									destPos += step;
								}
							}
							while (remaining > 0) {
								int code;
								if (((code = data[src++] & 0xff) & 0x80) != 0) {
									colorIndex = data[src++] & 0xff;
									int length;
									int n;
									if ((n = (length = code & 0x7f) + 1) > remaining) {
										runLeft = length - remaining;
										n = remaining;
										remaining = 0;
									} else {
										remaining -= n;
										runLeft = -1;
									}
									int color = palette[colorIndex];
									while (n > 0) {
										dest[destPos] = color;
										n--;
										destPos += step;
									}
									continue;
								}
								// A byte without bit 7 is itself the palette index, so single
								// pixels reach only entries 0 to 127.
								dest[destPos] = palette[code];
								destPos += step;
								runLeft = -1;
								remaining--;
							}
							if (++row >= rows) return;
							destPos += destSkip;
							int skipCount;
							// Between rows, srcSkip source pixels are dropped, first from the
							// carried run; if that run covers them, runLeft only shrinks and no
							// bytes are read. For example runLeft 6 and srcSkip 3 give skipCount
							// -4 and runLeft 3.
							if ((skipCount = srcSkip - (runLeft + 1)) <= 0) {
								runLeft -= srcSkip;
								continue;
							}
							do {
								int code;
								if (((code = data[src++] & 0xff) & 0x80) != 0) {
									colorIndex = data[src++] & 0xff;
									int length;
									int total;
									if ((total = (length = code & 0x7f) + 1) > skipCount) {
										runLeft = length - skipCount;
										skipCount = 0;
									} else {
										runLeft = -1;
										skipCount -= total;
									}
								} else {
									runLeft = -1;
									skipCount--;
								}
							} while (skipCount > 0);
						}
					}
					// Without the alpha flag, mode 3 writes runs whose colour is not positive and
					// single pixels whose colour is negative, and leaves every other pixel of dest
					// as it was.
					if (renderMode == 3) {
						if ((flags & 0x80) == 0) {
							int skip = srcPos;
							int src = offset;
							int colorIndex = 0;
							int runLeft = -1;
							while (skip > 0) {
								int code;
								if (((code = data[src++] & 0xff) & 0x80) != 0) {
									colorIndex = data[src++] & 0xff;
									int length;
									int total;
									if ((total = (length = code & 0x7f) + 1) > skip) {
										runLeft = length - skip;
										skip = 0;
										continue;
									}
									runLeft = -1;
									skip -= total;
									continue;
								}
								runLeft = -1;
								skip--;
							}
							int row = 0;
							while (true) {
								int remaining = rowLength;
								if (runLeft >= 0) {
									int n;
									if ((n = runLeft + 1) > remaining) {
										runLeft -= remaining;
										n = remaining;
										remaining = 0;
									} else {
										remaining -= n;
										runLeft = -1;
									}
									int color;
									if ((color = palette[colorIndex]) > 0) {
										destPos += n * step;
									} else {
										while (n > 0) {
											dest[destPos] = color;
											n--;
											destPos += step;
										}
									}
								}
								while (remaining > 0) {
									int code;
									if (((code = data[src++] & 0xff) & 0x80) != 0) {
										colorIndex = data[src++] & 0xff;
										int length;
										int n;
										if ((n = (length = code & 0x7f) + 1) > remaining) {
											runLeft = length - remaining;
											n = remaining;
											remaining = 0;
										} else {
											remaining -= n;
											runLeft = -1;
										}
										int color;
										if ((color = palette[colorIndex]) > 0) {
											destPos += n * step;
											continue;
										}
										while (n > 0) {
											dest[destPos] = color;
											n--;
											destPos += step;
										}
										continue;
									}
									int color;
									if ((color = palette[code]) < 0) {
										dest[destPos] = color;
									}
									destPos += step;
									runLeft = -1;
									remaining--;
								}
								if (++row >= rows) return;
								destPos += destSkip;
								int skipCount;
								if ((skipCount = srcSkip - (runLeft + 1)) <= 0) {
									runLeft -= srcSkip;
									continue;
								}
								do {
									int code;
									if (((code = data[src++] & 0xff) & 0x80) != 0) {
										colorIndex = data[src++] & 0xff;
										int length;
										int total;
										if ((total = (length = code & 0x7f) + 1) > skipCount) {
											runLeft = length - skipCount;
											skipCount = 0;
										} else {
											runLeft = -1;
											skipCount -= total;
										}
									} else {
										runLeft = -1;
										skipCount--;
									}
								} while (skipCount > 0);
							}
						}
						// With the alpha flag, alphaData is not read; paletteAlphas holds four
						// bytes for each palette entry.
						int skip = srcPos;
						int src = offset;
						int colorIndex = 0;
						int runLeft = -1;
						while (skip > 0) {
							int code;
							if (((code = data[src++] & 0xff) & 0x80) != 0) {
								colorIndex = data[src++] & 0xff;
								int length;
								int total;
								if ((total = (length = code & 0x7f) + 1) > skip) {
									runLeft = length - skip;
									skip = 0;
									continue;
								}
								runLeft = -1;
								skip -= total;
								continue;
							}
							runLeft = -1;
							skip--;
						}
						int row = 0;
						while (true) {
							int remaining = rowLength;
							if (runLeft >= 0) {
								int n;
								if ((n = runLeft + 1) > remaining) {
									runLeft -= remaining;
									n = remaining;
									remaining = 0;
								} else {
									remaining -= n;
									runLeft = -1;
								}
								// four bytes per palette entry: level, then three premultiplied channels
								int base = colorIndex << 2;
								int level;
								// Level 255 is fully transparent and skipped, 0 is opaque.
								if ((level = paletteAlpha[base] & 0xff) == 255) {
									destPos += n * step;
								} else if (level == 0) {
									int color = palette[colorIndex];
									while (n > 0) {
										dest[destPos] = color;
										n--;
										destPos += step;
									}
								} else {
									// For example level 64, stored blue 150 and old blue 200 give
									// 150 + (200 * 64 >> 8) = 200.
									int blue = paletteAlpha[base + 1] & 0xff;
									int green = paletteAlpha[base + 2] & 0xff;
									int red = paletteAlpha[base + 3] & 0xff;
									while (n > 0) {
										int old = dest[destPos];
										// Each channel is the stored premultiplied value plus the
										// old channel scaled by level / 256; for green and red the
										// stored value is shifted into place and the masks take
										// the product's high byte there.
										dest[destPos] = blue + ((old & 0xff) * level >> 8) & 0xff
												| (green << 8) + (old >> 8 & 0xff) * level & 0xff00
												| ((red << 8) + (old >> 16 & 0xff) * level & 0xff00) << 8;
										n--;
										destPos += step;
									}
								}
							}
							while (remaining > 0) {
								int code;
								if (((code = data[src++] & 0xff) & 0x80) != 0) {
									colorIndex = data[src++] & 0xff;
									int length;
									int n;
									if ((n = (length = code & 0x7f) + 1) > remaining) {
										runLeft = length - remaining;
										n = remaining;
										remaining = 0;
									} else {
										remaining -= n;
										runLeft = -1;
									}
									int base = colorIndex << 2;
									int level;
									if ((level = paletteAlpha[base] & 0xff) == 255) {
										destPos += n * step;
										continue;
									}
									if (level == 0) {
										int color = palette[colorIndex];
										while (n > 0) {
											dest[destPos] = color;
											n--;
											destPos += step;
										}
										continue;
									}
									int blue = paletteAlpha[base + 1] & 0xff;
									int green = paletteAlpha[base + 2] & 0xff;
									int red = paletteAlpha[base + 3] & 0xff;
									while (n > 0) {
										int old = dest[destPos];
										dest[destPos] = blue + ((old & 0xff) * level >> 8) & 0xff
												| (green << 8) + (old >> 8 & 0xff) * level & 0xff00
												| ((red << 8) + (old >> 16 & 0xff) * level & 0xff00) << 8;
										n--;
										destPos += step;
									}
									continue;
								}
								// A single pixel follows the same level rules as a run.
								int base = code << 2;
								int level;
								if ((level = paletteAlpha[base] & 0xff) < 255) {
									int color = palette[code];
									if (level == 0) {
										dest[destPos] = color;
									} else {
										int blue = paletteAlpha[base + 1] & 0xff;
										int green = paletteAlpha[base + 2] & 0xff;
										int red = paletteAlpha[base + 3] & 0xff;
										int old = dest[destPos];
										dest[destPos] = blue + ((old & 0xff) * level >> 8) & 0xff
												| (green << 8) + (old >> 8 & 0xff) * level & 0xff00
												| ((red << 8) + (old >> 16 & 0xff) * level & 0xff00) << 8;
									}
								}
								destPos += step;
								runLeft = -1;
								remaining--;
							}
							if (++row >= rows) return;
							destPos += destSkip;
							int skipCount;
							if ((skipCount = srcSkip - (runLeft + 1)) <= 0) {
								runLeft -= srcSkip;
								continue;
							}
							do {
								int code;
								if (((code = data[src++] & 0xff) & 0x80) != 0) {
									colorIndex = data[src++] & 0xff;
									int length;
									int total;
									if ((total = (length = code & 0x7f) + 1) > skipCount) {
										runLeft = length - skipCount;
										skipCount = 0;
									} else {
										runLeft = -1;
										skipCount -= total;
									}
								} else {
									runLeft = -1;
									skipCount--;
								}
							} while (skipCount > 0);
						}
					}
					// any other mode darkens or brightens the target through the shade table
					int skip = srcPos;
					int src = offset;
					int colorIndex = 0;
					int runLeft = -1;
					while (skip > 0) {
						int code;
						if (((code = data[src++] & 0xff) & 0x80) != 0) {
							colorIndex = data[src++] & 0xff;
							int length;
							int total;
							if ((total = (length = code & 0x7f) + 1) > skip) {
								runLeft = length - skip;
								skip = 0;
								continue;
							}
							runLeft = -1;
							skip -= total;
							continue;
						}
						runLeft = -1;
						skip--;
					}
					int row = 0;
					while (true) {
						int remaining = rowLength;
						if (runLeft >= 0) {
							int n;
							if ((n = runLeft + 1) > remaining) {
								runLeft -= remaining;
								n = remaining;
								remaining = 0;
							} else {
								remaining -= n;
								runLeft = -1;
							}
							int color;
							// A run shades only when its palette entry is not positive and the
							// entry's low byte exceeds the threshold. For example setTint(table,
							// 100, 1) gives threshold 155, so low byte 200 uses shadeTable[45].
							if ((color = palette[colorIndex]) > 0) {
								destPos += n * step;
							} else {
								int level;
								// setTint stores 255 - level as the threshold, so a larger level
								// lets more palette entries shade.
								if ((level = (color & 0xff) - shadeThreshold) <= 0) {
									destPos += n * step;
								} else {
									int shade = shadeTable[level];
									while (n > 0) {
										if (shadeMode == 1) {
											// saturating add of three packed 9-bit channels
											int sum;
											// Channels are 9 bits apart (red at 18, green at 9,
											// blue at 0), and the spare ninth bit catches the
											// carry. A set carry bit becomes 0xff in its channel
											// through carry - (carry >> 8), and the mask then
											// clears the carry bits. For example, blue 200 + 100
											// sets bit 8, and that channel saturates at 255.
											int carry = (sum = dest[destPos] + shade) & 0x4020100;
											dest[destPos] = (sum | carry - (carry >> 8)) & 0x3fdfeff;
										} else {
											// Any shade mode other than 1 subtracts each shade
											// channel from the old one and floors it at 0.
											int old;
											int oldRed = (old = dest[destPos]) >> 18 & 0xff;
											int oldGreen = old >> 9 & 0xff;
											int oldBlue = old & 0xff;
											int shadeRed = shade >> 18 & 0xff;
											int shadeGreen = shade >> 9 & 0xff;
											int shadeBlue = shade & 0xff;
											int red;
											if ((red = oldRed - shadeRed) < 0) {
												red = 0;
											}
											int green;
											if ((green = oldGreen - shadeGreen) < 0) {
												green = 0;
											}
											int blue;
											if ((blue = oldBlue - shadeBlue) < 0) {
												blue = 0;
											}
											dest[destPos] = red << 18 | green << 9 | blue;
										}
										n--;
										destPos += step;
									}
								}
							}
						}
						while (remaining > 0) {
							int code;
							if (((code = data[src++] & 0xff) & 0x80) != 0) {
								colorIndex = data[src++] & 0xff;
								int length;
								int n;
								if ((n = (length = code & 0x7f) + 1) > remaining) {
									runLeft = length - remaining;
									n = remaining;
									remaining = 0;
								} else {
									remaining -= n;
									runLeft = -1;
								}
								int color;
								if ((color = palette[colorIndex]) > 0) {
									destPos += n * step;
									continue;
								}
								int level;
								if ((level = (color & 0xff) - shadeThreshold) <= 0) {
									destPos += n * step;
									continue;
								}
								int shade = shadeTable[level];
								while (n > 0) {
									if (shadeMode == 1) {
										int sum;
										int carry = (sum = dest[destPos] + shade) & 0x4020100;
										dest[destPos] = (sum | carry - (carry >> 8)) & 0x3fdfeff;
									} else {
										int old;
										int oldRed = (old = dest[destPos]) >> 18 & 0xff;
										int oldGreen = old >> 9 & 0xff;
										int oldBlue = old & 0xff;
										int shadeRed = shade >> 18 & 0xff;
										int shadeGreen = shade >> 9 & 0xff;
										int shadeBlue = shade & 0xff;
										int red;
										if ((red = oldRed - shadeRed) < 0) {
											red = 0;
										}
										int green;
										if ((green = oldGreen - shadeGreen) < 0) {
											green = 0;
										}
										int blue;
										if ((blue = oldBlue - shadeBlue) < 0) {
											blue = 0;
										}
										dest[destPos] = red << 18 | green << 9 | blue;
									}
									n--;
									destPos += step;
								}
								continue;
							}
							int color;
							int level;
							// A single pixel shades only when its entry is negative and the low
							// byte passes the threshold.
							if ((color = palette[code]) < 0 && (level = (color & 0xff) - shadeThreshold) > 0) {
								int shade = shadeTable[level];
								if (shadeMode == 1) {
									int sum;
									int carry = (sum = dest[destPos] + shade) & 0x4020100;
									dest[destPos] = (sum | carry - (carry >> 8)) & 0x3fdfeff;
								} else {
									int old;
									int oldRed = (old = dest[destPos]) >> 18 & 0xff;
									int oldGreen = old >> 9 & 0xff;
									int oldBlue = old & 0xff;
									int shadeRed = shade >> 18 & 0xff;
									int shadeGreen = shade >> 9 & 0xff;
									int shadeBlue = shade & 0xff;
									int red;
									if ((red = oldRed - shadeRed) < 0) {
										red = 0;
									}
									int green;
									if ((green = oldGreen - shadeGreen) < 0) {
										green = 0;
									}
									int blue;
									if ((blue = oldBlue - shadeBlue) < 0) {
										blue = 0;
									}
									dest[destPos] = red << 18 | green << 9 | blue;
								}
							}
							destPos += step;
							runLeft = -1;
							remaining--;
						}
						if (++row >= rows) return;
						destPos += destSkip;
						int skipCount;
						if ((skipCount = srcSkip - (runLeft + 1)) <= 0) {
							runLeft -= srcSkip;
							continue;
						}
						do {
							int code;
							if (((code = data[src++] & 0xff) & 0x80) != 0) {
								colorIndex = data[src++] & 0xff;
								int length;
								int total;
								if ((total = (length = code & 0x7f) + 1) > skipCount) {
									runLeft = length - skipCount;
									skipCount = 0;
								} else {
									runLeft = -1;
									skipCount -= total;
								}
							} else {
								runLeft = -1;
								skipCount--;
							}
						} while (skipCount > 0);
					}
				}
				default:
					break;
			}
		}
	}

	/**
	 * Reads the geometry in a fixed order: module sizes, the parts of each frame, the frames of
	 * each animation, then the attach points of each frame. Per-entry counts are single bytes
	 * summed into start tables. Any exception stops reading silently, leaving the sprite partly
	 * filled and bit 11 unset.
	 */
	public final void load(DataReader dataReader) {
		try {
			// The leading byte is read and ignored.
			dataReader.read();
			moduleCount = dataReader.readShort() & 0xffff;
			// Sheet positions are stored only when flag bit 8 is clear; widths and heights are
			// unsigned bytes, so a module side is at most 255 pixels.
			if ((flags & 256) == 0) {
				moduleX = Util.readShorts(dataReader, moduleCount, null, 0);
				moduleY = Util.readShorts(dataReader, moduleCount, null, 0);
			}
			moduleWidth = Util.readBytes(dataReader, moduleCount, null);
			moduleHeight = Util.readBytes(dataReader, moduleCount, null);
			frameCount = dataReader.readShort() & 0xffff;
			frameStart = new short[frameCount + 1];
			frameStart[0] = 0;
			int total = 0;
			for (int i = 1; i <= frameCount; i++) {
				total += dataReader.read() & 0xff;
				frameStart[i] = (short) total;
			}
			frameModuleCount = dataReader.readShort() & 0xffff;
			frameModuleX = Util.readShorts(dataReader, frameModuleCount, null, 0);
			frameModuleY = Util.readShorts(dataReader, frameModuleCount, null, 0);
			frameModule = Util.readBytes(dataReader, frameModuleCount, null);
			frameModuleFlags = Util.readBytes(dataReader, frameModuleCount, null);
			animCount = dataReader.readShort() & 0xffff;
			animStart = new short[animCount + 1];
			animStart[0] = 0;
			int animTotal = 0;
			for (int i = 1; i <= animCount; i++) {
				animTotal += dataReader.read() & 0xff;
				animStart[i] = (short) animTotal;
			}
			animFrameCount = dataReader.readShort() & 0xffff;
			// Two blocks of animFrameCount bytes before the frame indices and one after the
			// durations are skipped unread.
			dataReader.skip(animFrameCount);
			dataReader.skip(animFrameCount);
			animFrame = Util.readBytes(dataReader, animFrameCount, null);
			animFrameTime = Util.readBytes(dataReader, animFrameCount, null);
			dataReader.skip(animFrameCount);
			// Attach points follow: a count per frame, summed into start offsets like the frame
			// parts, then per point an x offset, a y offset and a point type.
			pointOffsets = new short[frameCount + 1];
			int pointTotal = 0;
			for (int i = 1; i <= frameCount; i++) {
				pointTotal += dataReader.read() & 0xff;
				pointOffsets[i] = (short) pointTotal;
			}
			pointX = Util.readShorts(dataReader, pointTotal, null, 0);
			pointY = Util.readShorts(dataReader, pointTotal, null, 0);
			pointTypes = Util.readBytes(dataReader, pointTotal, null);
			// Bit 11 marks a completed load; release clears it.
			flags |= 1 << 11;
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Must run after load, because the module offset table is sized from moduleCount. The first
	 * byte becomes the format blit decodes with, followed by a colour format, a palette count and
	 * a colour count. As in load, any exception stops reading silently.
	 */
	public final void loadPalettes(DataReader dataReader) {
		try {
			encoding = dataReader.read() & 0xff;
			int format = dataReader.read() & 0xff;
			int paletteCount = dataReader.read() & 0xff;
			int colorCount = dataReader.read() & 0xff;
			palettes = new int[paletteCount][];
			for (int p = 0; p < paletteCount; p++) {
				palettes[p] = new int[colorCount];
				// Formats 5 and 69 store 16-bit 5-6-5 colours and 129 stores whole ints; any other
				// format leaves the palette zero-filled.
				switch (format) {
					case 69:
					case 5: {
						short[] colors = Util.readShorts(dataReader, colorCount, null, 0);
						for (int c = 0; c < colorCount; c++) {
							int color = 0;
							int rgb565 = colors[c];
							// One reserved 5-6-5 value maps to a fixed colour whose top byte is
							// zero. Every other value becomes opaque ARGB, with each field moved
							// to the top of its byte, so 0xffff becomes 0xfff8fcf8.
							if ((rgb565 & 0xffff) == 63519) color = 16711935;
							else color = ((255 << 24) |
									((rgb565 & 63488) << 8) |
									((rgb565 & 2016) << 5) |
									((rgb565 & 31) << 3));
							palettes[p][c] = color;
						}
					}
						break;
					case 129: {
						for (int c = 0; c < colorCount; c++)
							palettes[p][c] = dataReader.readInt();
					}
						break;
					default:
						break;
				}
			}
			// Per-module byte lengths become start offsets plus a final end entry, so module m's
			// data runs from moduleDataOffset[m] up to moduleDataOffset[m + 1].
			moduleDataOffset = new int[moduleCount + 1];
			int total = 0;
			for (int m = 0; m < moduleCount; m++) {
				moduleDataOffset[m] = total;
				total += dataReader.readShort() & 0xffff;
			}
			moduleDataOffset[moduleCount] = total;
			moduleData = Util.readBytes(dataReader, total, null);
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Reads two ignored bytes, a palette count and a byte size, then that many raw bytes per
	 * palette. Module lengths are summed only to size alphaData, which blit reads at
	 * moduleDataOffset positions, so its layout must match moduleData. Unlike the other loaders,
	 * read errors propagate as IOException.
	 */
	public final void loadAlphaPalettes(DataReader dataReader) throws IOException {
		dataReader.read();
		dataReader.read();
		int count = dataReader.read() & 0xff;
		int size = dataReader.read() & 0xff;
		paletteAlphas = new byte[count][];
		for (int p = 0; p < count; p++) {
			paletteAlphas[p] = new byte[size];
			for (int c = 0; c < size; c++)
				paletteAlphas[p][c] = (byte) dataReader.read();
		}
		int total = 0;
		for (int m = 0; m < moduleCount; m++)
			total += dataReader.readShort() & 0xffff;
		alphaData = Util.readBytes(dataReader, total, null);
	}

	/**
	 * Measures a frame by running drawFrame in mode 2 with the given origin; the transform
	 * argument is not used. drawFrame catches its own exceptions, so renderMode is restored, and
	 * the returned array is the shared bounds.
	 */
	final int[] computeBounds(int frame, int x, int y, int transform) {
		// Seeds the bounds with large opposite extremes before the parts are merged in.
		Util.setRect(bounds, 1073741824, 1073741824, -1073741824, -1073741824);
		int savedMode = renderMode;
		renderMode = 2;
		drawFrame(frame, x, y, 0);
		renderMode = savedMode;
		return bounds;
	}

	/**
	 * An animation's frames are its entries from animStart[anim] up to animStart[anim + 1]; the
	 * two getters below index that range as animStart[anim] plus frame.
	 */
	final int getAnimationLength(int anim) {
		return animStart[anim + 1] - animStart[anim];
	}

	final int getFrameDuration(int anim, int frame) {
		return animFrameTime[animStart[anim] + frame] & 0xff;
	}

	final int getFrameIndex(int anim, int frame) {
		return animFrame[animStart[anim] + frame] & 0xff;
	}

	/**
	 * Decodes one module into a new array with the transform applied, using the current palette
	 * and whatever static renderMode is active at the time of the call. A turned module comes out
	 * height wide and width tall.
	 */
	private int[] decodeModule(int module, int transform) {
		int width = moduleWidth[module] & 0xff;
		int height = moduleHeight[module] & 0xff;
		int[] palette = palettes[paletteIndex];
		int[] pixels = new int[width * height];
		byte[] paletteAlpha = paletteAlphas == null ? null : paletteAlphas[paletteIndex];
		int outWidth = width;
		int outHeight = height;
		if ((transform & 0x4) != 0) {
			outWidth = height;
			outHeight = width;
		}
		// The clip is set to the output size so blit covers the whole module, and this static clip
		// stays in place after the return.
		setClip(outWidth, outHeight);
		blit(encoding, palette, paletteAlpha, moduleData, alphaData, moduleDataOffset[module], width, height, pixels, outWidth, 0,
				0, transform);
		return pixels;
	}

	/**
	 * Builds an untransformed image of a module for the current palette and caches it, allocating
	 * the cache rows on first use; any image already cached there is replaced.
	 */
	private ImageCanvas createModuleImage(int module) {
		if (paletteImages == null) paletteImages = new ImageCanvas[palettes.length][];
		if (paletteImages[paletteIndex] == null) paletteImages[paletteIndex] = new ImageCanvas[moduleCount];
		if (paletteImages[paletteIndex][module] == null) paletteImages[paletteIndex][module] = Font.createImage(1, 1);
		int[] pixels = decodeModule(module, 0);
		int width = moduleWidth[module] & 0xff;
		int height = moduleHeight[module] & 0xff;
		paletteImages[paletteIndex][module] = Font.createRgbImage(pixels, width, height, 256);
		return paletteImages[paletteIndex][module];
	}

	/**
	 * Fills the image cache for every module of each palette whose bit is set in flags, then
	 * restores the selected palette. palettes must already be loaded.
	 */
	public final void prefetchAll() {
		int count = palettes.length;
		int savedPalette = paletteIndex;
		for (int p = 0; p < count; p++) {
			if ((flags & 1 << p) != 0) {
				paletteIndex = p;
				for (int m = 0; m < moduleCount; m++)
					createModuleImage(m);
			}
		}
		paletteIndex = savedPalette;
	}

	/**
	 * The index chooses the sheet image, palette, alpha palette and cache row used by later draws;
	 * it is not range-checked here.
	 */
	final void selectPalette(int index) {
		paletteIndex = index;
	}
}
