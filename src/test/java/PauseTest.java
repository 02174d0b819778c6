/*
 * Tests the pause menu and the SMS purchases against the billing stub, whose answer each test sets
 * with answerPaidForTests. buy presses fire, expects smsStatus 1 and runs five frames for the
 * answer. The tests then expect status 3 after an unpaid answer and 4 after a paid one, and
 * purchaseCount[0][3] counts the paid messages. The guide opens only once that count reaches 2.
 */
import static org.junit.Assert.*;

import com.port.billing.SmsBilling;
import org.junit.After;
import org.junit.Test;

public class PauseTest {
	@After
	public void unpaid() {
		// The billing answer is a static flag, so without this reset a paid answer would carry
		// into the next test.
		SmsBilling.answerPaidForTests(false);
	}

	static void buy(Game g) {
		g.key(-5);
		assertEquals(1, g.engine.smsStatus);
		// The answer arrives during these frames; checking status before them would still see 1.
		for (int i = 0; i < 5; i++)
			g.frame();
	}

	@Test
	public void pauseMenuEntries() throws Exception {
		Game g = Game.playing();
		// The right soft key opens PAUSE from play; in this menu the fourth entry opens HELP, and
		// going back from HELP returns to PAUSE, not TITLE.
		g.key(-7);
		assertEquals(GameEngine.PAUSE, g.state());
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.PAUSE, g.state());
		g.key(-2);
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.HELP, g.state());
		g.key(-7);
		assertEquals(GameEngine.PAUSE, g.state());
		g.key(-1);
		g.key(-5);
		assertEquals(GameEngine.PLAY, g.state());
		g.key(-7);
		g.key(-2);
		g.key(-2);
		g.key(-2);
		g.key(-5);
		// Leaving for the title from the pause menu writes a save.
		assertEquals(GameEngine.TITLE, g.state());
		assertTrue(g.engine.hasSave());
	}

	@Test
	public void unpaidBillingFailsAndTheGuideStaysLocked() throws Exception {
		Game g = Game.playing();
		g.key(-7);
		g.key(-5);
		assertEquals(GameEngine.SMS, g.state());
		assertEquals(0, g.engine.smsType);
		buy(g);
		assertEquals(3, g.engine.smsStatus);
		// An unpaid answer counts nothing, so the first pause entry still leads to SMS and not to
		// GUIDE.
		assertEquals(0, g.engine.purchaseCount[0][3]);
		g.key(-5);
		g.key(-7);
		g.key(-5);
		assertEquals(GameEngine.SMS, g.state());
	}

	@Test
	public void paidActivationCountsMessagesAndOpensTheGuide() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		SmsBilling.answerPaidForTests(true);
		g.key(-7);
		g.key(-5);
		buy(g);
		assertEquals(4, e.smsStatus);
		assertEquals(1, e.purchaseCount[0][3]);
		g.key(-5);
		for (int i = 0; i < 5; i++)
			g.frame();
		assertEquals(2, e.smsStatus);
		g.key(-5);
		g.key(-5);
		assertEquals(2, e.smsStatus);
		// The second paid message raises the count to 2, which unlocks GUIDE below.
		assertEquals(2, e.purchaseCount[0][3]);
		g.key(-5);
		g.key(-7);
		g.key(-5);
		assertEquals(GameEngine.GUIDE, g.state());
		g.key(-4);
		g.key(-3);
		g.key(-3);
		assertEquals(3, e.cursors[0][0]);
		g.key(-4);
		g.key(-5);
		assertEquals(1, e.guideType);
		g.key(-7);
		g.key(-7);
		assertEquals(GameEngine.PAUSE, g.state());
	}

	@Test
	public void goldAndWeaponOffersGrantEachPurchase() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		SmsBilling.answerPaidForTests(true);
		e.openSms(3, GameEngine.PLAY);
		for (int round = 0; round < 2; round++) {
			buy(g);
			g.key(-5);
			for (int i = 0; i < 5; i++)
				g.frame();
			g.key(-5);
		}
		// Two paid rounds take gold from 500 to 20500, so each purchase of this offer grants
		// 10000.
		assertEquals(20500, e.player.gold[0]);
		g.key(-4);
		assertEquals(5, e.smsType);
		assertEquals(3, e.flags[85]);
		g.key(-2);
		assertEquals(1, e.menuMode);
		g.key(-1);
		assertEquals(0, e.menuMode);
		for (int m = 0; m < 4; m++) {
			g.key(-5);
			for (int i = 0; i < 5; i++)
				g.frame();
		}
		assertEquals(2, e.smsStatus);
		assertEquals(76, e.baseAttack[1]);
		assertEquals(4, e.weapons[1][2]);
		assertEquals(1, e.weapons[1][7]);
	}

	@Test
	public void shopUpsellsLeadToPurchases() throws Exception {
		// Holding 99 of item 12 makes the buy fail, and from the resulting screen the left soft
		// key offers SMS type 1; from the shop again it offers type 3.
		Game g = ShopTest.atShop(9);
		GameEngine e = g.engine;
		e.itemCounts[12] = 99;
		g.key(-5);
		g.key(-5);
		g.key(-5);
		assertEquals(2, e.shopType);
		g.key(-5);
		assertEquals(1, e.shopType);
		g.key(-6);
		assertEquals(GameEngine.SMS, g.state());
		assertEquals(1, e.smsType);
		g.key(-7);
		assertEquals(GameEngine.SHOP, g.state());
		g.key(-6);
		assertEquals(3, e.smsType);
	}

	@Test
	public void aPaidActivationOutlastsANewGame() throws Exception {
		Game g = Game.playing();
		SmsBilling.answerPaidForTests(true);
		g.engine.openSms(0, GameEngine.PAUSE);
		buy(g);
		buy(g);
		assertEquals(2, g.engine.smsStatus);
		g.engine.exitToSystem();
		Game h = new Game(g.saveDir);
		h.engine.stateIds[0] = GameEngine.LOADING;
		while (h.state() == GameEngine.LOADING)
			h.frame();
		h.key(-5);
		// Fire then the left soft key starts a new game over the save, yet the guide still opens,
		// so the paid count outlives the new game and is read back by a second Game on the same
		// folder.
		h.key(-6);
		h.key(-7);
		h.key(-5);
		assertEquals(GameEngine.GUIDE, h.state());
	}

	@Test
	public void leftSoftKeyConfirmsInTheLists() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		e.itemCounts[12] = 1;
		g.key(-6);
		g.key(-6);
		assertEquals(2, e.menuType);
		g.key(-7);
		g.key(-4);
		g.key(-6);
		assertEquals(3, e.menuType);
		g.key(-5);
		g.key(-7);
		g.key(-7);
		// A touch at the lower left acts like the left soft key and picks the first pause entry.
		g.screen.pointerPressed(60, 340);
		assertEquals(GameEngine.SMS, g.state());
		// A count of 2 opens the guide, so the left soft key now confirms inside it.
		e.purchaseCount[0][3] = 2;
		g.key(-7);
		g.key(-6);
		g.key(-6);
		assertEquals(1, e.guideType);
	}
}
