package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	//--- 常用UI与资源 -----
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int charWidth;

	//主游戏实例
	public Main game;

	// ---- 游戏全局状态 ----
	public boolean paused;
	public boolean ready;
	public static boolean dialogOpen2, debugMode;
	public boolean active;
	public static boolean battleActive, dirty;

	public static ScreenEffect camera;

	public static Sprite[] monsterTypes;
	public static Sprite effectA, effectB;
	public static Sprite[] equipmentTypes;

	public static Hero[] heroes;
	public static Vector party;
	public static Vector allItems;
	public static Vector itemList;
	public static Vector activeEffects;

	public static int battleTurn;

	//离屏和UI缓存
	public static Image backBuffer, frameImage;

	public static boolean battleReady;

	public static int cameraLimitX, selectedIndex;
	public static int cameraEndX;

	public static boolean fadeReset;

	public static int bonusTimer, counter;

	public int lastKey;

	//音量等级（0-5）
	public static int audioSetting;

	//屏幕抖动
	public byte mode, forgeCount, cursorIndex2;

	public static boolean levelLoaded;
	public static int loadStage;
	public static boolean hideOverlays;
	public static int sceneLength;
	public int cameraX;

	public static int currentMode, outputIndex;
	public static String[] optionLabels;
	public static String currentText;

	public int selectedIndex2;
	public static int heroSelection;
	public int heroSelect, skillSelect;
	public boolean confirmingUpgrade;

	public static int menuIndex, animFrame;

	public static boolean inBattle;

	public static byte screenState;

	private byte dialogOption;

	public static final int dialogTopY;
	public static final int dialogBottomY;
	public static final int dialogTextY;

	public static Stage bag;
	public static Notice[] npcs;
	public static Vector mergeCandidates;

	public static ForgeInfo[] effectDefs;
	//--- 画面变量 -----
	public static int letterboxHeight;
	public static boolean inBattleMenu;

	public static Sprite[] allSprites;
	public static Sprite[] visibleEntities;
	public static int visibleCount;
	public static int activeCount;
	public static int freeSlot;
	public static int reusedCount;

	public static Player[] players;
	public static boolean musicPlaying;
	public static int currentSoundId;
	public static int saveSubSlot;

	private void adjustVolume() {
		if (isKeyPressed(513)) {
			// lastKey must be zero, so holding the key changes the setting only once.
			if (lastKey == 0) {
				if (GameCanvas.audioSetting > 0)
					--GameCanvas.audioSetting;
				if (GameCanvas.audioSetting == 0)
					GameCanvas.musicPlaying = false;
				else {
					GameCanvas.musicPlaying = true;
					// With no players created yet, raising the volume above zero starts the
					// current sound so there is something to adjust.
					if (players == null)
						playSound(GameCanvas.currentSoundId, GameCanvas.saveSubSlot);
				}
				// The volume level is the setting times 20, so settings 0 to 5 map to 0, 20, 40,
				// 60, 80 and 100.
				if (players != null && players[GameCanvas.currentSoundId] != null)
					((VolumeControl) ((Controllable) players[GameCanvas.currentSoundId])
							.getControl("VolumeControl")).setLevel(GameCanvas.audioSetting * 20);
			}
		} else if (isKeyPressed(1026)) {
			if (lastKey == 0) {
				if (GameCanvas.audioSetting < 5)
					++GameCanvas.audioSetting;
				// Kept for symmetry with the decrease branch; after an increase the setting is
				// never zero.
				if (GameCanvas.audioSetting == 0)
					GameCanvas.musicPlaying = false;
				else {
					GameCanvas.musicPlaying = true;
					if (players == null)
						playSound(GameCanvas.currentSoundId, GameCanvas.saveSubSlot);
				}
				if (players != null && players[GameCanvas.currentSoundId] != null)
					((VolumeControl) ((Controllable) players[GameCanvas.currentSoundId])
							.getControl("VolumeControl")).setLevel(GameCanvas.audioSetting * 20);
			}
		} else if (isKeyPressed(64))
			enterScene(dialogOption, 2);
	}

	public final void setAnimation(int kind, int count, boolean force) {
		// Counts below -1 are ignored; -1 means an endless shake and 0 stops it.
		if (count < -1)
			return;

		// A shake of the same kind is not restarted unless force is set, so repeated calls do not
		// reset the frame counter.
		if (forgeCount != kind || force) {
			// 设置新震动样式
			forgeCount = (byte) kind;
			// 震动步数
			cursorIndex2 = (byte) count;
			// 震动帧计数清零
			mode = 0;
		}
	}

	private void applyShake(Graphics graphics) {
		if (cursorIndex2 != 0) {
			byte offsetX = 0;
		
			byte offsetY = 0;
			
			// Kinds 1 and 2 shake along one axis with shrinking amplitude: -4, 4, -2, 2, -1, 1
			// pixels. Any kind outside 1 to 5 translates by nothing but still cycles through this
			// six-entry table.
			byte[] offsets = {-4, 4, -2, 2, -1, 1};
			switch (forgeCount) {
				default:
					break;

				case 1:
					offsetX = offsets[mode];
					break;

				case 2:
					offsetY = (offsets = new byte[]{-4, 4, -2, 2, -1, 1})[mode];
					break;

				case 3:
					offsetX = (offsets = new byte[]{1, -1, -1, 0, 0, 0})[mode];
					offsetY = offsets[mode];
					break;

				// Kinds 4 and 5 only change the cycle length to two frames; the offsets stay zero.
				case 4:
					offsets = new byte[]{1, -1};
					break;

				case 5:
					offsets = new byte[]{1, 0};
					break;
			}
			graphics.translate((int) offsetX, (int) offsetY);
			// The last offset index is reached when mode passes length-2; mode then wraps to 0 and
			// one shake step is used up. With the six-entry table a step spans six frames, with
			// the two-entry tables of kinds 4 and 5 it spans two.
			if (mode++ > offsets.length - 2) {
				mode = 0;
				// A step count of -1 never counts down, so that shake keeps running until
				// setAnimation replaces it.
				if (cursorIndex2 != -1) {
					--cursorIndex2;
					if (cursorIndex2 == 0)
						cursorIndex2 = 0;
				}
				graphics.translate(0, 0);
			}
		}
	}

	private static void drawExitConfirm(Graphics graphics) {
		fillScreen(graphics, 0);

		drawFramedBox(graphics, getImage(64), 0, 0, 240, 320, 7160099, 16711552);

		// 设置颜色
		graphics.setColor(16777215);

		// 绘制确认退出文本
		graphics.drawString("确认退出？", 240 - graphics.getFont().stringWidth("确认退出？") >> 1, 160, 20);

		// 绘制功能按钮
		drawIconType1(graphics, 0, 320);
		drawIconType4(graphics, 240, 320);
	}

	public static Image maskImage(Image image, int mask) {
		// 获取图片的宽度和高度
		int width = image.getWidth();
		int height = image.getHeight();

		// 创建一个与图片大小相同的数组来存储每个像素的颜色值
		int[] pixels = new int[width * height];

		// 获取图片的颜色信息
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		try {
		for (int i = 0; i < pixels.length; i++) {

			// 像素包含掩码的全部位时，只保留掩码位
			if ((pixels[i] & mask )  == mask) {
				pixels[i] &= mask;
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 创建新的图片对象，并将颜色数组赋给它
		frameImage = Image.createRGBImage(pixels, width, height, true);
		return frameImage;
	}

	/**
	 * 绘制场景
	 *
	 * @param graphics Graphics对象
	 */
	private void paintWorld(Graphics graphics) {
		// 填充屏幕白色背景
		fillScreen(graphics, 16777215);
		// 遍历当前场景中的所有精灵
		for (int index = 0; index < activeCount; index++) {
			Sprite sprite;

			// 检查当前精灵是否需要被移除
			if ((sprite = allSprites[index]).hasFlag(64))
				removeObject(sprite.id);
		}
		// 排序可见精灵
		sortSprites(visibleEntities, visibleCount);
		// 滚动相机
		scrollCamera(false);
		// 绘制地图
		drawMap();
		if (screenState == 10) {
			if (!battleReady) {
				graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
			} 
			else {
				++selectedIndex;
				// 按周期交替绘制特效与原始背景
				if (selectedIndex % cameraLimitX >= cameraEndX) {
					camera.draw(graphics, backBuffer, 240 - camera.width >> 1, 0);
					camera.nextFrame();
				} 
				else
					graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
			}
		} 
		else
			graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
		// During battle, types 116 and 103 are held back here so they can be drawn after the
		// overlay, above it.
		if (!battleActive) {
			// 绘制可见精灵
			for (int index = 0; index < visibleCount; index++) 
				visibleEntities[index].paint(graphics);
		} else {
			// 绘制可见精灵
			for (int index = 0; index < visibleCount; index++) 
				if (visibleEntities[index].type != 116 && visibleEntities[index].type != 103) 
					visibleEntities[index].paint(graphics);
		}
		// 绘制覆盖层
		drawOverlay(graphics);
		if (battleActive) {
			for (int index = 0; index < visibleCount; index++) 
				if (visibleEntities[index].type == 116) 
					visibleEntities[index].paint(graphics);
		}
		// Type 103 is always drawn last, on top of the overlay and of type 116.
		for (int index = 0; index < visibleCount; index++) 
			if (visibleEntities[index].type == 103) 
				visibleEntities[index].paint(graphics);
		if (fadeReset) {
			// 绘制逐渐放大的圆环
			if (counter < 320) {
				// 更新计时
				bonusTimer += 25;
				counter += 25;
				// 设置颜色
				graphics.setColor(13107405);
				graphics.drawArc(120 - bonusTimer / 2, 160 - counter / 2, bonusTimer, counter, 0, 360);
				// 设置颜色
				graphics.setColor(218099455);
				graphics.drawArc(120 - (bonusTimer + 2) / 2, 160 - (counter + 2) / 2, bonusTimer + 2, counter + 2, 0, 360);
				effectB.paintAt(graphics, 120, 160, false, false, false);
				effectB.nextFrame();
			} else {
				effectA.paintAt(graphics, effectA.x + 15, effectA.y - 55, false, false, false);
				effectA.nextFrame();
			}
		}
		// 绘制背景遮罩
		graphics.setColor(0);
		// 绘制上部遮罩
		graphics.fillRect(0, 0, 240, letterboxHeight);
		// 绘制底部遮罩
		graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
	}

	private static void updateEntities() {
		// 添加新精灵
		if (reusedCount > 0) {
			// 注册新精灵信息
			for (int index = 0; index < reusedCount; index++) {
				// 设置注册ID
				int slot = index + activeCount;
				// 交换精灵
				swapObjects(allSprites, slot, freeSlot);
				// 注册当前ID
				allSprites[slot].id = slot;
				// 释放当前精灵
				allSprites[freeSlot].release();
				// 注册精灵信息
				resetSprite(slot);
				// 更新可用ID
				freeSlot++;
			}
			// 更新精灵数量
			activeCount += reusedCount;
			// 重置注册数量
			reusedCount = 0;
		}
		// Type 2 sprites in action 2 get an extra update before the main pass, so they advance
		// twice this frame.
		for (int index = 0; index < activeCount; index++) {
			if (allSprites[index].type == 2 && allSprites[index].getAction() == 2) {
				if (allSprites[index] != null)
					try {
						if (allSprites[index].id != -1)
							allSprites[index].update();
					} catch (Exception e) {
					}
			}
		}
		for (int index = 0; index < activeCount; index++) {
			// 战斗状态下重新设置队伍角色
			if (battleActive && dirty) {
				for (int inner = 0; inner < activeCount; inner++) {
					if (allSprites[inner].type == 4 || allSprites[inner].type == 5 || allSprites[inner].type == 6 || allSprites[inner].type == 7) {
						if (isInParty(0) && allSprites[inner].type == 4) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
						if (isInParty(1) && allSprites[inner].type == 5) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
						if (isInParty(2) && allSprites[inner].type == 6) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
						if (isInParty(3) && allSprites[inner].type == 7) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
					}
					if (allSprites[inner].type == 116) {
						// 跟随队伍首位
						allSprites[inner].follow(Sprite.team[0]);
						allSprites[inner].setFlag(8, false);
						allSprites[inner].setFlag(16, false);
						allSprites[inner].setAction(Sprite.team[0].getAction(), true);
						// 设置目标
						setTarget(allSprites[inner], true);
						Sprite.team[0] = allSprites[inner];
					}
				}
				dirty = false;
			}
			// 非战斗状态下恢复队伍角色
			if (dirty && !battleActive) {
				for (int inner = 0; inner < activeCount; inner++) {
					if (allSprites[inner].type == 4 || allSprites[inner].type == 5 || allSprites[inner].type == 6 || allSprites[inner].type == 7) {
						if (isInParty(0) && allSprites[inner].type == 4) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].follow(findEntityByType(116));
							allSprites[inner].setAction(findEntityByType(116).getAction(), true);
						}
						if (isInParty(1) && allSprites[inner].type == 5) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].follow(findEntityByType(116));
							allSprites[inner].setAction(findEntityByType(116).getAction(), true);
						}
						if (isInParty(2) && allSprites[inner].type == 6) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].follow(findEntityByType(116));
							allSprites[inner].setAction(findEntityByType(116).getAction(), true);
						}
						if (isInParty(3) && allSprites[inner].type == 7) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].follow(findEntityByType(116));
							allSprites[inner].setAction(findEntityByType(116).getAction(), true);
						}
						if (allSprites[inner].type == 4) {
							Sprite.team[0] = allSprites[inner];
						}
					}
					if (allSprites[inner].type == 116) {
						allSprites[inner].setFlag(8, true);
						allSprites[inner].setFlag(16, true);
					}
				}

				// 设置目标
				setTarget(Sprite.team[0], true);
				dirty = false;
			}
			// Type 123 sprites are kept in action 1 while the ring effect runs and in action 0
			// otherwise.
			if (fadeReset) {
				if (allSprites[index].type == 123 && allSprites[index].getAction() != 1) {
					allSprites[index].setAction(1, true);
				}
			} else {
				if (allSprites[index].type == 123 && allSprites[index].getAction() != 0) {
					allSprites[index].setAction(0, true);
				}
			}
			// 更新精灵
			if (allSprites[index] != null)
				try {
					if (allSprites[index].id != -1)
						allSprites[index].update();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Scans every sprite slot, not only the active ones, and returns the last match, or null if
	 * none has the type.
	 */
	public static Sprite findEntityByType(int type) {
		Sprite result =null;
		for (int index = 0; index < allSprites.length; index++)
			if (allSprites[index].type == type)
				result = allSprites[index];
		return result;
	}

	/**
	 * 物理按键处理 - 游戏模式
	 *
	 */
	private void handleGameKeys() {
		// No world keys are handled while a battle menu or a battle is open.
		if (inBattleMenu) 
			return;
		if (inBattle) 
			return;
		if (isKeyPressed(64)) {
			// 暂停游戏
			paused = true;
			// 重置按键状态
			resetFlags();
			
		} else {
			if (!inBattle) {
				if (isKeyPressed(32)) {
					enterScene((byte) 15, 4);
					loadStage = 0;
				}
				else if (isKeyPressed(1048576))
				 {
					loadStage = 3;
					mergeCandidates.removeAllElements();
					for (int index = 0; index < npcs.length; index++) 
						if (npcs[index].unlocked || npcs[index].visited) 
							mergeCandidates.addElement(npcs[index]);
					enterScene((byte) 22, 4);
				}
			}
		}
	}

	private static void setOverlayOn() {
		levelLoaded = true;
	}

	private static void setOverlayOff() {
		levelLoaded = false;
	}

	private static void drawSaveDialog(Graphics graphics) {

		// Height and top use dialogTopY and dialogBottomY as they stand.
		drawFramedBox(graphics, getImage(64), 0, dialogBottomY, 240, dialogTopY, 7160099, 16711552);
		drawOutlinedString(graphics, "是否保存?", 240 - font.stringWidth("是否保存?") >> 1, dialogTextY, 2108462, 16777215);
		// 绘制功能按钮
		drawIconType1(graphics, 0, 320);
		drawIconType4(graphics, 240, 320);
	}

	private static void handleSaveResult() {
		if (isKeyPressed(176)) {
			// Saving closes the overlay before the success text is shown.
			saveGame();
			setOverlayOff();
			showScrollText("保存成功");
		} else if (isKeyPressed(64)) {
			setOverlayOff();
		}
	}
	
	private void onMenuSelect(int option) {
		switch (option) {
			case 0:
				cameraX = 0;
				enterScene((byte) 16, 4);
				break;

			case 1:
				heroSelection = 0;
				equipmentTypes = new Sprite[Sprite.team.length];
				for (int index = 0; index < Sprite.team.length; index++) {
					if (Sprite.team[index] != null) {
						equipmentTypes[index] = calcValue(Sprite.team[index].type, 0, false);
						equipmentTypes[index].setAction(4, true);
					}
				}
				enterScene((byte) 18, 4);
				break;
			case 2:
				selectedIndex2 = 0;
				itemList.removeAllElements();
				for (int index = 0; index < effectDefs.length; index++) {
					ForgeInfo forge = effectDefs[index];
					// A forge entry is added once for every matching item, so duplicates in
					// allItems give duplicate entries.
					for (int other = 0; other < allItems.size(); other++) {
						Equipment equip = (Equipment) allItems.elementAt(other);
						if (equip.itemId == forge.itemId) {
							itemList.addElement(forge);
						}
					}
				}

				setShopStock(bag.query(new int[]{0}), 3, 25);
				enterScene((byte) 17, 4);
				break;

			case 3:
				mergeCandidates.removeAllElements();
				for (int index = 0; index < npcs.length; index++) {
					if (npcs[index].unlocked || npcs[index].visited) {
						mergeCandidates.addElement(npcs[index]);
					}
				}
				enterScene((byte) 22, 4);
				break;

			case 4:
				heroSelect = 0;
				skillSelect = 0;
				confirmingUpgrade = false;

				for (int index = 0; index < monsterTypes.length; index++) 
					monsterTypes[index] = calcValue(132 + index, 0, false);
				
				enterScene((byte) 24, 4);
				break;

			case 5:
				menuIndex = 0;
				enterScene((byte) 25, 4);
				break;
		}
	}
	private static void drawBottomBar(Graphics graphics) {

		drawTileFrame(graphics, 0, getImage(75), 0, 301, 0, 0, 36, 19);
		drawTileFrame(graphics, 0, getImage(75), 204, 301, 2, 0, 36, 19);
		graphics.drawImage(getImage(81), 36, 304, 0);
		// 选中的图标向上抬起
		if (loadStage == 0)
			graphics.drawImage(getImage(58), 41, 277, 0);
		else
			graphics.drawImage(getImage(58), 41, 282, 0);
		if (loadStage == 1)
			graphics.drawImage(getImage(59), 71, 277, 0);
		else
			graphics.drawImage(getImage(59), 71, 282, 0);
		if (loadStage == 2)
			graphics.drawImage(getImage(110), 96, 278, 0);
		else
			graphics.drawImage(getImage(110), 96, 283, 0);
		if (loadStage == 3)
			graphics.drawImage(getImage(61), 123, 281, 0);
		else
			graphics.drawImage(getImage(61), 123, 286, 0);
		if (loadStage == 4)
			graphics.drawImage(getImage(62), 153, 285, 0);
		else
			graphics.drawImage(getImage(62), 153, 290, 0);
		if (loadStage == 5)
			graphics.drawImage(getImage(63), 181, 280, 0);
		else
			graphics.drawImage(getImage(63), 181, 285, 0);
		// The selection frame moves 28 pixels per menu slot, from x 27 at slot 0.
		graphics.drawImage(getImage(72), 27 + 28 * loadStage, 259, 0);
		drawTileFrame(graphics, loadStage, getImage(97), 41 + 28 * loadStage + 1, 261, 0, 0, 31, 15);
		// 绘制功能按钮
		drawIconType3(graphics, 0, 320);
		drawIconType4(graphics, 240, 320);
	}

	private void handleMenuKeys() {
		if (isKeyPressed(513)) {
			if (loadStage > 0)
				loadStage--;
		} else if (isKeyPressed(1026)) {
			// loadStage can reach sceneLength, so sceneLength is the index of the last slot.
			if (loadStage < sceneLength)
				loadStage++;
		} else {
			if (isKeyPressed(176)) {
				onMenuSelect(loadStage);
				return;
			}
			if (isKeyPressed(64))
				enterScene((byte) 10, 2);
		}
	}

	private static void drawScrollingText(Graphics graphics, String text, int x, int y, int period, int width) {
		// 文本变化时重新折行并重置滚动
		if (currentText != null) {
			if (!currentText.equals(text)) {
				outputIndex = 0;
				currentMode = 0;
				currentText = text;
				optionLabels = wrapText(currentText, font, width - 10, '^');
			}
		} else {
			outputIndex = 0;
			currentMode = 0;
			currentText = text;
			optionLabels = wrapText(currentText, font, width - 10, '^');
		}
		graphics.setColor(0);
		graphics.setClip(x, y, 176, font.getHeight());
		if (optionLabels.length > 1) {
			// 多行时按周期向上滚动
			currentMode++;
			// Within each period, the last half line height plus one frames scroll two pixels
			// each; after the whole text has scrolled out it restarts from the top.
			if (currentMode % period > period - (font.getHeight() / 2 + 1))
				outputIndex += 2;
			if (outputIndex >= optionLabels.length * font.getHeight()) {
				outputIndex = 0;
				currentMode = 0;
			}
			for (int line = 0; line < optionLabels.length; line++)
				graphics.drawString(optionLabels[line], x, y + font.getHeight() * line - outputIndex, 0);
		} else {
			for (int line = 0; line < optionLabels.length; line++)
				graphics.drawString(optionLabels[line], x, y + font.getHeight() * line, 0);
		}
		// The clip is reset to the full 240 by 320 screen for later drawing.
		graphics.setClip(0, 0, 240, 320);
	}
}
