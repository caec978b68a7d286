package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont;
	public static final int BASE_VALUE;
	public Main game;
	public boolean ready;
	public boolean paused;
	public static boolean initialized;
	public static int battleMode;
	public static Hud camera;
	public static Vector messages;
	public static Image backBuffer;
	public Graphics backBuffer2;
	public byte screenState;
	public byte nextState;
	public byte lastState;
	public static boolean redrawAll;
	public static boolean inputBlocked;
	public static int tick;
	public static boolean exiting;
	public static int selection;
	public static RoleInfo[] itemTypes;
	public static ForgeInfo[] effectDefs;
	public static boolean hasBounds;
	public static short[] hitPoints;
	public static int mapWidth;
	public static int mapHeight3;
	public static int targetX;
	public static int targetY;
	public static int shakeTicks;
	public static Sprite target;
	public static boolean cameraSettled;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean musicEnabled;
	public static short[][][] mapLayers;
	public static Image[] frames;
	public static byte[] tilesPerRow;
	public static boolean needsRedraw;
	public static boolean sortInPlace;
	public static int layerCount;
	public static short[] layerCols;
	public static short[] layerRows;
	public static byte[] tileW;
	public static byte[] tileH;
	public static byte[] layerFlags;
	public static Image bufferImage;
	public static Graphics bufferGraphics2;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int mapRows;
	public static int mapCols;
	public static int cellW;
	public static int cellH;
	public static int pixelWidth;
	public static int pixelHeight;
	public static int bufferRowsCells;
	public static int bufferColsCells;
	public static int cachedLeft;
	public static int cachedRight;
	public static int cachedTop;
	public static int cachedBottom;
	public static int overlayRows;
	public static int overlayCols;
	public static int overlayTileW;
	public static int overlayTileH;
	public static Random random;

	private static void loadRoles() {
		DataInputStream inputStream = openResource("/RoleList.bin");
		try {
			// A leading count of bytes to skip comes before the entries.
			int decoyCount = inputStream.readUnsignedByte();
			for (int i = 0; i < decoyCount; i++) {
				inputStream.readByte();
			}
			itemTypes = new RoleInfo[inputStream.readUnsignedShort()];
			for (int i = 0; i < itemTypes.length; i++) {
				RoleInfo role = new RoleInfo();
				// Name, description, three bytes and a short are read and dropped so the stream
				// stays aligned with the fields that are kept.
				inputStream.readUTF();
				inputStream.readUTF();
				inputStream.readByte();
				inputStream.readByte();
				inputStream.readByte();
				inputStream.readShort();
				// The attribute and skill table sizes come from RoleInfo, and the file must match
				// them exactly.
				for (int j = 0; j < role.attributes.length; j++) {
					for (int k = 0; k < role.attributes[0].length; k++) {
						role.attributes[j][k] = inputStream.readByte();
					}
				}
				for (int j = 0; j < role.skillNames.length; j++) {
					role.skillNames[j] = inputStream.readUTF();
					role.skillLevels[j] = inputStream.readShort();
				}
				role.type = inputStream.readByte();
				itemTypes[i] = role;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	private static void loadForges() {
		DataInputStream inputStream = openResource("/Forge.bin");
		try {
			int decoyCount = inputStream.readUnsignedByte();
			for (int i = 0; i < decoyCount; i++) {
				inputStream.readByte();
			}
			effectDefs = new ForgeInfo[inputStream.readUnsignedShort()];
			for (int i = 0; i < effectDefs.length; i++) {
				ForgeInfo forge = new ForgeInfo();
				// The id is the position in the file, stored as a byte, so it wraps above 127
				// entries.
				forge.id = (byte) i;
				forge.name = inputStream.readUTF();
				forge.description = inputStream.readUTF();
				forge.kind = inputStream.readByte();
				forge.level = inputStream.readByte();
				forge.price = inputStream.readShort();
				forge.materialId = inputStream.readByte();
				forge.materialCount = inputStream.readShort();
				forge.successRate = inputStream.readByte();
				effectDefs[i] = forge;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	private static void resetScroll() {
		mapWidth = 0;
		mapHeight3 = 0;
		target = null;
	}

	// --- Camera & Viewport ---
	public static void setTarget(Sprite targetSprite, boolean instant) {
		target = targetSprite;
		needsRedraw = instant;
		cameraSettled = instant;
		scrollCamera(instant);
	}

	private static void scrollCamera(boolean instant) {
		if (target != null) {
			targetX = target.x;
			targetY = target.y;
		}
		// The view is 240 by 320, so the camera's top-left corner sits 120 and 160 pixels before
		// the target to centre it.
		int currentX = targetX - 120;
		// With bounds set, the first four hitPoints are the minimum x and y and the maximum x and
		// y of the camera; otherwise the whole map limits it.
		int minX = hasBounds ? hitPoints[0] : 0;
		int maxX = hasBounds ? hitPoints[2] : pixelWidth - 240;
		if (currentX < minX) {
			currentX = minX;

		} else if (currentX >= maxX) {
			currentX = maxX - 1;

		}
		int currentY = targetY - 160;
		int minY = hasBounds ? hitPoints[1] : 0;
		int maxY = hasBounds ? hitPoints[3] : pixelHeight - 320;
		if (currentY < minY) {
			currentY = minY;

		} else if (currentY >= maxY) {
			currentY = maxY - 1;

		}
		if (shakeTicks > 0) {
			// Shake alternates 4 pixels up and down on odd and even ticks and is applied before
			// the move, so an instant move overwrites it.
			mapHeight3 += shakeTicks % 2 == 1 ? 4 : -4;
			shakeTicks--;
		}
		if (instant) {
			mapWidth = currentX;
			mapHeight3 = currentY;
			// After an instant jump the target is reset to the clamped centre, so a later smooth
			// move starts from the real view.
			targetX = currentX + 120;
			targetY = currentY + 160;
		} else {
			int deltaX = currentX - mapWidth;
			int deltaY = currentY - mapHeight3;
			int absDeltaX = Math.abs(deltaX);
			int absDeltaY = Math.abs(deltaY);
			// limit the step along the major axis and keep the direction (8.8 fixed point slope)
			if (absDeltaX > absDeltaY) {
				if (absDeltaX > 10) {
					// Slope of the minor axis over the major one in 8.8 fixed point; for deltaX =
					// 40 and deltaY = 20 the slope is 128, so a 16-pixel step in x gives 16 * 128
					// >> 8 = 8 in y.
					int slope = (deltaY << 8) / deltaX;
					deltaX = deltaX > 0 ? 16 : -16;
					deltaY = deltaX * slope >> 8;
				}
			} else if (absDeltaX < absDeltaY && absDeltaY > 10) {
				int slope = (deltaX << 8) / deltaY;
				deltaY = deltaY > 0 ? 16 : -16;
				deltaX = deltaY * slope >> 8;
			}
			// Only half the clamped step is applied each tick, so the camera eases towards the
			// target and moves at most 8 pixels per axis per tick.
			mapWidth += deltaX / 2;
			mapHeight3 += deltaY / 2;
		}
		// Settled when the camera's x is within one 4-pixel unit of the goal; y is not checked.
		if (currentX >> 2 == mapWidth >> 2 || (currentX >> 2) - 1 == mapWidth >> 2) {
			cameraSettled = true;
		}
	}

	private static void clearMapData() {
		tilesPerRow = null;
		layerCols = null;
		layerRows = null;
		tileW = null;
		tileH = null;
		mapLayers = null;
	}

	private static void loadMap(int mapType, int mapIndex) {
		DataInputStream inputStream = null;
		try {
			inputStream = openSeekedResource("/p" + mapType + ".bin", mapIndex);
			layerCount = inputStream.readUnsignedByte();
			layerFlags = new byte[layerCount];
			layerCols = new short[layerCount];
			layerRows = new short[layerCount];
			tileW = new byte[layerCount];
			tileH = new byte[layerCount];
			mapLayers = new short[layerCount][][];
			for (int i = 0; i < layerCount; i++) {
				layerFlags[i] = inputStream.readByte();
				layerRows[i] = inputStream.readShort();
				layerCols[i] = inputStream.readShort();
				tileW[i] = inputStream.readByte();
				tileH[i] = inputStream.readByte();
				// The first dimension is the value read second, so arrays are indexed
				// [row][column] as used by the draw and lookup code.
				mapLayers[i] = new short[layerCols[i]][layerRows[i]];
				// the last layer is stored with one byte per cell
				if (i + 1 == layerCount) {
					for (int j = 0; j < layerCols[i]; j++) {
						for (int k = 0; k < layerRows[i]; k++) {
							mapLayers[i][j][k] = inputStream.readByte();
						}
					}
					continue;
				}
				for (int j = 0; j < layerCols[i]; j++) {
					for (int k = 0; k < layerRows[i]; k++) {
						mapLayers[i][j][k] = inputStream.readShort();
					}
				}
			}
		} catch (Exception exception) {
			logError("plfd");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	private static void loadTileImages(boolean useCanvas) {
		if (frames == null) {
			frames = new Image[TileSets.modeImages[battleMode].length];
			tilesPerRow = new byte[frames.length];
			for (int i = 0; i < frames.length; i++) {
				try {
					int mapType = TileSets.modeImages[battleMode][i];
					// A tile set repeated in consecutive slots shares the image already loaded.
					if (i > 0 && TileSets.modeImages[battleMode][i - 1] == mapType) {
						frames[i] = frames[i - 1];
					} else if (useCanvas) {
						DataInputStream inputStream = null;
						try {
							int length;
							byte[] imgBuf = new byte[length = (inputStream = openSeekedResource("/bi.bin", mapType))
									.readUnsignedShort()];

							inputStream.read(imgBuf);
							frames[i] = Image.createImage(imgBuf, 0, length);
						} catch (Exception exception) {
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException iOException) {
								}
							}
						}
					} else if (battleMode >= 43 && battleMode <= 47 || battleMode == 50 || battleMode == 51
							|| battleMode == 53 || battleMode == 59 || battleMode == 62 || battleMode == 68) {
						// these modes use a converted copy of the tile image
						frames[i] = invertImageColors(Image
								.createImage("/" + TileSets.imageNames[mapType]));

					} else {
						frames[i] = Image.createImage(
								"/" + TileSets.imageNames[mapType]);

					}
				} catch (IOException exception) {
					logError("!!! /" + TileSets.imageNames[TileSets.modeImages[battleMode][i]]);
				}

				// Holds how many tiles fit in one row of the image; if the image failed to load
				// this throws.
				tilesPerRow[i] = (byte) (frames[i].getWidth() / tileW[i]);

			}
		}
	}

	private static void initMap() {
		// initMap reads layer 3 and the last layer, so a map must have at least four layers.
		sortInPlace = layerFlags[layerCount - 1] == 1;
		mapRows = layerCols[0];
		mapCols = layerRows[0];
		cellW = tileW[0];
		cellH = tileH[0];
		pixelWidth = mapCols * cellW;
		pixelHeight = mapRows * cellH;
		overlayRows = layerCols[3];
		overlayCols = layerRows[3];
		overlayTileW = tileW[3];
		overlayTileH = tileH[3];
		// Buffer is the 240-pixel view rounded to whole cells plus one spare cell, so a partly
		// scrolled column always fits; with 16-pixel cells and 240 % 16 = 0 this gives 240 + 16 =
		// 256.
		bufferWidth = (240 + 240 % cellW) / cellW * cellW + cellW;
		// Same rule for height: with 16-pixel cells 320 % 16 = 0, so the buffer is 320 + 16 = 336
		// pixels, 21 rows.
		bufferHeight = (320 + 320 % cellH) / cellH * cellH + cellH;
		bufferRowsCells = bufferHeight / cellH;
		bufferColsCells = bufferWidth / cellW;
		if (musicEnabled) {
			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics2 = bufferImage.getGraphics();
		}
		loadTileImages(false);
		// Both modes use 16-pixel-wide cells; the in-place mode uses 8-pixel rows.
		if (sortInPlace) {
			tileShiftX = 4;
			tileShiftY = 3;
		} else {
			tileShiftX = 4;
			tileShiftY = 4;
		}
		try {
			camera = new Hud(backBuffer);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		needsRedraw = true;
	}

	private static void releaseMapData() {
		mapLayers = null;
		frames = null;
		layerCols = null;
		layerRows = null;
		tileW = null;
		tileH = null;
		bufferImage = null;
		bufferGraphics2 = null;
		System.gc();
	}

	private void drawMap() {
		if (frames == null) {
			return;
		}
		int clipWidth = backBuffer2.getClipWidth();
		int clipHeight = backBuffer2.getClipHeight();
		int camX = mapWidth;
		int camY = mapHeight3;
		// A camera at -1 is treated as 0 so the view does not start one pixel before the map.
		if (camY == -1) {
			camY = 0;
		}
		if (camX == -1) {
			camX = 0;
		}
		int viewLeft = camX >> tileShiftX;
		int viewRight = camX + 240 >> tileShiftX;
		// The top row is found by division while the other edges use shifts; both agree only when
		// the cell height matches tileShiftY.
		int viewTop = camY / cellH;
		int viewBottom = camY + 320 >> tileShiftY;
		if (viewTop < 0) {
			viewTop = 0;
		}
		if (viewBottom >= mapRows) {
			viewBottom = mapRows - 1;
		}
		if (viewLeft < 0) {
			viewLeft = 0;
		}
		if (viewRight >= mapCols) {
			viewRight = mapCols - 1;

		}
		if (musicEnabled) {
			// the buffer image wraps around; only newly exposed columns and rows are redrawn
			if (needsRedraw) {
				cachedLeft = viewLeft;
				cachedRight = viewRight;
				cachedTop = viewTop;
				cachedBottom = viewBottom;
				drawTileLayer(bufferGraphics2, cachedLeft, cachedTop, cachedRight, cachedBottom, true, 0, 0);
				needsRedraw = false;
			} else {
				if (viewLeft != cachedLeft || viewRight != cachedRight) {
					if (viewRight > cachedRight) {
						drawTileLayer(bufferGraphics2, cachedRight + 1, viewTop, viewRight, viewBottom, true, 0, 0);
					} else {
						drawTileLayer(bufferGraphics2, viewLeft, viewTop, cachedLeft - 1, viewBottom, true, 0, 0);

					}
					cachedLeft = viewLeft;
					cachedRight = viewRight;
				}
				if (viewTop != cachedTop || viewBottom != cachedBottom) {
					if (viewBottom > cachedBottom) {
						drawTileLayer(bufferGraphics2, viewLeft, cachedBottom + 1, viewRight, viewBottom, true, 0, 0);
					} else {
						drawTileLayer(bufferGraphics2, viewLeft, viewTop, viewRight, cachedTop - 1, true, 0, 0);

					}
					cachedTop = viewTop;
					cachedBottom = viewBottom;
				}
			}
			// Positions inside the wrapping buffer; when the end offset is not past the start the
			// view crosses the buffer edge and is drawn in two or four pieces.
			int xStart = camX % bufferWidth;
			int yStart = camY % bufferHeight;
			int xEnd = (camX + 240) % bufferWidth;
			int yEnd = (camY + 320) % bufferHeight;
			if (xEnd > xStart) {
				if (yEnd > yStart) {
					backBuffer2.drawRegion(bufferImage, xStart, yStart, 240, 320, 0, 0, 0, 0);
				} else {
					backBuffer2.drawRegion(bufferImage, xStart, yStart, 240,
							320 - yEnd, 0, 0, 0, 0);
					backBuffer2.drawRegion(bufferImage, xStart, 0, 240, yEnd, 0, 0,
							320 - yEnd, 0);
				}
			} else {
				if (yEnd > yStart) {
					backBuffer2.drawRegion(bufferImage, xStart, yStart, 240 - xEnd, 320, 0, 0,
							0, 0);
					backBuffer2.drawRegion(bufferImage, 0, yStart, xEnd, 320, 0,
							240 - xEnd, 0, 0);
				} else {
					backBuffer2.drawRegion(bufferImage, xStart, yStart, 240 - xEnd,
							320 - yEnd, 0, 0, 0, 0);
					backBuffer2.drawRegion(bufferImage, xStart, 0, 240 - xEnd, yEnd, 0, 0,
							320 - yEnd, 0);
					backBuffer2.drawRegion(bufferImage, 0, yStart, xEnd, 320 - yEnd, 0,
							240 - xEnd, 0, 0);
					backBuffer2.drawRegion(bufferImage, 0, 0, xEnd, yEnd, 0, 240 - xEnd,
							320 - yEnd, 0);
				}
			}
		} else {
			drawTileLayer(backBuffer2, viewLeft, viewTop, viewRight, viewBottom, false, camX, camY);
		}
		backBuffer2.setClip(0, 0, clipWidth, clipHeight);
	}

	private static void drawTileLayer(Graphics graphics, int startX, int startY, int endX, int endY, boolean useFullRes,
			int camX, int camY) {
		graphics.setColor(0);
		int row;
		int col;
		int tile;
		int index;
		int transform;
		int destX;
		int destY;
		int srcX;
		int srcY;
		int tile2;
		int index2;
		int transform2;

		// each cell holds the tile number + 1 in the low 12 bits and the transform in the high 4 bits
		if (useFullRes) {
			for (row = startY; row <= endY; ++row) {
				for (col = startX; col <= endX; ++col) {
					tile = mapLayers[0][row][col];
					// An index of -1 means an empty cell and is skipped; the source position is
					// computed before that check but only used when the index is not negative.
					index = (tile & 0xFFF) - 1;
					transform = (tile & 0xF000) >> 12;
					// Cell positions wrap by the buffer's cell count, so the same buffer slot is
					// reused as the view scrolls; the shift assumes cells are 1 << tileShiftX by 1
					// << tileShiftY pixels.
					destX = col % bufferColsCells << tileShiftX;
					destY = row % bufferRowsCells << tileShiftY;
					srcX = index % tilesPerRow[0] << tileShiftX;
					srcY = index / tilesPerRow[0] << tileShiftY;
					if (index >= 0) {
						graphics.drawRegion(frames[0], srcX, srcY, cellW, cellH, transform, destX, destY, 0);
					}
					tile2 = mapLayers[1][row][col];
					index2 = (tile2 & 0xFFF) - 1;
					transform2 = (tile2 & 0xF000) >> 12;
					destX = col % bufferColsCells << tileShiftX;
					destY = row % bufferRowsCells << tileShiftY;
					srcX = index2 % tilesPerRow[1] << tileShiftX;
					srcY = index2 / tilesPerRow[1] << tileShiftY;
					if (index2 >= 0) {
						graphics.drawRegion(frames[1], srcX, srcY, cellW, cellH, transform2, destX, destY, 0);

					}
				}
			}
		} else {
			for (row = startY; row <= endY; ++row) {
				for (col = startX; col <= endX; ++col) {
					tile = mapLayers[0][row][col];
					index = (tile & 0xFFF) - 1;
					transform = (tile & 0xF000) >> 12;
					// Unbuffered path draws straight to the screen, offset by the camera position.
					destX = col * cellW - camX;
					destY = row * cellH - camY;
					srcX = index % tilesPerRow[0] << tileShiftX;
					srcY = index / tilesPerRow[0] << tileShiftY;
					if (index >= 0) {
						graphics.drawRegion(frames[0], srcX, srcY, cellW, cellH, transform, destX, destY, 0);

					}
					tile2 = mapLayers[1][row][col];
					index2 = (tile2 & 0xFFF) - 1;
					transform2 = (tile2 & 0xF000) >> 12;
					destX = (col << tileShiftX) - camX;
					destY = (row << tileShiftY) - camY;
					srcX = index2 % tilesPerRow[1] << tileShiftX;
					srcY = index2 / tilesPerRow[1] << tileShiftY;
					if (index2 >= 0) {
						graphics.drawRegion(frames[1], srcX, srcY, cellW, cellH, transform2, destX, destY, 0);
					}
				}
			}
		}
	}

	private static void drawOverlay(Graphics graphics) {
		if (frames == null) {
			return;
		}
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int camX = mapWidth;
		int camY = mapHeight3;
		// Offsets of exactly one pixel either way are snapped to zero here.
		if (Math.abs(camY) == 1) {
			camY = 0;
		}
		if (Math.abs(camX) == 1) {
			camX = 0;
		}
		int viewLeft = camX >> tileShiftX;
		int viewRight = camX + 240 >> tileShiftX;
		int viewTop = camY / cellH;
		int viewBottom = camY + 320 >> tileShiftY;
		int destX = 0;
		int destY = 0;
		try {
			int row;
			int col;
			for (row = viewTop; row <= viewBottom; ++row) {
				int tile;
				for (col = viewLeft; col <= viewRight; ++col) {
					// Stops at the map edge instead of clamping the view, so the rest of the
					// overlay is left undrawn.
					if (row == mapLayers[2].length || col == mapLayers[2][0].length || mapLayers == null
							|| frames[2] == null) {
						return;
					}
					tile = mapLayers[2][row][col];
					int index = (tile & 0xFFF) - 1;
					int transform = (tile & 0xF000) >> 12;
					destX = (col << tileShiftX) - camX;
					destY = (row << tileShiftY) - camY;
					int srcX = index % tilesPerRow[2] << tileShiftX;
					int srcY = index / tilesPerRow[2] << tileShiftY;
					if (index >= 0) {
						drawRegionSprite(graphics, frames[2], srcX, srcY, cellW, cellH, transform, destX, destY, 0,
								false, 0, 0);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		graphics.setClip(0, 0, clipWidth, clipHeight);
	}

	// Cell of a diamond grid: column in the high 16 bits, row in the low 16 bits
	private static int cellIndexA(int x, int y) {
		int column = 0;
		int row = 0;
		int centerX = x / overlayTileW * overlayTileW + overlayTileW / 2;
		int centerY = y / overlayTileH * overlayTileH + overlayTileH / 2;
		// Point relative to the centre of its rectangle, scaled by the opposite tile size so the
		// diamond test is a plain sum of absolute values.
		int offsetX = (x - centerX) * overlayTileH / 2;
		int offsetY = (y - centerY) * overlayTileW / 2;
		int cellX;
		int cellY;
		// Inside the centred diamond the cell is on an even row; otherwise the grid shifted by
		// half a tile gives the odd row.
		if (Math.abs(offsetX) + Math.abs(offsetY) <= overlayTileW * overlayTileH / 4) {
			cellX = x / overlayTileW;
			cellY = y / overlayTileH * 2;
		} else {
			int shiftedX = x - overlayTileW / 2;
			int shiftedY = y - overlayTileH / 2;
			cellX = shiftedX / overlayTileW;
			cellY = shiftedY / overlayTileH * 2 + 1;
		}
		// Column in the high 16 bits and row in the low 16; a negative row would set the high
		// bits, so callers reject results outside the grid.
		return cellX << 16 | cellY;
	}

	private static int cellIndexB(int x, int y) {
		int shiftedX = x + pixelWidth;
		int shiftedY = y + (pixelHeight + (overlayTileH >> 1));
		int halfTileW = overlayTileW >> 1;
		int halfX = shiftedX >> 1;
		// Shifts both axes by the map size so the divisions work on positive values, then takes
		// the two diagonal coordinates of a diamond grid.
		return ((shiftedY + halfX) / halfTileW << 16) + (shiftedY - halfX) / halfTileW;
	}

	private static int tileIndex(int x, int y) {
		return x / cellW << 16 | y / cellH;
	}

	public static int tileAt(int x, int y, int layerIndex, boolean useOverlay, boolean rawLookup) {
		if (rawLookup) {
			if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
				// Raw lookup takes cell coordinates, not pixels; cells store the tile number plus
				// one, so 0 comes back as -1 (empty).
				return mapLayers[layerIndex][y][x] - 1;
			}
			return -1;
		}
		if (layerIndex == 3) {
			int packed = tileIndex(x, y);
			if (useOverlay) {
				packed = cellIndexA(x, y);
			}
			int cellX = (packed & 0xFFFF0000) >> 16;
			int cellY = packed & 0xFFFF;
			if (cellX < 0 || cellY < 0 || cellX >= overlayCols || cellY >= overlayRows) {
				return -1;

			}
			return mapLayers[layerIndex][cellY][cellX] - 1;
		}
		int packed = tileIndex(x, y);
		int cellX = (packed & 0xFFFF0000) >> 16;
		int cellY = packed & 0xFFFF;
		if (cellX < 0 || cellY < 0 || cellX >= mapCols || cellY >= mapRows) {
			return -1;

		}
		return mapLayers[layerIndex][cellY][cellX] - 1;
	}

	// --- String Helpers ---
	// Draws digits and the signs / + - % from a horizontal strip of glyphs
	public static void drawText(Graphics graphics, Image image, String string, int x, int y, int charWidth,
			int spacing) {
		int unusedA = 0;
		int unusedB = 0;
		int unusedC = 0;
		int unusedD = 0;
		for (int i = 0; i < string.length(); i++) {
			// The hash of a one-character string is its character code, so '0' gives 48 and glyph
			// 0.
			int fontCode = string.substring(i, i + 1).hashCode();
			int drawX = i * (charWidth + spacing) + x;
			int drawY = y;
			// '/', '+', '-' and '%' map to glyphs 10 to 13 after the strip starting at '0'.
			if (fontCode == 47) {
				fontCode = 58;

			} else if (fontCode == 43) {
				fontCode = 59;

			} else if (fontCode == 45) {
				fontCode = 60;

			} else if (fontCode == 37) {
				fontCode = 61;

			}
			fontCode -= 48;

			graphics.setClip(drawX, drawY, charWidth, image.getHeight());
			// The clip shows one glyph while the strip is shifted left by the glyph's index times
			// its width.
			graphics.drawImage(image, drawX - fontCode * charWidth, drawY, 20);
		}
		// Restores a full-screen clip of 240 by 320, whatever the clip was before.
		graphics.setClip(0, 0, 240, 320);
	}

	public static int randomInRange(int kind, int min, int max) {
		// Returns 0 when both bounds are not positive; equal bounds above zero divide by zero.
		if (min <= 0 & max <= 0) {
			return 0;
		}
		int result = 0;
		int upper = max;
		// Unsigned shift keeps the value non-negative, so case 0 gives min to max - 1 and case 1
		// gives -(min) to -(max - 1).
		int nextInt = random.nextInt() >>> 1;
		int value;
		switch (kind) {
			case 0: {
				value = nextInt % (upper - min) + min;
				break;
			}
			case 1: {
				value = -nextInt % (upper - min) - min;
				break;
			}
			case 2: {
				int nextInt2;
				value = (nextInt2 = random.nextInt()) < 0 ? nextInt2 % (upper - min) - min
						: nextInt2 % (upper - min) + min;
				break;
			}
			case 3: {
				// Sign and value come from separate draws.
				value = random.nextInt() < 0 ? random.nextInt() % (upper - min) - min
						: random.nextInt() % (upper - min) + min;
				break;
			}
			default:
				return result;
		}
		result = value;
		return result;
	}
}
