/*
 * Exercises the map actions: moving, fighting, picking up, shop trades, the inventory, the pet,
 * the fountain and altar, and the stairs. Before each test, openFloor starts a normal game and
 * arena clears the floor around the hero. The static helpers arena, monster and item write the
 * game's arrays through reflection and are also used by EventsTest and RulesTest. Tests then press
 * keys and read saveData, stats and the map arrays back, where saveData[2] and saveData[3] are the
 * hero's column and row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The jobs on the dungeon map, each set up on an open floor around the hero at column 6, row 6. */
public class MapTest {
	static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN, RIGHT = GameDriver.RIGHT;
	static final int SOFT1 = GameDriver.SOFT1, SOFT2 = GameDriver.SOFT2;

	GameDriver game;
	/**
	 * save and stats refer to the game's own arrays, so the assertions see what the game thread
	 * writes into them.
	 */
	byte[] save;
	int[] stats;

	@Before
	public void openFloor() throws Exception {
		game = new GameDriver().newGame(0);
		save = game.save();
		stats = game.stats();
		arena(game);
	}

	/** Floor everywhere, no monsters and nothing lying about, the hero at (6, 6). */
	static void arena(GameDriver game) throws Exception {
		// baseMap holds the tiles and occupantIndex the monster slot standing on each cell. Both
		// are indexed [row][column] over 20 rows and 24 columns, and -1 means no occupant.
		byte[][] base = (byte[][]) game.get("baseMap");
		byte[][] occupant = (byte[][]) game.get("occupantIndex");
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 24; x++) {
				base[y][x] = 0;
				occupant[y][x] = -1;
			}
		}
		int[] hp = (int[]) game.get("monsterHp");
		byte[] active = (byte[]) game.get("monsterActive");
		for (int i = 0; i < 30; i++) {
			hp[i] = -1; // gone: a slot at 0 still plays its death frames
			active[i] = 0;
		}
		// A count of 0 hides any item still left in the item arrays, because item appends at this
		// index.
		game.set("itemCount", (byte) 0);
		game.save()[2] = 6;
		game.save()[3] = 6;
		// updateView rebuilds the visible window from baseMap and the hero's position. frame then
		// paints it.
		game.call("updateView");
		game.frame();
	}

	/** Puts monster slot i at (x, y) with the given hit points and drop. */
	static void monster(GameDriver game, int i, int x, int y, int hp, int drop) throws Exception {
		((byte[]) game.get("monsterCol"))[i] = (byte) x;
		((byte[]) game.get("monsterRow"))[i] = (byte) y;
		((byte[][]) game.get("occupantIndex"))[y][x] = (byte) i;
		((int[]) game.get("monsterHp"))[i] = hp;
		((int[]) game.get("monsterMaxHp"))[i] = hp;
		((int[]) game.get("monsterFlags"))[i] = 0;
		((int[]) game.get("monsterLevel"))[i] = 1;
		((int[]) game.get("monsterExp"))[i] = 9;
		((byte[]) game.get("monsterDrop"))[i] = (byte) drop;
		((short[]) game.get("monsterBonus"))[i] = 0;
		((byte[]) game.get("monsterDropFlag"))[i] = 0;
		// The view is rebuilt so the new occupant is shown and can be found under the cursor.
		game.call("updateView");
		game.frame();
	}

	/** Lays item code with value at (x, y), as a drop lies on the floor. */
	static void item(GameDriver game, int x, int y, int code, int value, int ext) throws Exception {
		// The new item goes at index itemCount, after any item already lying there.
		int n = (Byte) game.get("itemCount");
		((byte[]) game.get("itemCol"))[n] = (byte) x;
		((byte[]) game.get("itemRow"))[n] = (byte) y;
		((byte[]) game.get("itemTypes"))[n] = (byte) code;
		((short[]) game.get("itemCounts"))[n] = (short) value;
		((byte[]) game.get("itemFlags"))[n] = (byte) ext;
		// The count is raised only after every field of the entry is written.
		game.set("itemCount", (byte) (n + 1));
		game.frame(); // a paint finds it under the hero, which the display may do a moment later
		// The wait ends when the game's cursor points at the new item. After a second it gives up
		// without failing.
		for (int i = 0; i < 200 && (Byte) game.get("itemCursor") != n; i++) {
			Thread.sleep(5);
		}
	}

	void inventory() throws Exception {
		// The inventory is opened from the status screen (77) and shows in state 78.
		game.press(SOFT2).await(77).press(SOFT1).await(78);
	}

	@Test
	public void moveStepsOnFloorStopsAtWallsAndTheViewFollows() throws Exception {
		((byte[][]) game.get("baseMap"))[6][7] = 11;
		((byte[][]) game.get("baseMap"))[8][6] = 2;
		// Tile 11 to the right and tile 2 two rows below must be in the view before the hero
		// moves.
		game.call("updateView");
		game.press(RIGHT);
		assertEquals("the wall holds", 6, save[2]);
		game.press(DOWN);
		assertEquals(7, save[3]);
		// The hero now stands at row 7, so the tile 2 placed at row 8 must be one row under the
		// cursor in mapData.
		int cx = (Integer) game.get("cursorX"), cy = (Integer) game.get("cursorY");
		assertEquals("the view is centred on the hero", 2, ((byte[][]) game.get("mapData"))[cy + 1][cx]);
	}

	@Test
	public void fightDamagesKillsDropsGivesExperienceAndLevelsUp() throws Exception {
		// With 5000 hit points, the monster's blows cannot end the test.
		stats[18] = stats[19] = 5000;
		monster(game, 0, 7, 6, 1000, 2);
		// A swing can miss, so it keeps pressing until the hit points change, up to 20 times.
		for (int i = 0; i < 20 && ((int[]) game.get("monsterHp"))[0] == 1000; i++) {
			game.press(RIGHT);
		}
		assertTrue("walking into it hits it", ((int[]) game.get("monsterHp"))[0] < 1000);
		assertEquals("the hero stays put", 6, save[2]);
		((int[]) game.get("monsterHp"))[0] = 1;
		// With 1 hit point left, the next hit that lands kills it.
		for (int i = 0; i < 50 && ((int[]) game.get("monsterHp"))[0] > 0; i++) {
			game.press(RIGHT);
		}
		assertEquals(1, (byte) (Byte) game.get("itemCount"));
		assertEquals("its drop lies where it died", 2, ((byte[]) game.get("itemTypes"))[0]);
		assertEquals(7, ((byte[]) game.get("itemCol"))[0]);
		// The experience gained is 9 * 12 * 10 / 100 = 1080 / 100 = 10 in integer division.
		assertEquals("9 * 12 * 10 / 100", 10, stats[17]);

		int maxHp = stats[18];
		// One point short of the threshold, so killing the second monster must bring a level-up.
		stats[17] = (Integer) game.get("heroExpNeeded") - 1;
		monster(game, 1, 7, 6, 1, -1);
		for (int i = 0; i < 50 && ((int[]) game.get("monsterHp"))[1] > 0; i++) {
			game.press(RIGHT);
		}
		assertEquals("level up", 2, save[9]);
		assertTrue(stats[18] > maxHp);
		// Reading record 2 back shows that the level-up was also written to storage.
		byte[] saved = new byte[92];
		new RecordStorage("feanor").loadBytes(saved, 2);
		assertEquals("the level-up is saved", 2, saved[9]);
	}

	@Test
	public void pickUpGoldAndItemsUntilTheBagIsFull() throws Exception {
		// Gold with value 50 is added to the 100 the hero starts with, which gives 150.
		item(game, 6, 6, 0, 50, 0);
		game.press(FIRE);
		assertEquals(150, stats[20]);
		assertEquals(0, (byte) (Byte) game.get("itemCount"));
		item(game, 6, 6, 4, 0, 0);
		game.press(FIRE);
		// Bag slots are three bytes each from saveData[24], so saveData[24 + 9 * 3] is the item
		// byte of slot 9.
		assertEquals("first free slot in the bag's order 0, 4, 8, 1, 5, 9", 4, save[24 + 9 * 3]);
		// All twelve slots hold item 2, so no slot is free for the next pick-up.
		for (int slot = 0; slot < 12; slot++) {
			save[24 + slot * 3] = 2;
		}
		item(game, 6, 6, 3, 0, 0);
		game.press(FIRE);
		assertEquals("a full bag leaves it lying", 1, (byte) (Byte) game.get("itemCount"));
		assertEquals("缺乏存货", game.get("message"));
	}

	@Test
	public void shopSellsForThePriceRefusesTooLittleGoldAndBuysBack() throws Exception {
		((byte[][]) game.get("baseMap"))[6][6] = 4;
		// Tile 4 under the hero makes the item there a ware for sale, not a pick-up.
		stats[20] = 1000;
		item(game, 6, 6, 9, 0, 4);
		game.press(FIRE);
		assertEquals("294买", game.get("message"));
		game.press(SOFT1);
		// 300 less 300 / 50 = 6 gives a price of 294, and 1000 - 294 = 706.
		assertEquals("300 less 1/50 per point of saveData[8]", 706, stats[20]);
		assertEquals(9, save[24 + 9 * 3]);

		// 100 gold is less than 294, so the purchase is refused and the gold stays the same.
		stats[20] = 100;
		item(game, 6, 6, 9, 0, 4);
		game.press(FIRE, SOFT1);
		assertEquals("金币不够了", game.get("message"));
		assertEquals(100, stats[20]);

		inventory();
		// The cursor moves to the bought ware and SOFT2 sells it, because the hero still stands on
		// the shop tile.
		game.press(RIGHT, RIGHT, DOWN, SOFT2).await(80);
		game.press(SOFT1);
		// A quarter of 300 is 75, plus 75 / 50 = 1 gives 76, and 100 + 76 = 176.
		assertEquals("a quarter of the value, plus 1/50", 176, stats[20]);
		assertEquals(0, save[24 + 9 * 3]);
	}

	@Test
	public void inventoryEquipsUsesAndDrops() throws Exception {
		// Slot 2 gets item 22. Clearing saveData[26] unblesses slot 0, and 1 hit point leaves room
		// for healing to show.
		save[24 + 2 * 3] = 22;
		save[26] = 0;
		stats[19] = 1;
		inventory();
		int defence = (Integer) game.get("heroDefense");
		game.press(DOWN, DOWN, FIRE);
		assertEquals("bronze armour is worn", 22, save[15]);
		// The armour that was worn before is swapped into the slot the new armour came from.
		assertEquals("the light armour goes to the bag", 21, save[24 + 2 * 3]);
		assertEquals(defence + 1, game.get("heroDefense"));

		// Slot 0 holds the holy water. Using it closes the inventory and returns to the map.
		game.press(UP, UP, FIRE).await(80);
		assertTrue("holy water heals", stats[19] > 1);
		assertEquals(0, save[24]);

		inventory();
		// SOFT2 on slot 1, the teleport scroll, on a plain floor drops it under the hero.
		game.press(DOWN, SOFT2).await(80);
		assertEquals(0, save[27]);
		assertEquals("the scroll lies under the hero", 40, ((byte[]) game.get("itemTypes"))[0]);
		assertEquals(6, ((byte[]) game.get("itemCol"))[0]);
	}

	@Test
	public void statusScreenOpensAndCloses() throws Exception {
		game.press(SOFT2).await(77);
		assertTrue(game.text().contains("等级1"));
		game.press(SOFT2).await(80);
	}

	@Test
	public void petHatchesGrowsOnBeansAndAChargedPetActs() throws Exception {
		inventory();
		// FIRE on the pet egg hatches it and shows the status screen (77).
		game.press(RIGHT, DOWN, FIRE).await(77);
		// saveData[60] is the kind of pet, 0 to 2, and saveData[61] is its growth, starting at 0.
		assertTrue("the egg hatches", save[60] >= 0 && save[60] < 3);
		assertEquals(0, save[61]);
		game.press(SOFT2).await(80);
		item(game, 6, 6, 1, 0, 0);
		game.press(FIRE);
		assertEquals("a bean feeds it", 5, stats[16]);
		// Starting from 49, one more bean takes the feed count past the point where the pet grows.
		stats[16] = 49;
		item(game, 6, 6, 1, 0, 0);
		game.press(FIRE);
		assertEquals("and it grows", 1, save[61]);

		// A grown pet of kind 2 with saveData[11] charged to 100 acts when the status screen
		// closes: it heals the hero fully and uses up the charge.
		save[60] = 2;
		save[61] = 5;
		save[11] = 100;
		stats[19] = 1;
		game.press(SOFT2).await(77).press(SOFT2).await(80);
		assertEquals("the charged pet heals", stats[18], stats[19]);
		assertEquals(0, save[11]);
	}

	@Test
	public void fountainAndAltarEachActOnce() throws Exception {
		byte[][] base = (byte[][]) game.get("baseMap");
		// Tile 9, the fountain, turns into floor after it is used once.
		base[6][6] = 9;
		game.call("updateView");
		game.press(FIRE);
		assertEquals("the fountain dries up", 0, base[6][6]);

		// On the altar (tile 10), SOFT2 on slot 1 offers the scroll instead of dropping it.
		base[6][6] = 10;
		game.call("updateView");
		int coins = stats[21];
		inventory();
		game.press(DOWN, SOFT2).await(80);
		assertEquals("the offering is taken", 0, save[27]);
		assertTrue(stats[21] > coins);
	}

	/**
	 * Waits up to ten seconds for the floor byte to change, then a further 200 ms so the new floor
	 * can finish being built.
	 */
	void awaitFloor(int floor) throws Exception {
		for (int i = 0; i < 1000 && save[1] != floor; i++) {
			Thread.sleep(10);
		}
		assertEquals(floor, save[1]);
		Thread.sleep(200);
	}

	@Test
	public void stairsDownAndUpBuildANewFloorWithTheHeroOnTheOtherStair() throws Exception {
		byte[][] base = (byte[][]) game.get("baseMap");
		// Tile 5 is the down stair, and tile 7 the up stair.
		base[6][6] = 5;
		game.call("updateView");
		game.press(FIRE);
		awaitFloor(1);
		// base is the same array object after the floor changes, so the new floor's tiles are read
		// through it.
		assertEquals("down the stairs he stands on the up stair", 7, base[save[3]][save[2]]);
		game.press(FIRE);
		awaitFloor(0);
		assertEquals(5, base[save[3]][save[2]]);
	}
}
