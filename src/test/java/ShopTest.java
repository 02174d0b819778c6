/*
 * Tests buying, selling and enchanting, both with keys at the shop and by calling GameEngine's
 * buy, buyPrice, sellPrice and enchant directly. Their int results tell the outcome, with 0 for
 * success. atShop places the hero by the keeper with enterRoom, talks, and moves down the stock;
 * PauseTest reuses it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
	/** Talks to the shop keeper and goes down the stock to the entry. */
	static Game atShop(int entry) throws Exception {
		Game g = Game.playing();
		// Room 1 of level 0 at x 1580 is next to the keeper, so up talks, and the two fires that
		// follow open the shop.
		g.engine.enterRoom(0, 1, 1580);
		g.frame();
		g.key(-1);
		g.key(-5);
		g.key(-5);
		assertEquals(GameEngine.SHOP, g.state());
		for (int i = 0; i < entry; i++)
			g.key(-2);
		return g;
	}

	@Test
	public void buyingSeveralOfAConsumableAndOneWeapon() throws Exception {
		Game g = atShop(9);
		GameEngine e = g.engine;
		assertEquals(12, e.shopItem());
		g.key(-5);
		// Right then up sets the quantity to 3, and gold[1] shows the total of 150 before the left
		// soft key buys, leaving 500 - 150 = 350.
		g.key(-4);
		g.key(-1);
		assertEquals(3, e.flags[8]);
		g.key(-5);
		assertEquals(150, e.player.gold[1]);
		g.key(-6);
		assertEquals(0, e.shopType);
		assertEquals(3, e.itemCounts[12]);
		assertEquals(350, e.player.gold[0]);
		g.key(-5);
		// Seven more downs reach item 19; buying it at 1000 gold leaves 400, so it costs 600 and
		// adds a weapon as well as the item.
		for (int i = 0; i < 7; i++)
			g.key(-2);
		assertEquals(19, e.shopItem());
		g.key(-5);
		assertEquals(2, e.action);
		g.key(-5);
		assertEquals(1, e.shopType);
		e.player.gold[0] = 1000;
		g.key(-5);
		g.key(-5);
		g.key(-5);
		assertEquals(0, e.shopType);
		assertEquals(400, e.player.gold[0]);
		assertEquals(1, e.weapons[1][1]);
		assertEquals(1, e.itemCounts[19]);
	}

	@Test
	public void buyingRefusals() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.player.gold[0] = 100000;
		e.player.gold[1] = 2000;
		// Buying weapon 1 gives 0 the first time and 4 the second; 2 more of item 13 on top of 98
		// gives 2 and keeps the count.
		assertEquals(0, e.buy(1, 1));
		assertEquals(4, e.buy(1, 1));
		e.itemCounts[13] = 98;
		// Setting gold to the exact price means only the count can cause the refusal.
		e.player.gold[1] = e.buyPrice(13, 2);
		assertEquals(2, e.buy(13, 2));
		assertEquals(98, e.itemCounts[13]);
		e.player.gold[1] = 500;
		assertEquals(3, e.buy(3, 1));
		assertEquals(150, e.player.hp[1]);
		// Three of item 13 cost 360, 120 each, and sell for 90, a quarter of that.
		assertEquals(360, e.buyPrice(13, 3));
		assertEquals(90, e.sellPrice(0, (byte) 13, 3));
	}

	@Test
	public void sellingItemsAndWeaponsButNotTheEquippedOne() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.itemCounts[9] = 2;
		int w = e.addWeapon(1);
		// The three entries are item 9 and two weapons; selling the item removes its entry,
		// leaving two.
		e.openShop(GameEngine.SALE);
		assertEquals(3, e.saleList.length);
		g.key(-5);
		g.key(-1);
		g.key(-5);
		// Two of item 9 sell for 60, so gold goes from 500 to 560.
		assertEquals(60, e.player.gold[1]);
		g.key(-6);
		assertEquals(0, e.shopType);
		assertEquals(0, e.itemCounts[9]);
		assertEquals(560, e.player.gold[0]);
		g.key(-5);
		assertEquals(2, e.saleList.length);
		g.key(-5);
		g.key(-5);
		// The equipped weapon at index 0 is refused and kept; w, the next entry, sells for 300,
		// taking gold from 560 to 860 and clearing weapons[w][0].
		assertEquals(1, e.shopType);
		assertEquals(1, e.weapons[0][0]);
		g.key(-5);
		g.key(-2);
		assertEquals(w, e.saleList[e.cursors[0][0]]);
		g.key(-5);
		g.key(-5);
		assertEquals(0, e.shopType);
		assertEquals(0, e.weapons[w][0]);
		assertEquals(860, e.player.gold[0]);
		g.key(-5);
		g.key(-7);
		assertEquals(GameEngine.PLAY, g.state());
	}

	@Test
	public void enchantingAtTheProphet() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		g.hold(-4, 19);
		g.key(-1);
		for (int i = 0; i < 4; i++)
			g.key(-5);
		assertEquals(GameEngine.ENCHANT, g.state());
		g.key(-5);
		assertEquals(1, e.enchantMode);
		for (int i = 0; i < 5; i++)
			g.key(-2);
		assertEquals(6, e.enchantList[e.cursors[1][0]]);
		g.key(-5);
		assertEquals(2, e.enchantMode);
		g.key(-6);
		// Enchant 6 costs 50, taking gold from 500 to 450, and writes 1 and 6 into weapons[0][3]
		// and weapons[0][4].
		assertEquals(0, e.enchantResult);
		assertEquals(450, e.player.gold[0]);
		assertEquals(1, e.weapons[0][3]);
		assertEquals(6, e.weapons[0][4]);
		g.key(-5);
		// The direct calls return 3, 5, 4 and 1 for other cases; with only 10 gold, the keys then
		// give results 1 and 2, and the second clears weapons[0][3].
		assertEquals(3, e.enchant(0, 6));
		assertEquals(5, e.enchant(1, 6));
		e.weapons[0][5] = 0;
		e.enchantStates[1][0] = 1;
		assertEquals(4, e.enchant(1, 1));
		e.player.gold[0] = 10;
		assertEquals(1, e.enchant(1, 6));
		g.key(-6);
		assertEquals(1, e.enchantResult);
		g.key(-6);
		assertEquals(2, e.enchantResult);
		assertEquals(0, e.weapons[0][3]);
		g.key(-5);
		g.key(-7);
		assertEquals(GameEngine.ENCHANT, g.state());
		g.key(-5);
		assertEquals(GameEngine.PLAY, g.state());
	}

	@Test
	public void aFullWeaponListRefusesAWeaponAndTheLastBossStillEnds() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		// addWeapon returns a negative index once the list is full, which ends the loop.
		while (e.addWeapon(1) >= 0)
			;
		e.player.gold[1] = e.buyPrice(19, 1);
		e.player.gold[0] = e.player.gold[1];
		// The price is the 600 seen above, so gold still at 600 shows that a refused weapon takes
		// no money.
		assertEquals(2, e.buy(19, 1));
		assertEquals(600, e.player.gold[0]);
		e.enterRoom(1, 5, 3300);
		g.key(-5);
		// Hitting the first active node for 10000 and running one frame records the kill and moves
		// to ENDING, even with the list full.
		e.hit(e.activeNodes[0], 10000);
		g.frame();
		assertEquals(1, e.killCount[0]);
		assertEquals(GameEngine.ENDING, g.state());
	}
}
