package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font font = Font.getFont(0, 0, 8);
	public static final int fontWidth;
	public static final int lineHeight;
	public Main main;
	public boolean running;
	public static boolean debugMode;
	public static boolean paused;
	public boolean shown;
	public static Animation[] equipmentTypes;
	public static PartyMember[] heroes;
	public static Vector party;
	public static Vector allItems;
	public static int[] counters;
	public Vector menuItems = new Vector();
	public static int heroSelection;
	public int itemIndex;
	public int cursorOffset;
	public static String[] heroNames;
	public int heroIndex;
	public int pickSlot;
	public int animTick;
	public static int globalCounter;
	public static Equipment[] equipTable;
	public static Inventory bag;
	public static Inventory player;

	/**
	 * Requires a non-empty party. The Down branch takes a modulo by party.size() and the other
	 * branches index into it.
	 */
	private void handleInput() {
		if (isKeyPressed(260)) {
			// Up
			cursorOffset--;
			// Up from row 0 wraps to the last member.
			if (cursorOffset < 0)
				cursorOffset = party.size() - 1;
		} else if (isKeyPressed(2056)) {
			// Down
			cursorOffset = (byte) (((cursorOffset + 1) % party.size()));
		} else if (isKeyPressed(176)) {
			// Confirm
			heroes[((PartyMember) party.elementAt(cursorOffset)).heroId]
					.restoreHp(player.getSelected().hpRestore);
			// Both restores read the selected item before bag.remove below, since it may no longer
			// be the selection afterwards.
			heroes[((PartyMember) party.elementAt(cursorOffset)).heroId]
					.restoreMp(player.getSelected().mpRestore);

			// The bag is changed only after the hero has received the item's effect.
			bag.remove(player.getSelected());
			randomInRange(bag.listItems(new int[] { 0 }), 3, 0x19);

			enterScene((byte) 17, 2);
			// The full-HP message is checked after the restore, so it shows when this potion
			// filled the hero.
			if (heroes[((PartyMember) party.elementAt(cursorOffset)).heroId].hp >= heroes[((PartyMember) party
					.elementAt(cursorOffset)).heroId].maxHp)
				showScrollText(heroNames[((PartyMember) party
						.elementAt(cursorOffset)).heroId]
						+ "的生命已满");
			// Cancel and confirm both return to scene 17 and then reset the flags.
			resetFlags();
		} else if (isKeyPressed(64)) {
			// Cancel
			enterScene((byte) 17, 2);
			resetFlags();
		}
	}

	private void drawMemberList(Graphics g) {
		// Rows are 18 px tall and centered in the 320 px height. With 3 members the rows start at
		// (320-54)/2 = 133, and the frame at 128 is 64 px tall.
		drawFramedBox(g, getImage(0x40), 87,
				(320 - (0x12 * party.size())) / 2 - 5, 0x41,
				0x12 * party.size() + 10, 7160099, 16711552);

		g.setColor(16768926);
		// The highlight uses the same row formula as the names, so cursorOffset must stay below
		// party.size().
		g.fillRect(92,
				(320 - (0x12 * party.size())) / 2 + (0x12 * cursorOffset),
				0x37, 0x12);

		for (int i = 0; i < party.size(); i++) {
			drawTileFrame(
					g,
					heroes[((PartyMember) party.elementAt(i)).heroId].heroId,
					getImage(0x55),
					92,
					(320 - (0x12 * party.size())) / 2 + (0x12 * i),
					0, 0, 0x37, 0x12);
		}
	}

	private void drawItemDetail(Graphics g, int bWidth, int bHeight,
			PartyMember hero, Equipment item) {
		// Centers the detail box on a 240x320 screen; with bWidth 200 and bHeight 200, x = 20 and
		// y = 60.
		int x = (240 - bWidth) / 2;
		int y = (320 - bHeight) / 2;
		drawFramedBox(g, getImage(0x40), 35, 40, 175, 205, 7160099, 16711552);
		drawFramedBox(g, getImage(0x41), x + 8, y - 10, bWidth - 10, 0x44,
				16768926, -1);
		drawFramedBox(g, getImage(0x41), x + 8, y + 64, bWidth - 10, 100,
				16768926, -1);

		// Draws the hero's figure and advances its animation once per paint, so the animation
		// speed follows the repaint rate.
		equipmentTypes[hero.heroId].draw(g, x + 28, y + 0x2d, false, false, false);
		equipmentTypes[hero.heroId].nextFrame();

		// Stat icons use frames 0, 2, 4 and 6 in the left column at x+47 and frames 1, 3, 5 and 7
		// in the right column at x+107. The rows sit at y-5, y+10, y+25 and y+40.
		drawTileFrame(g, 0, getImage(0x5f), x + 45 + 2, y - 5, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 2, getImage(0x5f), x + 45 + 2, y + 10, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 4, getImage(0x5f), x + 45 + 2, y + 0x19, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 6, getImage(0x5f), x + 45 + 2, y + 40, 0, 0x14, 0xf,
				0xf);

		drawTileFrame(g, 1, getImage(0x5f), x + 105 + 2, y - 5, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 3, getImage(0x5f), x + 105 + 2, y + 10, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 5, getImage(0x5f), x + 105 + 2, y + 0x19, 0, 0x14,
				0xf, 0xf);
		drawTileFrame(g, 7, getImage(0x5f), x + 105 + 2, y + 40, 0, 0x14, 0xf,
				0xf);

		// Each stat: value after the swap, plus an arrow when it differs
		// from the current value
		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[0]), "0123456789/[", x + 65 + 10, y - 2, 6, 9,
				0, 1, String.valueOf(equipTable[item.typeId].hpBonus).length());

		// The up arrow (frame 0) shows when the stat would rise and the down arrow (frame 1) when
		// it would fall. When the value is unchanged, no arrow is drawn.
		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[0] > hero.hp)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y - 5, 0, 0x14, 0xa,
					0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[0] < hero.hp)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y - 5, 0, 0x14, 0xa,
					0xa);

		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[1]), "0123456789/[", x + 65 + 10, y + 15 - 2,
				6, 9, 0, 1, String.valueOf(equipTable[item.typeId].strengthBonus).length());

		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[1] > hero.strength)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y + 10, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[1] < hero.strength)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y + 10, 0, 0x14,
					0xa, 0xa);

		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[2]), "0123456789/[", x + 65 + 10,
				y + 15 + 15 - 2, 6, 9, 0, 1,
				String.valueOf(equipTable[item.typeId].agilityBonus).length());

		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[2] > hero.agility)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[2] < hero.agility)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);

		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[3]), "0123456789/[", x + 63 + 10,
				y + 43, 6, 9, 0, 1,
				String.valueOf(equipTable[item.typeId].intellectBonus).length());

		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[3] > hero.intellect)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y + 40, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[3] < hero.intellect)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y + 40, 0, 0x14,
					0xa, 0xa);

		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[4]), "0123456789/[", x + 125 + 10, y - 2, 6, 9,
				0, 1, String.valueOf(equipTable[item.typeId].mpBonus).length());

		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[4] > hero.mp)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y - 5, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[4] < hero.mp)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y - 5, 0, 0x14,
					0xa, 0xa);

		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[5]), "0123456789/[", x + 125 + 10, y + 15 - 2,
				6, 9, 0, 1, String.valueOf(equipTable[item.typeId].defenseBonus).length());

		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[5] > hero.defense)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y + 10, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[5] < hero.defense)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y + 10, 0, 0x14,
					0xa, 0xa);

		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[6]), "0123456789/[", x + 125 + 10,
				y + 15 + 15 - 2, 6, 9, 0, 1,
				String.valueOf(equipTable[item.typeId].speedBonus).length());

		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[6] > hero.speed)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[6] < hero.speed)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);

		drawNumberText(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex),
						((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
						hero)[7]), "0123456789/[", x + 125 + 10,
				y + 43, 6, 9, 0, 1,
				String.valueOf(equipTable[item.typeId].luckBonus).length());

		if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[7] > hero.luck)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y + 40, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((PartyMember) party.elementAt(heroSelection)).usableItems
						.elementAt(itemIndex),
				((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].slot],
				hero)[7] < hero.luck)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y + 40, 0, 0x14,
					0xa, 0xa);

		// The footer images sit 39 px above the bottom of the box, so they move with bHeight.
		g.drawImage(getImage(0x67), x + 15, y + bHeight - 0x27, 0);
		g.drawImage(getImage(0x69), x + 80, y + bHeight - 0x27, 0);
		g.drawImage(getImage(0x6a), x + 110, y + bHeight - 0x27, 0);
		g.drawImage(getImage(0x69), x + 133, y + bHeight - 0x27, 0);

		// The last argument is 2 when the list has entries and -1 when it is empty. Both branches
		// are otherwise the same.
		if (!heroes[((PartyMember) party.elementAt(heroSelection)).heroId].usableItems
				.isEmpty())
			drawItemList(g, 45, 125, 150,
					lineHeight * 3, 7160099, 16513520, itemIndex,
					heroes[((PartyMember) party.elementAt(heroSelection)).heroId].usableItems,
					heroes[((PartyMember) party.elementAt(heroSelection)).heroId].usableItems
							.size(), 2);
		else
			drawItemList(g, 45, 125, 150,
					lineHeight * 3, 7160099, 16513520, itemIndex,
					heroes[((PartyMember) party.elementAt(heroSelection)).heroId].usableItems,
					heroes[((PartyMember) party.elementAt(heroSelection)).heroId].usableItems
							.size(), -1);
	}

	// The hero's eight stats after oldItem (may be null) is replaced by newItem
	private static int[] computeStats(Equipment newItem, Equipment oldItem,
			PartyMember hero) {
		// Index order is hp, strength, agility, intellect, mp, defense, speed, luck, and
		// drawItemDetail reads the same order. With strength 10, an old bonus of 3 and a new bonus
		// of 5, array[1] is 12.
		int[] array = new int[8];
		// With an empty slot there is nothing to subtract, so the new item's bonus is simply
		// added.
		if (oldItem != null) {
			// hp and mp are based on the current values, not maxHp and maxMp, which are what
			// equipItem changes.
			array[0] = hero.hp
					+ (equipTable[newItem.typeId].hpBonus - equipTable[oldItem.typeId].hpBonus);
			array[1] = hero.strength
					+ (equipTable[newItem.typeId].strengthBonus - equipTable[oldItem.typeId].strengthBonus);
			array[2] = hero.agility
					+ (equipTable[newItem.typeId].agilityBonus - equipTable[oldItem.typeId].agilityBonus);
			array[3] = hero.intellect
					+ (equipTable[newItem.typeId].intellectBonus - equipTable[oldItem.typeId].intellectBonus);
			array[4] = hero.mp
					+ (equipTable[newItem.typeId].mpBonus - equipTable[oldItem.typeId].mpBonus);
			array[5] = hero.defense
					+ (equipTable[newItem.typeId].defenseBonus - equipTable[oldItem.typeId].defenseBonus);
			array[6] = hero.speed
					+ (equipTable[newItem.typeId].speedBonus - equipTable[oldItem.typeId].speedBonus);
			array[7] = hero.luck
					+ (equipTable[newItem.typeId].luckBonus - equipTable[oldItem.typeId].luckBonus);
		} else {
			array[0] = hero.hp + equipTable[newItem.typeId].hpBonus;
			array[1] = hero.strength + equipTable[newItem.typeId].strengthBonus;
			array[2] = hero.agility + equipTable[newItem.typeId].agilityBonus;
			array[3] = hero.intellect + equipTable[newItem.typeId].intellectBonus;
			array[4] = hero.mp + equipTable[newItem.typeId].mpBonus;
			array[5] = hero.defense + equipTable[newItem.typeId].defenseBonus;
			array[6] = hero.speed + equipTable[newItem.typeId].speedBonus;
			array[7] = hero.luck + equipTable[newItem.typeId].luckBonus;
		}
		return array;
	}

	/**
	 * Confirm checks in order that the hero may use the item, that the level is high enough, and
	 * that the item is not already equipped. Only when all three pass is it equipped.
	 */
	private void handleItemInput() {
		if (isKeyPressed(64)) {
			// Cancel
			enterScene((byte) 18, 2);
			resetFlags();
		} else if (isKeyPressed(176)) {
			// Confirm
			if (containsValue(
					equipTable[((Equipment) ((PartyMember) party
							.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].allowedHeroes,
					((PartyMember) party.elementAt(heroSelection)).heroId) != -1) {
				// requiredLevel is inclusive, so a hero exactly at that level may equip the item.
				if (((PartyMember) party.elementAt(heroSelection)).level >= equipTable[((Equipment) ((PartyMember) party
						.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).typeId].requiredLevel) {
					if (((Equipment) ((PartyMember) party
							.elementAt(heroSelection)).usableItems.elementAt(itemIndex)).isEquipped == false) {
						// The item currently in the matching gear slot, possibly null, is passed
						// as the one being replaced.
						equipItem(
								heroSelection,
								(Equipment) ((PartyMember) party
										.elementAt(heroSelection)).usableItems
										.elementAt(itemIndex),
								((PartyMember) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((PartyMember) party
										.elementAt(heroSelection)).usableItems
										.elementAt(itemIndex)).typeId].slot]);
						((Equipment) ((PartyMember) party
								.elementAt(heroSelection)).usableItems
								.elementAt(itemIndex)).isEquipped = true;
						showScrollText("装备成功.");
						enterScene((byte) 18, 2);
						resetFlags();
					} else {
						showScrollText("已被装备.");
					}
				} else {
					showScrollText("无法装备,等级不够.");
				}
			} else {
				showScrollText("该人物无法使用.");
			}
		} else if (isKeyPressed(260)) {
			// Up
			itemIndex--;
			// Up from the first row wraps to the last row.
			if (itemIndex < 0)
				itemIndex = heroes[((PartyMember) party
						.elementAt(heroSelection)).heroId].usableItems.size() - 1;
		} else if (isKeyPressed(2056)) {
			// Down
			itemIndex = (byte) (((itemIndex + 1) % heroes[((PartyMember) party
					.elementAt(heroSelection)).heroId].usableItems.size()));
		}
	}

	/**
	 * Takes the old item's bonuses off the hero before adding the new item's, so that stats swap
	 * in one pass. With oldItem null, only the new item is applied.
	 */
	private static void equipItem(int heroIndex, Equipment newItem,
			Equipment oldItem) {
		PartyMember hero = (PartyMember) party.elementAt(heroIndex);
		if (oldItem != null) {
			heroes[hero.heroId].strength = heroes[hero.heroId].strength - equipTable[oldItem.typeId].strengthBonus;
			heroes[hero.heroId].agility = heroes[hero.heroId].agility - equipTable[oldItem.typeId].agilityBonus;
			heroes[hero.heroId].intellect = heroes[hero.heroId].intellect - equipTable[oldItem.typeId].intellectBonus;
			heroes[hero.heroId].defense = heroes[hero.heroId].defense - equipTable[oldItem.typeId].defenseBonus;
			heroes[hero.heroId].speed = heroes[hero.heroId].speed - equipTable[oldItem.typeId].speedBonus;
			heroes[hero.heroId].luck = heroes[hero.heroId].luck - equipTable[oldItem.typeId].luckBonus;
			heroes[hero.heroId].maxHp = heroes[hero.heroId].maxHp - equipTable[oldItem.typeId].hpBonus;
			heroes[hero.heroId].maxMp = heroes[hero.heroId].maxMp - equipTable[oldItem.typeId].mpBonus;
			// Attack is rebuilt from the already reduced strength, not adjusted step by step.
			heroes[hero.heroId].attack = heroes[hero.heroId].strength * 4 - equipTable[oldItem.typeId].attackBonus;

			// Clears the equipped flag on every copy with the same uid, both in allItems and in
			// the hero's usable list, so the old item can be picked again.
			for (int i = 0; i < allItems.size(); i++) {
				Equipment item = (Equipment) allItems.elementAt(i);
				if (oldItem.uid == item.uid)
					item.isEquipped = false;
			}

			for (int i = 0; i < heroes[hero.heroId].usableItems.size(); i++) {
				Equipment item = (Equipment) heroes[hero.heroId].usableItems.elementAt(i);
				if (oldItem.uid == item.uid)
					item.isEquipped = false;
			}
		}

		// In debug mode, the old item is still removed, but the new item's bonuses, gear slot and
		// equipped flag are not applied.
		if (newItem != null && debugMode == false) {
			heroes[hero.heroId].strength = heroes[hero.heroId].strength + equipTable[newItem.typeId].strengthBonus;
			heroes[hero.heroId].agility = heroes[hero.heroId].agility + equipTable[newItem.typeId].agilityBonus;
			heroes[hero.heroId].intellect = heroes[hero.heroId].intellect + equipTable[newItem.typeId].intellectBonus;
			heroes[hero.heroId].defense = heroes[hero.heroId].defense + equipTable[newItem.typeId].defenseBonus;
			heroes[hero.heroId].speed = heroes[hero.heroId].speed + equipTable[newItem.typeId].speedBonus;
			heroes[hero.heroId].luck = heroes[hero.heroId].luck + equipTable[newItem.typeId].luckBonus;
			heroes[hero.heroId].maxHp = heroes[hero.heroId].maxHp + equipTable[newItem.typeId].hpBonus;
			heroes[hero.heroId].maxMp = heroes[hero.heroId].maxMp + equipTable[newItem.typeId].mpBonus;
			heroes[hero.heroId].attack = heroes[hero.heroId].strength * 4 + equipTable[newItem.typeId].attackBonus;
			// The slot comes from the item's type, so the item replaces whatever the hero held in
			// that slot.
			heroes[hero.heroId].gear[equipTable[newItem.typeId].slot] = newItem;

			for (int i = 0; i < allItems.size(); i++) {
				Equipment item = (Equipment) allItems.elementAt(i);
				if (newItem.uid == item.uid)
					item.isEquipped = true;
			}
		}
	}

	// Returns value if the array holds it, otherwise -1
	private static int containsValue(byte[] array, int value) {
		int rtn = -1;

		for (int i = 0; i < array.length; i++) {
			if (value == array[i])
				rtn = value;
		}
		return rtn;
	}

	/**
	 * Adds the item to each party member listed in allowedHeroes, only when its slot matches
	 * itemType and it is not equipped. If a hero id appears twice in allowedHeroes, the item is
	 * added twice.
	 */
	private static void addUsableItem(Equipment item, int itemType) {
		for (int i = 0; i < party.size(); i++) {
			PartyMember hero = (PartyMember) party.elementAt(i);
			for (int j = 0; j < equipTable[item.typeId].allowedHeroes.length; j++) {
				if (hero.heroId == equipTable[item.typeId].allowedHeroes[j])
					if (equipTable[item.typeId].slot == itemType
							&& item.isEquipped == false)
						heroes[hero.heroId].usableItems.addElement(item);
			}
		}
	}

	private void drawPickList(Graphics g, int cWidth, int cHeight, Vector members) {
		int x = (240 - cWidth) / 2;
		int y = (320 - cHeight) / 2;
		drawFramedBox(g, getImage(0x40), 35, 40, 175, 205, 7160099, 16711552);
		drawFramedBox(g, getImage(0x41), 40, 45, 165, 0x1a, 16768926, -1);
		drawFramedBox(g, getImage(0x41), 40, 75, 165, 0xa5, 16768926, -1);
		// Hero tabs are 50 px apart, and the highlighted one follows heroIndex.
		drawFramedBox(g, getImage(0x42), x + 15 + (heroIndex * 50), y - 8,
				0x32, 0x14, 7160099, 16768926);

		// Scroll arrows appear only when there is more than one member to switch between.
		if (members.size() > 1) {
			animTick += 1;
			// (animTick % 4) / 3 is 1 on one tick in four, so the arrows nudge 1 px outward
			// briefly.
			drawTileFrame(g, 0, getImage(0x4c), x + 5
					- ((animTick % 4) / 3), y - 3, 0, 0, 10, 9);
			drawTileFrame(g, 0, getImage(0x4c), x + cWidth - 10
					+ ((animTick % 4) / 3), y - 3, 2, 0, 10, 9);
		}

		// Tab labels use the hero id as the frame index of image 0x49.
		for (int i = 0; i < members.size(); i++) {
			drawTileFrame(
					g,
					((PartyMember) members.elementAt(i)).heroId,
					getImage(0x49),
					x + 22 + i * 50, y - 5, 0, 0, 0x21, 0xd);
		}

		// Column headers for the list below.
		drawTileFrame(g, 0, getImage(0x52), 50, 76, 0, 0, 0x27, 0xb);
		drawTileFrame(g, 2, getImage(0x52), 147, 76, 0, 0, 0x27, 0xb);

		if (!heroes[((PartyMember) party.elementAt(heroIndex)).heroId].itemList.isEmpty())
			drawItemList(g, 45, 90, 150, lineHeight * 5, 7160099, 16513520,
					pickSlot,
					heroes[((PartyMember) members.elementAt(heroIndex)).heroId].itemList,
					heroes[((PartyMember) members.elementAt(heroIndex)).heroId].itemList
							.size(), 0);
		else
			drawItemList(g, 45, 90, 150, lineHeight * 5, 7160099, 16513520,
					pickSlot,
					heroes[((PartyMember) members.elementAt(heroIndex)).heroId].itemList,
					heroes[((PartyMember) members.elementAt(heroIndex)).heroId].itemList
							.size(), -1);
	}
}
