package unnamed;

import com.nokia.mid.ui.DirectUtils;

import game.Main;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int smallLineHeight;
	public static final int lineHeight;
	/** 主类 */
	public Main game;
	public boolean paused;
	public boolean active;
	public static boolean debugMode;
	public static boolean createItemUseable;
	public boolean paused2;
	public boolean ready;
	public static boolean battleActive;
	public static boolean dirty;
	/** 战斗类型 */
	public static int battleMode;
	public static Hud camera;
	public static Battle battle;
	public static Sprite[] targetIcon;
	public static Sprite effectA;
	public static Sprite[] equipmentTypes;
	public static Hero[] heroes;
	/** 队伍中的英雄 */
	public static Vector party;
	/** 物品栏 */
	public static Vector allItems;
	/** 等待显示的消息 */
	public static Vector messageQueue;
	public static int battleTurn;
	public static int battleRound;
	public static int battleReward;
	/** 金钱 */
	public static int gold;
	/** 修为 */
	public static int honor;
	public static boolean battleReady;
	public static int selectedIndex;
	public static int cameraEndX;
	public static int cursorIndex;
	public static Sprite currentShopItem;
	public static boolean dialogOpen;
	public static int dialogTimer;
	public static int dialogTick;
	public static int bonusScore;
	public static int bonusTimer;
	public static boolean fadeReset;
	public static int counter;
	public static int animTimer;
	public int keyPressed;
	public int lastKey;
	public int shakeY;
	public int frameCount;
	public int menuCursor;
	public static String[] heroNames;
	/** 是否有正在进行的任务 */
	public static boolean questActive;
	/** 记录屏幕状态 */
	public static byte screenState;
	/** 0 文字 1 特殊文字 2 颜色 */
	public static String[] messageLines;
	/** 逐个打印 */
	public static char[][] charBuffers;
	public static final int charsPerLine;
	public static int textChunkStart;
	public static int textChunkEnd;
	public static int textChunkIndex;
	/** 是否到了消息的尽头 */
	public static boolean hasMoreText;
	public static String popupText;
	public static int popupTextX;
	public static final int popupHeight;
	public static final int popupTop;
	public static final int popupTextY;
	public static boolean messageActive;
	public static String messageText;
	public static int messageTextX;
	public static final int messageTop;
	public static final int messageTextY;
	public static boolean eventsBlocked;
	public static String scrollText;
	public static int scrollTimer;
	public static boolean pendingMenu;
	public static int scrollTextX;
	public static final int dialogHeight;
	public static final int dialogTopY;
	public static final int dialogTextY;
	public static boolean textListActive;
	public static boolean textListDone;
	public static int textListOffset;
	public static String[] textListLines;
	public static int textListCount;
	public static int textListHeight;
	public static int textListStartY;
	public static boolean hintShown;
	public static String[] hintLines;
	public static int hintTimer;
	public static boolean hintClosed;
	public static boolean hintHasText;
	public static Image hintImage;
	public static int hintTextY;
	public static int hintImageX;
	public static int hintImageY;
	public static boolean fadeActive;
	public static boolean fadeDone;
	/** 渐变方式，-1 无，奇数变黑，偶数变亮 */
	public static int fadeMode;
	public static int fadeLevel;
	public static boolean wipeActive;
	public static boolean wipeDone;
	public static int wipeTimer;
	public static int wipeDuration;
	public static boolean shakeActive;
	public static boolean shakeDone;
	public static int shakeTimer;
	public static int shakeDuration;
	public static final int[] offsetX;
	public static final int[] offsetY;
	/** 正在做的任务编号 */
	public static int activeQuest;
	public static boolean shopClosed;
	public static int shopMinLevel;
	public static int shopMaxLevel;
	public Stage shopBuyList;
	/** 商店页签 0买 1卖 */
	public static byte displayMode;
	public static Equipment[] equipTable;
	public static Stage bag;
	public static Stage sellList;
	public static Material[] goods;
	public static Notice[] quests;

	private static void buildTextParts(String text) {
		StringBuffer src = new StringBuffer(text); //全部文字
		StringBuffer textPart = new StringBuffer(); //显示的文字
		StringBuffer space = new StringBuffer(); //特殊文字
		StringBuffer colorPart = new StringBuffer(); //颜色
		int normalText = 1;
		int checkColor = 0;
		for (int i = 0; i < src.length(); i++) {
			char ch;
			if ((ch = src.charAt(i)) == '\u2227') { //进入特殊文字模式
				normalText = 0;
			} else if (ch == '\u2228') { //回到普通文字模式
				normalText = 1;
			} else if (normalText != 0) {
				textPart.append(ch);
				space.append(' ');
			} else {
				// Inside special mode, a '0' turns on color capture. From then on the next 8
				// characters fill colorPart, for example "0xff0000", and later ones are placed as
				// special characters.
				if (ch == '0') {
					checkColor = 1;
				}
				if (checkColor != 0) {
					if (colorPart.length() != 8) {
						colorPart.append(ch);
					} else {
						textPart.append('&'); //占位符
						space.append(ch);
					}
				} else {
					colorPart.append("0xffff00");
					textPart.append('&'); //占位符
					space.append(ch);
				}
			}
		}
		messageLines[0] = textPart.toString();
		messageLines[1] = space.toString();
		messageLines[2] = colorPart.toString();
	}

	/**
	 * Moves the typewriter window forward by charsPerLine * 2 characters. Worked example: with
	 * charsPerLine 10 the window covers 0..20, then 20..40, and so on. The buffer created first
	 * only supplies the step length and is replaced below.
	 */
	private static void nextTextChunk() {
		textChunkIndex = 0;
		charBuffers[0] = new char[charsPerLine * 2];
		textChunkStart = textChunkEnd;
		textChunkEnd += charBuffers[0].length;
		// The last chunk is clipped to the text length, and hasMoreText is set to true here, which
		// means the end of the message has been reached, not that more text remains.
		if (textChunkEnd >= messageLines[0].length()) {
			textChunkEnd = messageLines[0].length();
			hasMoreText = true;
		}
		charBuffers[0] = messageLines[0].substring(textChunkStart, textChunkEnd).toCharArray();
		// Both lines are cut with the same bounds, so messageLines[1] must be at least as long as
		// messageLines[0]. buildTextParts keeps them equal.
		charBuffers[1] = messageLines[1].substring(textChunkStart, textChunkEnd).toCharArray();
	}

	/** 带描边的单个字符输出 */
	private static void drawOutlinedChar(Graphics effect, char c, int x, int y, int bordercolor, int charcolor) {
		// The border color is drawn at the four one-pixel neighbours first, and the fill color is
		// drawn last so it sits on top. Reversing the order would hide the character under its
		// outline.
		effect.setColor(bordercolor);
		effect.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT); // 左
		effect.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT); // 右
		effect.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT); // 上
		effect.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT); // 下
		effect.setColor(charcolor);
		effect.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 带描边的字符串输出 */
	public static void drawOutlinedString(Graphics g, String string, int x, int y, int bordercolor, int charcolor) {
		g.setColor(bordercolor);
		g.drawString(string, x - 1, y, Graphics.TOP | Graphics.LEFT); // 左
		g.drawString(string, x + 1, y, Graphics.TOP | Graphics.LEFT); // 右
		g.drawString(string, x, y - 1, Graphics.TOP | Graphics.LEFT); // 上
		g.drawString(string, x, y + 1, Graphics.TOP | Graphics.LEFT); // 下
		g.setColor(charcolor);
		g.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 按变换编号换算成 DirectGraphics 的翻转/旋转值后绘制图片 */
	public static void drawRotatedImage(Graphics g, Image image, int x, int y, int transform) {
		// Numbers not listed, including 0 and 4, fall through unchanged and are passed straight to
		// DirectGraphics as the transform value.
		switch (transform) {
			case 1:
				transform = 16384;
				break;
			case 2:
				transform = 8192;
				break;
			case 3:
				transform = 180;
				break;
			case 5:
				transform = 270;
				break;
			case 6:
				transform = 90;
				break;
			default:
				break;
		}
		DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
	}

	private static void drawPopup(Graphics graphics) {
		drawFramedBox(graphics, getImage(64), 0, popupTop, 240, popupHeight, 7160099, 16711552);
		drawOutlinedString(graphics, popupText, popupTextX, popupTextY, 2108462, 16777215);
	}

	private static void showMessage(String text) {
		messageActive = true;
		messageText = text;
		// Centered on the 240-pixel-wide screen. A string wider than 240 gives a negative x, and
		// the text is cut off on both sides.
		messageTextX = (240 - font.stringWidth(text)) / 2;
		resetFlags();
	}

	private static void hideMessage() {
		messageActive = false;
		messageText = null;
		// Always removes the head of messageQueue, so the queue must not be empty when a message
		// is hidden.
		messageQueue.removeElementAt(0);
	}

	private static void drawMessage(Graphics graphics) {
		drawFramedBox(graphics, getImage(64), 0, messageTop, 240, dialogHeight, 7160099, 16711552);
		drawOutlinedString(graphics, messageText, messageTextX, messageTextY, 2108462, 16777215);
	}

	private static void updateMessage() {
		// Key code 176 is used throughout as the confirm key. resetFlags runs after it so the same
		// press is not handled again by the next screen.
		if (isKeyPressed(176)) {
			hideMessage();
			resetFlags();
		}
	}

	/** 显示提示条 */
	public static void showScrollText(String text) {
		eventsBlocked = true;
		scrollText = text;
		pendingMenu = false;
		scrollTimer = 0;
		scrollTextX = (240 - font.stringWidth(text)) / 2;
		resetFlags();
	}

	private static void hideScrollText() {
		eventsBlocked = false;
		scrollText = null;
		pendingMenu = true;
		scrollTimer = 0;
	}

	private static void drawScrollText(Graphics graphics) {
		drawFramedBox(graphics, getImage(64), 0, dialogTopY, 240, dialogHeight, 7160099, 16711552);
		drawOutlinedString(graphics, scrollText, scrollTextX, dialogTextY, 2108462, 16777215);
	}

	private static void updateScrollText() {
		if (isKeyPressed(176)) {
			resetFlags();
			hideScrollText();
			return;
		}
		// Post-increment: the bar closes when the timer value checked is 31, which happens on the
		// 32nd update without a key press. Closing sets pendingMenu.
		if (scrollTimer++ > 30) {
			hideScrollText();
		}
	}

	private static void startTextList(String msg) {
		textListLines = wrapText(msg, font, 214, '^');
		// Centers the block of lines vertically on the 320-pixel screen. The subtraction binds
		// tighter than >>, so this is (320 - total) / 2. Worked example: 4 lines with lineHeight
		// 16 give (320 - 72) / 2 = 124.
		textListStartY = 320 - textListLines.length * (lineHeight + 2) >> 1;
		textListHeight = textListLines.length * (lineHeight + 2);
		textListCount = textListLines.length;
		textListOffset = 0;
		textListActive = true;
		textListDone = false;
		resetFlags();
	}

	private static void stopTextList() {
		textListActive = false;
		textListDone = true;
		textListOffset = 0;
		textListLines = null;
		textListStartY = 0;
	}

	private static void drawTextList(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		// 逐行展开的裁剪区域
		graphics.setClip(0, textListStartY, 240, textListOffset);
		for (int i = 0; i < textListCount; i++) {
			graphics.drawString(textListLines[i], 12, textListStartY + (lineHeight + 2) * i, 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	private static void updateTextList() {
		if (isKeyPressed(176)) {
			// The first confirm press reveals the whole list at once. A second press, after it is
			// fully shown, marks the list as done.
			if (textListOffset < textListHeight) {
				textListOffset = textListHeight;
			} else {
				textListDone = true;
			}
			resetFlags();
			return;
		}
		if (textListOffset < textListHeight) {
			textListOffset++;
		}
	}

	private static void showHint(int image, boolean needText, String msg) {
		hintShown = true;
		hintClosed = false;
		// An image id of -1 means no picture. A missing resource leaves hintImage null, and the
		// text is then centered on its own.
		if (image != -1) {
			hintImage = null;
			try {
				hintImage = Image.createImage("/hint" + image + ".png");
			} catch (IOException e) {
			}
			if (hintImage != null) {
				hintImageX = 240 - hintImage.getWidth() >> 1;
				hintImageY = 320 - hintImage.getHeight() >> 1;
			}
		}
		hintHasText = needText;
		if (hintHasText) {
			hintLines = wrapText(msg, font, 214, '^');
			if (hintImage != null) {
				// With an image, the text starts 5 pixels below it instead of being centered
				// vertically.
				hintTextY = hintImageY + hintImage.getHeight() + 5;
				return;
			}
			hintTextY = 320 - hintLines.length * (lineHeight + 2) >> 1;
		}
	}

	private static void hideHint() {
		// If a fade-to-black has finished at level 10, the level is reset so the next screen is
		// not left fully black.
		if (fadeLevel >= 10) {
			fadeLevel = 0;
		}
		hintImage = null;
		hintTextY = 0;
		hintImageX = 0;
		hintImageY = 0;
		hintLines = null;
		hintClosed = true;
		hintShown = false;
		// State 14 is the hint after a battle. Closing it clears the heroes, the party and the
		// battle flags, then changes scene.
		if (screenState == 14) {
			//战斗完成之后
			for (int i = 0; i < heroes.length; i++) {
				heroes[i] = null;
			}
			battleActive = false;
			dirty = false;
			battleReady = false;
			party.removeAllElements();
			getInstance().enterScene((byte) 4, 6);
		}
	}

	private static void drawHint(Graphics graphics) {
		fillScreen(graphics, 0);
		if (hintImage != null) {
			graphics.drawImage(hintImage, hintImageX, hintImageY, Graphics.TOP | Graphics.LEFT);
		}
		if (hintHasText) {
			graphics.setColor(16777215);
			for (int i = 0; i < hintLines.length; i++) {
				graphics.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The timer is advanced while drawing, so the hint closes by itself after 60 drawn frames.
		// updateHint accepts confirm only after 20 frames, so a key still held cannot skip it at
		// once.
		hintTimer++;
		if (hintTimer > 60) {
			hideHint();
		}
	}

	private static void updateHint() {
		if (hintTimer > 20 && isKeyPressed(176)) {
			hideHint();
		}
	}

	private static void resetFade() {
		fadeMode = -1;
		fadeLevel = 0;
		fadeActive = true;
		fadeDone = false;
	}

	private static void startFade(int mode) {
		fadeMode = mode;
		fadeLevel = 10;
		// Odd modes fade to black, counting 0 up to 10. Even modes fade from black, counting 10
		// down to 0. fadeMode -1 gives -1 % 2 == -1 in Java, so it takes the even branch.
		if (fadeMode % 2 == 1) {
			fadeLevel = 0;
		}
		fadeActive = true;
		fadeDone = false;
	}

	private static void updateFade() {
		if (fadeActive) {
			if (fadeMode % 2 == 1) {
				fadeLevel++;
				if (fadeLevel >= 10) {
					fadeDone = true;
					fadeActive = false;
					fadeLevel = 10;
					return;
				}
			} else {
				fadeLevel--;
				if (fadeLevel < 0) {
					fadeDone = true;
					fadeActive = false;
					fadeLevel = 0;
				}
			}
		}
	}

	/** 以 20x15 的格子做渐变过场 */
	private static void drawFade(Graphics graphics) {
		if (fadeMode == -1) {
			return;
		}
		graphics.setColor(0);
		// alpha is the fade level in 16.16 fixed point. Worked example: level 5 gives 32768, which
		// is half.
		int alpha = Math.min(fadeLevel * 65536 / 10, 65536);
		if (!fadeDone) {
			for (int row = 0; row < 15; row++) {
				for (int col = 0; col < 20; col++) {
					int x0 = col * 240 / 20;
					int y0 = row * 320 / 15;
					int w = (col + 1) * 240 / 20 - x0;
					int h = (row + 1) * 320 / 15 - y0;
					// Cells further toward the lower right (a larger row * col) fill faster. The
					// factor is capped at 65536 so a cell never grows past its own size.
					int local = Math.min(alpha + 2 * alpha * (row * col) / 64, 65536);
					graphics.fillRect(x0 + 0, y0 + 0, w * local / 65536, h * local / 65536);
				}
			}
		} else if (fadeMode % 2 == 1) {
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	private static void startWipe(int duration) {
		wipeActive = true;
		wipeDone = false;
		wipeTimer = 0;
		wipeDuration = duration;
	}

	private static void stopWipe() {
		wipeActive = false;
		wipeDone = true;
		wipeTimer = -1;
		wipeDuration = -1;
	}

	private static void drawWipe(Graphics graphics) {
		if (wipeTimer % 2 == 0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		graphics.fillRect(0, 0, 240, 320);
		// The wipe alternates black and white frames and is marked done after the timer passes the
		// duration, which is duration + 2 frames. stopWipe must still be called to clear
		// wipeActive.
		if (wipeTimer++ > wipeDuration) {
			wipeDone = true;
		}
	}

	private static void startShake(int duration) {
		shakeActive = true;
		shakeDone = false;
		shakeTimer = 0;
		shakeDuration = duration;
	}

	private static void stopShake() {
		shakeActive = false;
		shakeDone = true;
		shakeTimer = -1;
		shakeDuration = -1;
	}

	private static void drawShake(Graphics graphics) {
		// offsetX and offsetY must have at least 4 entries. The translate builds up on the
		// Graphics object for this frame, and translate(0, 0) does not undo it.
		graphics.translate(offsetX[shakeTimer % 4], offsetY[shakeTimer % 4]);
		if (shakeTimer++ > shakeDuration) {
			shakeDone = true;
			graphics.translate(0, 0);
		}
	}

	private static boolean acceptQuest(int questId, int questType, int target) {
		// Accepting a quest that is already accepted or already completed changes nothing. Every
		// path returns true.
		if (quests[questId].accepted || quests[questId].completed) {
			return true;
		}
		quests[questId].accepted = true;
		quests[questId].type = (byte) questType;
		quests[questId].target = (short) target;
		activeQuest = questId;
		questActive = true;
		String msg = "接受" + quests[questId].name + "任务";
		showScrollText(msg);
		if (questType == Notice.itemQuestType) {
			refreshTaskProgress();
		}
		return true;
	}

	private static boolean completeQuest(int questId) {
		// A quest can only be completed after it has been accepted and not yet completed. Clearing
		// activeQuest to -1 assumes only one quest is active at a time.
		if (!quests[questId].accepted || quests[questId].completed) {
			return true;
		}
		questActive = false;
		activeQuest = -1;
		quests[questId].completed = true;
		String msg = "完成" + quests[questId].name + "任务";
		showScrollText(msg);
		return true;
	}

	private static void startBattle(int mode, int turn, int round, int reward) {
		battleMode = mode;
		battleTurn = turn;
		battleRound = round;
		battleReward = reward;
		Main.canvas.enterScene((byte) 10, 7);
	}

	private static boolean addItemReward(int itemType, boolean show) {
		// Reward notices are only shown when battleMode is not 0.
		if (battleMode != 0 && show) {
			showScrollText("获得" + equipTable[itemType].name);
		}
		Equipment equip = new Equipment();
		equip.itemId = (short) itemType;
		// The new equipment's index is its position in allItems. Removing entries from allItems
		// would make the stored indexes stale.
		equip.index = allItems.size();
		allItems.addElement(equip);
		return true;
	}

	private static boolean grantItem(int itemId, boolean show, int amount) {
		if (battleMode != 0 && show) {
			showScrollText("获得" + new Material(itemId).name + "X" + String.valueOf(amount));
		}
		return bag.addItem(itemId);
	}

	private static boolean removeItem(int itemId) {
		if (bag.remove(sellList.find(itemId))) {
			setShopStock(bag.filter(new int[]{0}), 3, 25);
			return true;
		}
		return false;
	}

	private static void addExpToTeam(int amount, boolean show) {
		if (show) {
			addMessage("队伍每人获得经验" + amount);
		}
		for (int i = 0; i < party.size(); i++) {
			int level = 0;
			Hero unit = heroes[((Hero) party.elementAt(i)).id];
			unit.exp += amount;
			// The loop allows several level-ups from one large gain. Each one carries the leftover
			// exp forward and applies growth for one level.
			while (unit.exp >= unit.maxExp) {
				unit.level++;
				unit.exp = unit.exp - unit.maxExp;
				applyUnitGrowth(unit.id, 1, true);
				level = 1;
			}
			if (unit.exp < unit.maxExp && level != 0) {
				addMessage(heroNames[unit.id] + "等级提升到" + unit.level);
			}
		}
	}

	private static void addHonor(int amount, boolean show) {
		honor += amount;
		// Kept within 0..9999999, so a negative amount cannot push the total below zero.
		if (honor > 9999999) {
			honor = 9999999;
		}
		if (honor < 0) {
			honor = 0;
		}
		if (show) {
			addMessage("获得修为" + amount);
		}
	}

	public static void addGold(int amount, boolean show) {
		gold += amount;
		if (gold > 9999999) {
			gold = 9999999;
		}
		if (gold < 0) {
			gold = 0;
		}
		if (show) {
			addMessage("获得金钱" + amount);
		}
	}

	private void buildShopList(int mode) {
		shopClosed = false;
		shopBuyList = new Stage();
		if (mode == 0) { //按等级范围放入购买列表
			for (int i = 0; i < goods.length; i++) {
				// Mode 0 lists category-0 goods whose level is inside shopMinLevel..shopMaxLevel,
				// inclusive. Mode 1 lists only level-0 goods. Any other mode leaves the list
				// empty.
				if (goods[i].category == 0 && goods[i].level >= shopMinLevel && goods[i].level <= shopMaxLevel) {
					shopBuyList.add(goods[i].toEntry());
				}
			}
		} else if (mode == 1) {
			for (int i = 0; i < goods.length; i++) {
				if (goods[i].level == 0) {
					shopBuyList.add(goods[i].toEntry());
				}
			}
		}
		displayMode = 0;
	}

	private static void markShopClosed() {
		shopClosed = true;
	}

	private void openShop(int mode, int minLevel, int maxLevel) {
		shopMinLevel = minLevel;
		shopMaxLevel = maxLevel;
		buildShopList(mode);
		setShopTab((byte) 0);
		enterScene((byte) 27, 4);
		resetFlags();
	}

	private void closeShop() {
		markShopClosed();
		refreshTaskProgress();
		shopMinLevel = -1;
		shopMaxLevel = -1;
		enterScene((byte) 10, 2);
		resetFlags();
	}

	private void setShopTab(byte mode) {
		displayMode = mode;
		switch (displayMode) {
			case 0:
				setShopStock(shopBuyList, 3, 25);
				shopBuyList.cursor = 0;
				return;
			case 1:
				setShopStock(bag, 3, 25);
				bag.cursor = 0;
				break;
			default:
				break;
		}
	}

	private void drawShopWindow(Graphics graphics, int width, int height) {
		int x = (240 - width) / 2;
		int y = (320 - height) / 2;
		int startY = 74 + font.getHeight() + 2;
		// The window panels are placed at fixed coordinates. Only the tab, the labels and the gold
		// display depend on the width and height passed in.
		drawFramedBox(graphics, getImage(64), 35, 40, 175, 205, 7160099, 16711552);
		drawFramedBox(graphics, getImage(65), 40, 45, 165, 26, 16768926, -1);
		drawFramedBox(graphics, getImage(65), 40, 75, 165, 165, 16768926, -1);
		// The highlighted tab moves 70 pixels per displayMode: 0 is the buy tab and 1 is the sell
		// tab.
		drawFramedBox(graphics, getImage(66), x + 20 + displayMode * 70, y - 9, 70, 23, 7160099, 16768926);
		drawOutlinedString(graphics, "买", x + 60 - font.stringWidth("买"), y - 7, 0, 16777215);
		drawOutlinedString(graphics, "卖", x + 60 + 70 - font.stringWidth("卖"), y - 7, 0, 16777215);
		if (displayMode == 1) {
			drawOutlinedString(graphics, "名称", 45, 74, 0, 16777215);
			drawOutlinedString(graphics, "数量", 45 + font.stringWidth("名称") + 20, 74, 0, 16777215);
			drawOutlinedString(graphics, "价格", 195 - font.stringWidth("价格"), 74, 0, 16777215);
			if (!sellList.isEmpty()) {
				drawListPanel(graphics, 45, startY, 150, 5 * lineHeight, 7160099, 16513520, sellList.cursor,
						sellList.entries, sellList.count, 4);
			} else {
				drawListPanel(graphics, 45, startY, 150, 5 * lineHeight, 7160099, 16513520, sellList.cursor,
						sellList.entries, sellList.count, -1);
			}
		} else if (displayMode == 0) {
			drawOutlinedString(graphics, "名称", 45, 74, 0, 16777215);
			drawOutlinedString(graphics, "价格", 195 - font.stringWidth("价格"), 74, 0, 16777215);
			if (!shopBuyList.isEmpty()) {
				drawListPanel(graphics, 45, startY + 2, 150, 5 * lineHeight, 7160099, 16513520, shopBuyList.cursor,
						shopBuyList.entries, shopBuyList.count, 4);
			} else {
				drawListPanel(graphics, 45, startY + 2, 150, 5 * lineHeight, 7160099, 16513520, shopBuyList.cursor,
						shopBuyList.entries, shopBuyList.count, -1);
			}
		}
		graphics.drawImage(getImage(70), x + width - 55 - 25, y + height - 13 - 27, 0);
		drawNumberText(graphics, getImage(78), String.valueOf(gold), "0123456789/[", x + width - 50,
				y + height - 13 - 25, 6, 9, 0, 1, String.valueOf(gold).length());
	}

	private void updateShop() {
		if (isKeyPressed(64)) {
			closeShop();
			resetFlags();
		} else if (isKeyPressed(513)) {
			if (displayMode != 0) {
				setShopTab((byte) 0);
			}
		} else if (isKeyPressed(1026) && displayMode != 1) {
			setShopTab((byte) 1);
		}
		if (displayMode == 1) { //卖
			sellList.handleInput();
			// Selling lowers the stock by one and pays a quarter of the price, using integer
			// division. Worked example: a price of 30 pays 7. The entry is read again after
			// removeItem, so it must still be at the cursor index.
			if (isKeyPressed(176) && sellList.entries[sellList.cursor].amount > 0) {
				sellList.entries[sellList.cursor].amount--;
				if (sellList.entries[sellList.cursor].amount == 0) {
					removeItem(sellList.entries[sellList.cursor].id);
				}
				gold += sellList.entries[sellList.cursor].price / 4;
				return;
			}
		} else if (displayMode == 0) { //买
			shopBuyList.handleInput();
			if (isKeyPressed(176)) {
				// Gold is taken before the item is granted. The extra amount++ on the bag entry
				// happens in addition to what bag.addItem does.
				if (gold >= shopBuyList.entries[shopBuyList.cursor].price) {
					gold -= shopBuyList.entries[shopBuyList.cursor].price;
					grantItem(shopBuyList.entries[shopBuyList.cursor].id, false, 1);
					if (bag.find(shopBuyList.entries[shopBuyList.cursor].id) != null) {
						bag.find(shopBuyList.entries[shopBuyList.cursor].id).amount++;
						return;
					}
				} else {
					addMessage("金钱不足.5键继续");
				}
			}
		}
	}
}
