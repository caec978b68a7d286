package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int charWidth; // 单个字符宽度
	public static final int lineHeight;
	public boolean running;
	public boolean paused;
	public static boolean firstInited;
	public boolean ready;
	public static boolean screenLocked;
	public static Actor[] actors;
	public static Image backBuffer; // 双重缓冲的图像缓冲区
	public Graphics backGraphics;
	public static int offsetX;
	public static int offsetY;
	public static short panelHeight;
	public static byte screenState;

	/*
	 * 对话框的设定：文字逐字显示
	 */
	public static boolean dialogActive;
	public static String dialogTitle;
	public static int portraitId;
	public static boolean dialogFinished;
	public static char[][] charBuffers;
	public static final int charsPerLine;
	public static int dialogLine;
	public static int charDelay;
	public static int textAnimTick;
	public static boolean gDialogOpen;
	public static int fireIL;
	public static int code;
	public static boolean canJumpToNext;
	public static int macCol;
	public static final int dialogHeight;
	public static final int dialogTop;
	public static final int screenWidth;
	public static final int titleBoxHeight;
	public static final int titleBoxTop;
	public static final int titleTop;
	public static final int textLineTop;
	public static int titleX;
	public static Image portraitImage;
	public static int menuState;

	// 转场效果
	private static Random random;
	public static int transitionType;
	public static int stripWidth;
	public static int stripCount;
	public static int revealWidth;
	public static int stripHeight;
	public static int revealHeight;
	public static int widthStep;
	public static int heightStep;
	public static int rowCount;
	public static int columnCount;

	public static byte displayMode;
	public static byte priceMode;
	public static Equipment[] equipTable;
	public static Cursor player2;
	public static Skill[] entryDefs;
	public static ForgeInfo[] effectDefs;

	public static void drawListPanel(Graphics g, int listOffsetX, int offsetTop, int width, int maxHeight, int panelBgColor,
			int selectColor, int selectedRow, Object[] lines, int totalLines, int mode) {
		int oy = offsetTop;
		int highlightRow = selectedRow;

		// 选中行超出可见行数时向上滚动列表
		if (mode == 2) {
			if (selectedRow > 2) {
				// Mode 2 keeps the selection on visible row 2 and scrolls the text up instead;
				// e.g. selectedRow 5 moves the text up 3 * lineHeight and highlights row 2. oy
				// keeps the unscrolled top so the background, highlight and scroll bar stay put.
				offsetTop -= (selectedRow - 2) * lineHeight;
				highlightRow = 2;
			}
		} else if (mode == 5 || mode == 4 || mode == 0) {
			// Modes 0, 4 and 5 pin the highlight at row 4; every other mode pins it at row 5.
			if (selectedRow > 4) {
				offsetTop -= (selectedRow - 4) * lineHeight;
				highlightRow = 4;
			}

		} else {
			if (selectedRow > 5) {
				offsetTop -= (selectedRow - 5) * lineHeight;
				highlightRow = 5;
			}
		}

		// 绘制菜单背景
		g.setColor(panelBgColor);
		g.fillRect(listOffsetX, oy, width, maxHeight);
		if (mode != -1) {
			// 绘制高亮
			g.setColor(selectColor);
			g.fillRect(listOffsetX, oy + highlightRow * lineHeight, width, lineHeight);

			// 绘制滚动条背景和滑块
			g.setColor(panelBgColor);
			g.fillRect(listOffsetX + width + 3, oy, 3, maxHeight);
			g.setColor(selectColor);
			// The scroll thumb is maxHeight / totalLines tall and sits at selectedRow times that
			// height; e.g. maxHeight 120 with 6 lines gives a 20-pixel thumb at offset 20 *
			// selectedRow. totalLines of 0 throws ArithmeticException here.
			g.fillRect(listOffsetX + width + 3, oy + selectedRow * maxHeight / totalLines, 3, maxHeight / totalLines);
			menuState += 5;

			// 绘制文字
			for (int i = 0; i < totalLines; ++i) {
				// The clip is reset to the panel box before each row so scrolled rows above or
				// below the panel are cut off.
				g.setClip(listOffsetX, oy, width, maxHeight);
				switch (mode) {
				case 0:
					if (((Skill) lines[i] != null)) {
						drawOutlinedString(g, ((Skill) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						drawOutlinedString(g, String.valueOf(((Skill) lines[i]).level),
								listOffsetX + width - font.stringWidth(String.valueOf(((Skill) lines[i]).level)),
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					break;
				case 1:
					if (((Goods) lines[i]) != null) {
						drawOutlinedString(g, ((Goods) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						drawOutlinedString(g, String.valueOf(((Goods) lines[i]).count),
								listOffsetX + width - font.stringWidth(String.valueOf(((Goods) lines[i]).count)),
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					// The clip is widened to full height once the row is drawn, so the next row
					// must reset it again at the top of the loop.
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 2:
					if (((Equipment) lines[i]) != null) {
						drawOutlinedString(g, ((Equipment) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						// Both labels are right-aligned by the width of "未装备", so they take the
						// same slot whatever the state.
						drawOutlinedString(g, (((Equipment) lines[i]).equipped) ? "已装备" : "未装备",
								listOffsetX + width - font.stringWidth("未装备"), offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 3:
					if (((Task) lines[i]) != null) {
						drawOutlinedString(g, ((Task) lines[i]).title, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						drawOutlinedString(g, (((Task) lines[i]).completed) ? "已完成" : "未完成",
								listOffsetX + width - font.stringWidth("未完成"), offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					break;
				case 4:
					if (((Goods) lines[i]) != null) {
						drawOutlinedString(g, ((Goods) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						if (screenState == 27) {
							// On screen state 27, display mode 1 shows the count mid-panel and a
							// quarter of the price at the right edge, in integer division; mode 0
							// shows only the full price.
							if (displayMode == 1) {
								drawOutlinedString(g, String.valueOf(((Goods) lines[i]).count),
										listOffsetX + width / 2 - font.stringWidth(String.valueOf(((Goods) lines[i]).count)),
										offsetTop + i * lineHeight, 0, 0xFFFFFF);
								drawOutlinedString(g, String.valueOf(((Goods) lines[i]).price / 4),
										listOffsetX + width - font.stringWidth(String.valueOf(((Goods) lines[i]).price / 4)),
										offsetTop + i * lineHeight, 0, 0xFFFFFF);
							} else if (displayMode == 0) {
								drawOutlinedString(g, String.valueOf(((Goods) lines[i]).price),
										listOffsetX + width - font.stringWidth(String.valueOf(((Goods) lines[i]).price)),
										offsetTop + i * lineHeight, 0, 0xFFFFFF);
							}
						} else {
							drawOutlinedString(g, String.valueOf(((Goods) lines[i]).count),
									listOffsetX + width - font.stringWidth(String.valueOf(((Goods) lines[i]).count)),
									offsetTop + i * lineHeight, 0, 0xFFFFFF);
						}
					}
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 5:

					if (((Equipment) lines[i]) != null) {
						drawOutlinedString(g, equipTable[((Equipment) lines[i]).tableIndex].name, listOffsetX,
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
						// Name and price come from equipTable by the item's tableIndex, not from
						// the list entry itself; price mode 1 shows a quarter of the table price.
						if (priceMode == 0) {
							drawOutlinedString(g, String.valueOf(equipTable[((Equipment) lines[i]).tableIndex].price),
									listOffsetX
											+ width
											- font.stringWidth(String.valueOf(equipTable[((Equipment) lines[i]).tableIndex].price)),
									offsetTop + i * lineHeight, 0, 0xFFFFFF);
						} else if (priceMode == 1) {
							drawOutlinedString(g, String.valueOf(equipTable[((Equipment) lines[i]).tableIndex].price / 4),
									listOffsetX
											+ width
											- font.stringWidth(String.valueOf(equipTable[((Equipment) lines[i]).tableIndex].price / 4)),
									offsetTop + i * lineHeight, 0, 0xFFFFFF);
						}
					}
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 6:
					if (((ForgeInfo) lines[i]) != null) {
						drawOutlinedString(g, effectDefs[((ForgeInfo) lines[i]).defIndex].name, listOffsetX,
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					break;
				}
				g.setClip(listOffsetX, 0, width, 320);
			}

			// 绘制说明文字
			g.setClip(listOffsetX, 0, width, 320);
			switch (mode) {
			case 0:
				// The description under the list is taken from the selected row, so
				// lines[selectedRow] must be non-null in modes 0, 2, 5 and 6; modes 1 and 4 read
				// it from player2's selection instead.
				drawScrollingText(g, entryDefs[((Skill) lines[selectedRow]).defIndex].description, listOffsetX + 10,
						oy + maxHeight, panelHeight, width);
				break;
			case 1:
				drawScrollingText(g, player2.getSelected().description, listOffsetX + 10, oy + maxHeight, panelHeight, width);
				break;
			case 2:
				drawScrollingText(g, equipTable[((Equipment) lines[selectedRow]).tableIndex].description, listOffsetX + 10,
						oy + maxHeight, panelHeight, width);
				break;
			case 4:
				drawScrollingText(g, player2.getSelected().description, listOffsetX + 10, oy + maxHeight, panelHeight, width);
				break;
			case 5:
				drawScrollingText(g, equipTable[((Equipment) lines[selectedRow]).tableIndex].description, listOffsetX + 10,
						oy + maxHeight, panelHeight, width);
				break;
			case 6:
				drawScrollingText(g, effectDefs[((ForgeInfo) lines[selectedRow]).defIndex].description, listOffsetX + 10,
						oy + maxHeight, panelHeight, width);
				break;
			default:
				break;
			}
		}
		// The clip is left covering the whole 240x320 screen for later drawing.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the dialog box, its title, optional portrait and the characters revealed so far. With
	 * animation the box first grows by fireIL each frame, and text only appears once canJumpToNext
	 * is set.
	 */
	private static void drawDialog(Graphics g, boolean animated) {
		if (dialogActive) {
			if (animated) {
				if (code == 0) {
					// Code 0 grows the box sideways by 40 pixels a frame, full at 240 after 6
					// frames.
					fillColorRect(g, 0, dialogTop, fireIL, dialogHeight, 0x500C5AFA);
					if (fireIL < 240) {
						fireIL += 40;
					} else if (fireIL >= 240) {
						canJumpToNext = true;
					}
				} else if (code == 1) {
					// Code 1 grows the box up from the bottom edge by 10 pixels a frame until it
					// reaches dialogHeight.
					fillColorRect(g, 0, 320 - fireIL, 240, fireIL, 0x500C5AFA);
					if (fireIL < dialogHeight) {
						fireIL += 10;
					} else if (fireIL >= dialogHeight) {
						canJumpToNext = true;
					}
				}
				if (canJumpToNext == true) {
					if (portraitId != 0) {
						drawScrollingImage(g, portraitImage, 240 - portraitImage.getWidth(),
								dialogTop - portraitImage.getHeight() + 5);
					}

					drawOutlinedString(g, dialogTitle, titleX, titleTop + 2, 0x202C2E, 0xFFFFFF);
					for (int i = 0; i < dialogLine; ++i) {
						// An '&' in the first buffer marks a highlighted character; the glyph
						// shown is taken from the second buffer at the same index and drawn in
						// macCol.
						if (charBuffers[0][i] == '&') {
							drawOutlinedChar(g, charBuffers[1][i],
									10 + i % charsPerLine * charWidth, textLineTop + i / charsPerLine
											* lineHeight + 2, 0x240000, macCol);
						} else {
							drawOutlinedChar(g, charBuffers[0][i],
									10 + i % charsPerLine * charWidth, textLineTop + i / charsPerLine
											* lineHeight + 2, 0x202C2E, 0xFFFFFF);
						}
					}

					// One more character is revealed each time the tick passes charDelay, so a
					// larger charDelay means slower text. dialogLine stops at the buffer length,
					// so the loops above never index past it.
					if (textAnimTick++ > charDelay && dialogLine < charBuffers[0].length) {
						++dialogLine;
						textAnimTick = 0;
					}
				}
			} else {
				if (portraitId != 0) {
					drawScrollingImage(g, portraitImage, 240 - portraitImage.getWidth(),
							dialogTop - portraitImage.getHeight() + 5);
				}

				// Without animation the box is drawn at full size straight away, with a frame, and
				// text starts revealing on the first frame.
				drawFramedBox(g, getImage(64), 0, dialogTop, 240, dialogHeight, 0x6D4123, 0xFEFF80);
				// 绘制标题框
				drawFramedBox(g, getImage(64), 5, titleBoxTop, screenWidth,
						titleBoxHeight, 0x6D4123, 0xFEFF80);
				drawOutlinedString(g, dialogTitle, titleX, titleTop
						+ 2, 0x202C2E, 0xFFFFFF);
				for (int i = 0; i < dialogLine; ++i) {
					if (charBuffers[0][i] == '&') {
						drawOutlinedChar(g, charBuffers[1][i], 10 + i
								% charsPerLine * charWidth, textLineTop + i / charsPerLine
								* lineHeight + 2, 0x240000, macCol);
					} else {
						drawOutlinedChar(g, charBuffers[0][i], 10 + i
								% charsPerLine * charWidth, textLineTop + i / charsPerLine
								* lineHeight + 2, 0x202C2E, 0xFFFFFF);
					}
				}

				if (textAnimTick++ > charDelay && dialogLine < charBuffers[0].length) {
					++dialogLine;
					textAnimTick = 0;
				}
			}
		}
	}

	// 随机选择一种转场效果并初始化其参数
	public static void pickTransition() {
		// Math.abs of Integer.MIN_VALUE stays negative, so in that one case the remainder is
		// negative and matches no case. All other values give 0 to 20.
		transitionType = Math.abs(random.nextInt()) % 21;
		switch (transitionType) {
		case 0:
			// Four 60-pixel columns cover the 240-pixel width. widthStep grows by one each frame,
			// so the reveal speeds up.
			stripWidth = 60;
			stripCount = 4;
			revealWidth = 0;
			stripHeight = 0;
			revealHeight = 0;
			widthStep = 1;
			break;
		case 1:
			stripHeight = 80;
			stripCount = 4;
			revealHeight = 0;
			revealWidth = 0;
			stripWidth = 0;
			heightStep = 1;
			break;
		case 2:
			// Two by two cells of 120x160 cover the 240x320 screen.
			stripWidth = 120;
			stripHeight = 160;
			revealWidth = 0;
			revealHeight = 0;
			stripCount = 2;
			widthStep = 4;
			heightStep = 5;
			break;
		case 3:
		// Cases 3 and 4 do not set stripCount, because their drawing never reads it.
		case 4:
			stripWidth = 120;
			stripHeight = 160;
			revealWidth = 0;
			revealHeight = 0;
			widthStep = 4;
			heightStep = 5;
			break;
		case 5:
		case 6:
			// Paired cases share setup and differ only in the direction drawTransition reveals
			// from.
			revealWidth = 0;
			stripWidth = 240;
			widthStep = 10;
			break;
		case 7:
		case 8:
			revealHeight = 0;
			stripHeight = 320;
			heightStep = 10;
			break;
		case 9:
		case 10:
			revealHeight = 0;
			stripHeight = 160;
			heightStep = 6;
			break;
		case 11:
		case 12:
			revealWidth = 0;
			stripWidth = 120;
			widthStep = 6;
			break;
		case 13:
		case 14:
			revealWidth = 0;
			revealHeight = 0;
			stripWidth = 120;
			stripHeight = 160;
			widthStep = 8;
			heightStep = 10;
			break;
		case 15:
		case 16:
		case 17:
		case 18:
			revealWidth = 0;
			revealHeight = 0;
			stripWidth = 240;
			stripHeight = 320;
			widthStep = 8;
			heightStep = 10;
			break;
		case 19:
			revealWidth = 0;
			stripWidth = 240;
			stripHeight = 80;
			// Four 80-pixel rows sweep in from alternating sides; case 20 does the same with four
			// 60-pixel columns.
			rowCount = 4;
			widthStep = 6;
			break;
		case 20:
			revealHeight = 0;
			stripHeight = 320;
			stripWidth = 60;
			columnCount = 4;
			heightStep = 6;
			break;
		}
	}

	/**
	 * Renders the frame into the back buffer, then copies it through whatever clip g has now, so
	 * only the clipped area changes on screen.
	 */
	private void drawFrame(Graphics g) {
		renderFrame(backGraphics);
		g.drawImage(backBuffer, 0, 0, 0);
	}

	// 按转场类型逐步扩大裁剪区域来显示新画面
	private void drawTransition(Graphics g) {
		// Every clip in the switch must go back to full screen before the next one is set, so that
		// each clip applies alone.
		g.setClip(0, 0, 240, 320);
		switch (transitionType) {
		case -1:
			renderFrame(backGraphics);
			g.drawImage(backBuffer, 0, 0, 0);
			break;
		case 0:
			if (revealWidth < stripWidth) {
				// The increment is used before it grows, so the reveal per frame is 1, 2, 3 and so
				// on. After n frames revealWidth is n(n+1)/2; with a 60-pixel strip that means 11
				// frames, ending at 66.
				revealWidth += widthStep++;
				for (int i = stripCount; --i >= 0;) {
					g.setClip(i * stripWidth, 0, revealWidth, 320);
					drawFrame(g);
					g.setClip(0, 0, 240, 320);
				}
			} else {
				// Type -1 is the resting state: later frames are drawn whole without any clip.
				transitionType = -1;
			}
			break;
		case 1:
			// While a dialog is open this wipe is held and the frame is drawn whole, so the wipe
			// starts only after the dialog closes.
			if (!dialogActive) {
				if (revealHeight < stripHeight) {
					revealHeight += heightStep++;
					for (int i = stripCount; --i >= 0;) {
						g.setClip(0, i * stripHeight, 240, revealHeight);
						drawFrame(g);
						g.setClip(0, 0, 240, 320);
					}
				} else {
					transitionType = -1;
				}
			} else {
				drawFrame(g);
			}
			break;
		case 2:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				for (int i = stripCount; --i >= 0;) {
					for (int j = stripCount; --j >= 0;) {
						g.setClip(j * stripWidth, i * stripHeight, revealWidth, revealHeight);
						drawFrame(g);
						g.setClip(0, 0, 240, 320);
					}
				}
			} else {
				transitionType = -1;
			}
			break;
		case 3:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				// The rectangle grows from the screen centre at (120, 160) outward by revealWidth
				// and revealHeight on each side.
				g.setClip(120 - revealWidth, 160 - revealHeight, revealWidth << 1, revealHeight << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 4:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				g.setClip(0, 0, 240, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(0, 320 - revealHeight, 240, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				// Shift binds looser than minus, so this height is (160 - revealHeight) * 2, the
				// middle band left between the top and bottom strips.
				g.setClip(0, revealHeight, revealWidth, 160 - revealHeight << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(240 - revealWidth, revealHeight, revealWidth, 160 - revealHeight << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 5:
			if (revealWidth < stripWidth) {
				revealWidth += widthStep++;
				g.setClip(0, 0, revealWidth, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 6:
			if (revealWidth < stripWidth) {
				revealWidth += widthStep++;
				g.setClip(240 - revealWidth, 0, revealWidth, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 7:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				g.setClip(0, 0, 240, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 8:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				g.setClip(0, 320 - revealHeight, 240, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 9:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				g.setClip(0, 0, 240, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(0, 320 - revealHeight, 240, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 10:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				// Opens from the middle row outward, with 160 as the centre line.
				g.setClip(0, stripHeight - revealHeight, 240, revealHeight << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 11:
			if (revealWidth < stripWidth) {
				revealWidth += widthStep++;
				g.setClip(0, 0, revealWidth, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(240 - revealWidth, 0, revealWidth, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 12:
			if (revealWidth < stripWidth) {
				revealWidth += widthStep++;
				g.setClip(stripWidth - revealWidth, 0, revealWidth << 1, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 13:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				g.setClip(0, stripHeight - revealHeight, 240, revealHeight << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(stripWidth - revealWidth, 0, revealWidth << 1, stripHeight - revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(stripWidth - revealWidth, stripHeight + revealHeight, revealWidth << 1,
						stripHeight - revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 14:
			if (revealWidth < stripWidth) {
				// Four corner boxes grow together, and the loop stops on width alone; height grows
				// at the same rate through the same frames.
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				int w = revealWidth;
				int h = revealHeight;
				g.setClip(0, 0, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(0, 320 - revealHeight, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(240 - revealWidth, 0, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 240);
				g.setClip(240 - revealWidth, 320 - revealHeight, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 15:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				g.setClip(0, 320 - revealHeight, revealWidth, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 16:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				// The box grows from the bottom-right corner toward the top left.
				g.setClip(stripWidth - revealWidth, stripHeight - revealHeight, revealWidth, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 17:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				g.setClip(0, 0, revealWidth, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 18:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				revealWidth += widthStep++;
				g.setClip(240 - revealWidth, 0, revealWidth, revealHeight);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 19:
			if (revealWidth < stripWidth) {
				revealWidth += widthStep++;
				int i = rowCount;
				while (--i >= 0) {
					// Even rows come in from the left and odd rows from the right.
					if ((i & 1) == 0) {
						g.setClip(0, i * stripHeight, revealWidth, stripHeight);
					} else {
						g.setClip(240 - revealWidth, i * stripHeight, revealWidth, stripHeight);
					}
					drawFrame(g);
					g.setClip(0, 0, 240, 320);
				}
			} else {
				transitionType = -1;
			}
			break;
		case 20:
			if (revealHeight < stripHeight) {
				revealHeight += heightStep++;
				int i = columnCount;
				while (--i >= 0) {
					// Even columns come down from the top and odd columns come up from the bottom.
					if ((i & 1) == 0) {
						g.setClip(i * stripWidth, 0, stripWidth, revealHeight);
					} else {
						g.setClip(i * stripWidth, stripHeight - revealHeight, stripWidth, revealHeight);
					}
					drawFrame(g);
					g.setClip(0, 0, 240, 320);
				}
			} else {
				transitionType = -1;
			}
			break;
		}
	}

	// 确认键：先显示完整段文字，再结束对话或进入下一段
	private static void checkDialogQueue() {
		// The first press shows the whole text at once; a press after that either marks the dialog
		// finished or moves on to the next chunk. resetFlags runs first, so a single press is used
		// only once.
		if (isKeyPressed(176)) {
			resetFlags();
			if (dialogLine < charBuffers[0].length) {
				dialogLine = charBuffers[0].length;
			} else {
				if (gDialogOpen) {
					dialogFinished = true;
				} else {
					nextTextChunk();
				}
			}
		}
	}

}
