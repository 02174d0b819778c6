/*
 * JUnit checks of combat, rewards, death and special rooms, driven through a Game harness that
 * sends key codes and steps frames on a GameEngine. Each test builds a fresh game and sets up or
 * checks state by writing and reading engine arrays directly. The indices and key codes used here
 * must therefore match the engine's layout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
	/** A game in play in the dungeon room that holds enemies, the first one next to the player. */
	static Game inFight() throws Exception {
		Game g = Game.playing();
		g.engine.enterRoom(1, 1, 1000);
		// The room is entered at 1000. At x 1030 the first enemy is within attack reach without
		// touching the player; touchHurts moves it to 1000 to make contact.
		g.engine.activeNodes[0].posX = 1030;
		return g;
	}

	@Test
	public void attackKillsAndRewards() throws Exception {
		Game g = inFight();
		GameEngine e = g.engine;
		Node n = e.activeNodes[0];
		// -5 is the attack key. The first blow leaves the enemy at 40, and the third kills it.
		g.key(-5);
		assertEquals(40, n.bar[0]);
		g.key(-5);
		g.key(-5);
		assertFalse(n.active);
		assertEquals(1, e.killCount[0]);
		assertEquals(10, e.player.exp[0]);
		// Together with the 510 in the double-gold test, this implies 500 starting gold plus 5 per
		// kill.
		assertEquals(505, e.player.gold[0]);
		assertEquals(1, e.progress[0]);
	}

	@Test
	public void enchantsAddAndLevelsRise() throws Exception {
		Game g = inFight();
		GameEngine e = g.engine;
		e.weapons[0][3] = 1;
		e.weapons[0][4] = 2;
		// Enchants in slots 3 and 4 of weapon 0 raise its damage to 30.
		assertEquals(30, e.damage());
		// At progress 19, one more kill raises weaponLevel, which also resets slot 5 and sets slot
		// 7 to -1.
		e.progress[0] = 19;
		e.hit(e.activeNodes[0], 1000);
		assertEquals(1, e.player.weaponLevel);
		assertEquals(0, e.weapons[0][5]);
		assertEquals(-1, e.weapons[0][7]);
		assertEquals(26, e.player.attack[1]);
		// The kill above gave 10 exp, so 10 + 150 = 160. Passing the 100 threshold leaves 60, the
		// next threshold becomes 200, and max hp rises to 120.
		e.gainExp(150);
		assertEquals(2, e.player.charLevel[0]);
		assertEquals(200, e.player.exp[1]);
		assertEquals(60, e.player.exp[0]);
		assertEquals(120, e.player.hp[1]);
	}

	@Test
	public void touchHurtsWithAShortSafety() throws Exception {
		Game g = inFight();
		GameEngine e = g.engine;
		e.activeNodes[0].posX = 1000;
		// Contact costs 8 hp. The unchanged value on the next frame shows a short window without
		// damage.
		g.frame();
		assertEquals(92, e.player.hp[0]);
		g.frame();
		assertEquals(92, e.player.hp[0]);
	}

	@Test
	public void magicCostsMpButNotWhileInfinite() throws Exception {
		Game g = inFight();
		GameEngine e = g.engine;
		// Key 35 casts for 10 mp and drops the enemy to 20. Key 51 spends item 16, after which
		// casting costs no mp.
		g.key(35);
		assertEquals(40, e.player.magic[0]);
		assertEquals(20, e.activeNodes[0].bar[0]);
		e.itemCounts[16] = 1;
		g.key(51);
		assertEquals(0, e.itemCounts[16]);
		g.key(35);
		assertEquals(40, e.player.magic[0]);
	}

	@Test
	public void quickItemRestoresAndIsRefusedWhenFull() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.itemCounts[13] = 2;
		// Key 49 uses item 13 only when hp is below max, so the first press at full hp spends
		// nothing.
		g.key(49);
		assertEquals(2, e.itemCounts[13]);
		e.player.hp[0] = 10;
		g.key(49);
		assertEquals(100, e.player.hp[0]);
		assertEquals(1, e.itemCounts[13]);
	}

	@Test
	public void deathRevivesOrEnds() throws Exception {
		Game g = inFight();
		GameEngine e = g.engine;
		e.itemCounts[11] = 1;
		e.player.hp[0] = 1;
		e.activeNodes[0].posX = 1000;
		g.frame();
		// Reaching 0 hp with item 11 held opens the death state. There -6 revives at full hp and
		// spends the item, while -7 twice leads to the title with the save removed.
		assertEquals(GameEngine.DEATH, g.state());
		g.key(-6);
		assertEquals(GameEngine.PLAY, g.state());
		assertEquals(100, e.player.hp[0]);
		assertEquals(0, e.itemCounts[11]);
		e.player.hp[0] = 0;
		e.itemCounts[11] = 1;
		g.frame();
		g.key(-7);
		assertEquals(GameEngine.DEATH, g.state());
		g.key(-7);
		assertEquals(GameEngine.TITLE, g.state());
		assertFalse(e.hasSave());
	}

	@Test
	public void timedBossKeepsTheBestTimeAndDropsAWeapon() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.records[5] = 50;
		// Round 0 steps 50 frames and round 1 steps 10. Only the faster run beats the stored 50,
		// and it is kept as 11.
		for (int round = 0; round < 2; round++) {
			e.enterRoom(1, 4, 2600);
			assertEquals(GameEngine.BOSS, g.state());
			g.key(-2);
			assertEquals(GameEngine.BOSS, g.state());
			g.key(-5);
			assertEquals(0, e.flags[22]);
			for (int i = 0; i < 40 * (1 - round) + 10; i++)
				g.frame();
			e.hit(e.activeNodes[0], 10000);
			assertEquals(122, e.cutscene);
			// Round 0 leaves the reward cutscene with -6, round 1 with -7.
			g.key(-6 - round);
		}
		assertEquals(11, e.records[5]);
		assertEquals(6, e.player.weaponGrade);
		assertEquals(1, e.weapons[2][0]);
		assertEquals(1, e.collected[6]);
	}

	@Test
	public void lastBossLeadsToTheEnding() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.enterRoom(1, 5, 3300);
		g.key(-5);
		e.hit(e.activeNodes[0], 10000);
		g.key(-7);
		assertEquals(GameEngine.ENDING, g.state());
		// A pointer press on the ending returns to the title.
		g.screen.pointerPressed(300, 100);
		assertEquals(GameEngine.TITLE, g.state());
	}

	@Test
	public void trainingZoneCostsGoldAndTimesOut() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.enterRoom(1, 2, 2240);
		g.frame();
		// Key -1 opens event 160, which quotes a price of 1000. With too little gold, -6 shows
		// cutscene 128 and stays on level 1; with 1500 gold it moves to level 6 and charges the
		// 1000.
		g.key(-1);
		assertEquals(160, e.cutscene);
		assertEquals(1000, e.player.gold[1]);
		g.key(-6);
		assertEquals(128, e.cutscene);
		assertEquals(1, e.currentLevel);
		g.key(-6);
		e.player.gold[0] = 1500;
		e.openEvent(160);
		g.key(-6);
		assertEquals(6, e.currentLevel);
		assertEquals(500, e.player.gold[0]);
		e.player.exp[1] = 10000;
		e.hit(e.activeNodes[0], 10000);
		// One kill in the training zone gives 300 exp, against 10 in the dungeon.
		assertEquals(300, e.player.exp[0]);
		// Flag 51 ends the stay and sends the player back to level 1, room 2.
		e.flags[51] = 1;
		g.frame();
		assertEquals(1, e.currentLevel);
		assertEquals(2, e.currentRoom);
	}

	@Test
	public void autoRecoverHealsAndDoubleGoldDoublesKills() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		// Items 1 and 2 turn on auto recovery and double gold: 24 frames heal above 50, and a kill
		// pays 10 instead of 5.
		e.itemCounts[1] = 1;
		e.itemCounts[2] = 1;
		e.player.hp[0] = 50;
		for (int i = 0; i < 24; i++)
			g.frame();
		assertTrue(e.player.hp[0] > 50);
		e.enterRoom(1, 1, 1000);
		e.hit(e.activeNodes[0], 1000);
		assertEquals(510, e.player.gold[0]);
	}
}
