/*
 * Tests the in-game menu that the left soft key opens from PLAY: using an item, the return scroll,
 * equipping, moving between scenes with left and right, enchant unlocks and the collection
 * percentages. Each test writes GameEngine fields directly to set up a case, then steps keys or
 * frames and reads the fields back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void itemUseConfirmsAndIsRefusedWhenFull() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		// Two of item 12 at hp 50: the first use brings hp to 100, and a second use at 100 is
		// refused with itemResult 1, leaving the count at 1.
		e.itemCounts[12] = 2;
		e.player.hp[0] = 50;
		g.key(-6);
		assertEquals(GameEngine.MENU, g.state());
		assertEquals(12, e.menuList[e.cursors[0][0]]);
		// menuType goes from 2, the confirm question, to 3, the result, as fire is pressed twice.
		g.key(-5);
		assertEquals(2, e.menuType);
		g.key(-5);
		assertEquals(3, e.menuType);
		assertEquals(0, e.itemResult);
		assertEquals(100, e.player.hp[0]);
		assertEquals(1, e.itemCounts[12]);
		g.key(-5);
		g.key(-5);
		// The left soft key confirms here just as fire does above.
		g.key(-6);
		assertEquals(1, e.itemResult);
		assertEquals(1, e.itemCounts[12]);
		g.key(-5);
		g.key(-7);
		assertEquals(GameEngine.PLAY, g.state());
	}

	@Test
	public void returnScrollRefusedInTheHub() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.itemCounts[17] = 1;
		// The scroll is refused at level 0; after enterRoom moves the player to level 1 it works,
		// returns to level 0 and is used up.
		assertFalse(e.useItem(17));
		e.enterRoom(1, 1, 700);
		assertTrue(e.useItem(17));
		assertEquals(0, e.currentLevel);
		assertEquals(0, e.itemCounts[17]);
	}

	@Test
	public void weaponsEquipOrSayAlreadyEquipped() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		// addWeapon returns the new weapon's index, which is compared with attackIndex once it is
		// equipped.
		int w = e.addWeapon(3);
		g.key(-6);
		g.key(-4);
		assertEquals(23, e.sceneTypes[e.sceneIndex]);
		g.key(-5);
		// The first entry is the weapon already held, giving equipResult 1; the new one below it
		// gives 0, and its grade and attack take effect.
		assertEquals(1, e.equipResult);
		g.key(-5);
		g.key(-2);
		g.key(-5);
		assertEquals(0, e.equipResult);
		assertEquals(w, e.player.attackIndex);
		assertEquals(3, e.player.weaponGrade);
		assertEquals(64, e.player.attack[1]);
	}

	@Test
	public void scenesWrapAndScroll() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		g.key(-6);
		g.key(-3);
		assertEquals(25, e.sceneTypes[e.sceneIndex]);
		// The test expects twelve downs to leave the three cursor slots at 9, 2 and 7.
		for (int i = 0; i < 12; i++)
			g.key(-2);
		assertEquals(9, e.cursors[0][0]);
		assertEquals(2, e.cursors[0][1]);
		assertEquals(7, e.cursors[0][2]);
		g.key(-3);
		assertEquals(24, e.sceneTypes[e.sceneIndex]);
		g.key(-2);
		assertEquals(1, e.menuPos[2]);
	}

	@Test
	public void enchantsUnlockWhenTheirConditionsAreMet() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		assertEquals(11, e.enchantCollectPercent());
		// The records are raised past their conditions, but the unlocks only appear after the next
		// frame, so they are checked during update.
		e.killCount[0] = 1000;
		e.records[5] = 400;
		e.records[6] = 300;
		g.frame();
		assertEquals(1, e.enchantStates[10][0]);
		assertEquals(0, e.enchantStates[11][0]);
		assertEquals(0, e.enchantStates[17][0]);
		assertEquals(1, e.enchantStates[8][0]);
		assertEquals(0, e.enchantStates[4][0]);
		e.records[1] = 1;
		g.frame();
		assertEquals(1, e.enchantStates[4][0]);
	}

	@Test
	public void collectionPercentCountsGradesEverOwned() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		assertEquals(10, e.collectPercent());
		// Grade 5 added twice raises the percent by 10 only once, because a grade counts once,
		// when it is first owned.
		e.addWeapon(5);
		e.addWeapon(5);
		assertEquals(20, e.collectPercent());
	}
}
