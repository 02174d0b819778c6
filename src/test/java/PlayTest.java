/*
 * Tests walking in play by holding a key for a counted number of frames with Game.hold: doors and
 * the minimap's marks, the portal into level 1, dialogue and prompts, restoring a saved world and
 * a chest. The frame counts depend on the hero's speed and start point, so changing either moves
 * where each hold ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
	@Test
	public void doorsLeadToRoomsTheMinimapMarks() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		assertEquals(1, e.objVisible[0][0]);
		assertEquals(0, e.objVisible[0][1]);
		// Eighty-three frames right reach the first door; the new room is marked, and
		// exploreRates[0] reads 66 here and 100 after the third room.
		g.hold(-4, 83);
		assertEquals(1, e.currentRoom);
		assertEquals(1, e.objVisible[0][1]);
		assertEquals(66, e.exploreRates[0]);
		g.key(-2);
		assertEquals(1, e.currentRoom);
		g.key(-1);
		assertEquals(2, e.currentRoom);
		assertEquals(100, e.exploreRates[0]);
		g.key(-2);
		g.hold(-3, 40);
		assertEquals(0, e.currentRoom);
		assertEquals(2, e.hero.facing);
	}

	@Test
	public void portalEntersTheDungeonAndEndsTheHint() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		assertEquals(1, e.flags[97]);
		assertEquals(4, e.unlockPercent());
		// The portal is 62 frames right; up enters level 1, clears flag 97 and raises
		// unlockPercent from 4 to 9.
		g.hold(-4, 62);
		g.key(-1);
		assertEquals(1, e.currentLevel);
		assertEquals(0, e.flags[97]);
		assertEquals(9, e.unlockPercent());
		assertEquals(66, e.exploreTotal());
	}

	@Test
	public void dialogueAdvancesLineByLineAndCloses() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		// While the panel from up is open, the hero and the play timer stay still, and each fire
		// moves flags[43] one line on until the fourth fire closes it.
		g.hold(-4, 19);
		assertEquals(10, e.cutscene);
		assertFalse(e.panelUp());
		g.key(-1);
		assertEquals(11, e.cutscene);
		int x = e.hero.posX;
		int time = e.playTime[1];
		g.hold(-4, 3);
		assertEquals(x, e.hero.posX);
		assertEquals(time, e.playTime[1]);
		for (int line = 1; line < 4; line++) {
			g.key(-5);
			assertEquals(line, e.flags[43]);
		}
		g.key(-5);
		assertFalse(e.panelUp());
	}

	@Test
	public void infoPromptAnswers() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		g.hold(-4, 83);
		g.key(-1);
		g.hold(-4, 2);
		assertEquals(14, e.cutscene);
		g.key(-5);
		g.key(-5);
		g.hold(-4, 14);
		assertEquals(129, e.cutscene);
		// stateFlags[0] is 7 while the prompt is open; fire leaves it open, and only the right
		// soft key answers it and clears it to 0.
		assertEquals(7, e.stateFlags[0]);
		g.key(-5);
		assertEquals(129, e.cutscene);
		g.key(-7);
		assertEquals(0, e.stateFlags[0]);
		assertFalse(e.panelUp());
	}

	@Test
	public void continueRestoresTheWorld() throws Exception {
		Game g = Game.playing();
		g.hold(-4, 90);
		g.engine.exitToSystem();
		Game h = new Game(g.saveDir);
		h.engine.stateIds[0] = GameEngine.LOADING;
		while (h.state() == GameEngine.LOADING)
			h.frame();
		// Down then fire picks continue, which must restore room 1 and its minimap mark from what
		// the first game saved when it exited.
		h.key(-2);
		h.key(-5);
		assertEquals(GameEngine.PLAY, h.state());
		assertEquals(1, h.engine.currentRoom);
		assertEquals(1, h.engine.objVisible[0][1]);
	}

	@Test
	public void theChestPaysOnce() throws Exception {
		Game g = Game.playing();
		GameEngine e = g.engine;
		// The hero is placed at x 1840 in room 2; talking twice takes gold from 500 to 1000 only
		// once and leaves no cutscene running.
		e.enterRoom(0, 2, 1840);
		for (int round = 0; round < 2; round++) {
			g.frame();
			g.key(-1);
			g.key(-5);
		}
		assertEquals(1000, e.player.gold[0]);
		assertEquals(0, e.cutscene);
	}
}
