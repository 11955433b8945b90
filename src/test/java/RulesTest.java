import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: the level generator, damage and hits, the save layout and prices. */
public class RulesTest {

	static int count(byte[][] map, int tile) {
		int n = 0;
		for (byte[] row : map) {
			for (byte cell : row) {
				n += cell == tile ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void everyFloorGetsItsStairsAFreeStartAndMonstersOnFreeCells() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		byte[] save = game.save();
		byte[][] base = (byte[][]) game.get("baseMap");
		byte[][] occupant = (byte[][]) game.get("occupantIndex");
		for (int floor = 0; floor < 30; floor++) {
			save[1] = (byte) floor;
			game.call("generateLevel");
			boolean bossFloor = floor == 9 || floor == 19 || floor == 29;
			assertEquals("down stairs on floor " + floor, bossFloor ? 0 : 1, count(base, 5));
			assertEquals("up stairs on floor " + floor, floor > 0 ? 1 : 0, count(base, 7));
			assertEquals("the hero starts on the up stair", floor > 0 ? 7 : 0, base[save[3]][save[2]]);
			for (int i = 0; i < 30; i++) {
				int x = ((byte[]) game.get("monsterCol"))[i], y = ((byte[]) game.get("monsterRow"))[i];
				assertTrue("monster " + i + " on a walkable cell", base[y][x] < 5);
				assertTrue("and marked there, so the hero can hit it", occupant[y][x] >= 0);
			}
		}
		save[1] = 9;
		save[10] = 1; // the floor's boss is beaten
		game.call("generateLevel");
		assertEquals(1, count(base, 5));
	}

	@Test
	public void hitsFollowTheDamageFormulasAndHighRollsMiss() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		MapTest.arena(game);
		byte[] save = game.save();
		int[] stats = game.stats();
		save[4] = 10; // strength
		save[5] = 14; // agility
		stats[18] = stats[19] = 1000;
		MapTest.monster(game, 0, 7, 6, 100, -1);
		((int[]) game.get("monsterDice"))[0] = 40;
		((int[]) game.get("monsterDiceSides"))[0] = 6;
		((int[]) game.get("monsterSpeed"))[0] = 3; // as quick as the hero: one step a turn
		((int[]) game.get("monsterTimer"))[0] = 0;

		game.set("random", new Random() {
			public int nextInt() {
				return 0; // every roll lowest: always a hit, a critical, and dice of 1
			}
		});
		game.press(GameDriver.RIGHT);
		// one die of 1, times strength 10 + 2, times agility 14 + 5, doubled, over 225
		assertEquals(98, ((int[]) game.get("monsterHp"))[0]);
		// the monster strikes back with 40 dice of 1, less 2.5% for each point of defence (1)
		assertEquals(1000 - 39, stats[19]);

		game.set("random", new Random() {
			public int nextInt() {
				return Integer.MAX_VALUE; // rolls of 647 in 1000: a miss at a hit chance of 540
			}
		});
		game.press(GameDriver.RIGHT);
		assertEquals("missed", 98, ((int[]) game.get("monsterHp"))[0]);
		assertEquals(6, game.save()[2]);
	}

	@Test
	public void theSaveIs92BytesWithStats16To22AsIntsFrom64() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		int[] stats = game.stats();
		for (int i = 16; i <= 22; i++) {
			stats[i] = i == 21 ? -5 : 1000 * i + 1;
		}
		game.call("saveState");
		RecordStore store = RecordStore.openRecordStore("feanor", false);
		byte[] saved = store.getRecord(2);
		store.closeRecordStore();
		assertEquals(92, saved.length);
		assertEquals("the floor byte", 0, saved[1]);
		assertEquals("the saved-game bit", 0x20, saved[10] & 0x20);
		for (int i = 16; i <= 22; i++) {
			int value = (saved[4 * i] << 24) | ((saved[4 * i + 1] & 0xff) << 16) | ((saved[4 * i + 2] & 0xff) << 8) | (saved[4 * i + 3] & 0xff);
			assertEquals("stats[" + i + "]", stats[i], value);
		}
		stats[20] = 0;
		game.call("loadSave");
		assertEquals(20001, stats[20]);
	}

	@Test
	public void waresCostTheirShopPriceAndSalesPayByValueAndUpgradeWithACap() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		MapTest.arena(game);
		byte[] save = game.save();
		((byte[][]) game.get("baseMap"))[6][6] = 4;
		MapTest.item(game, 6, 6, 9, 0, 24);
		game.press(GameDriver.FIRE);
		assertEquals("a ware flagged 24 costs its shop price 820, less 1/50", "803买", game.get("message"));
		game.press(GameDriver.SOFT2).await(80);

		save[24] = 18; // a category-1 weapon worth 69000
		save[25] = 1; // upgraded once
		save[26] = 1; // blessed: half the value instead of a quarter
		game.press(GameDriver.SOFT2).await(77).press(GameDriver.SOFT1).await(78).press(GameDriver.SOFT2).await(80);
		// 34500 doubles to 69000, plus 1/50: 70380; above 45000 it pays 45000 and a tenth
		assertEquals("52038出售", game.get("message"));
	}
}
