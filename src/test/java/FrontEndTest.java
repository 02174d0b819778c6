/*
 * Drives the front end through the Game helper: the loading bar, the title menu and its entries,
 * the prompt before a new game over a save, the end of the loop, the pause on hiding, and touch
 * input. Each step sends GameScreen a phone key code and runs one frame. The codes are -1 to -4
 * for up, down, left and right, -5 for fire, and -6 and -7 for the left and right soft keys. The
 * state is then read from engine.stateIds[0].
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class FrontEndTest {
	@Test
	public void loadingBarFillsThenTitle() throws Exception {
		Game g = new Game();
		g.frame();
		// The frame is copied because getFrame returns the live back buffer, which later frames
		// paint over; comparing against it directly would compare the buffer with itself.
		BufferedImage first = copy(g.screen.getFrame());
		for (int i = 0; i < 20; i++)
			g.frame();
		assertEquals(GameEngine.LOADING, g.state());
		// More pixels of the bar colour on row 332 after 20 frames means the bar has grown, and
		// the state is still LOADING, so loading has not finished yet.
		assertTrue(orange(g.screen.getFrame()) > orange(first));
		while (g.state() == GameEngine.LOADING)
			g.frame();
		assertEquals(GameEngine.TITLE, g.state());
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		Game g = Game.playing();
		assertEquals(GameEngine.PLAY, g.state());
		g.engine.player.gold[0] = 1234;
		g.engine.save();
		// Forcing the state back to the title skips the pause menu while keeping the save just
		// written.
		g.engine.stateIds[0] = GameEngine.TITLE;
		// With a save present, fire on the first entry opens the CLEAR prompt instead of starting
		// a game, and the right soft key backs out to TITLE.
		g.key(-5);
		assertEquals(GameEngine.CLEAR, g.state());
		g.key(-7);
		assertEquals(GameEngine.TITLE, g.state());
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.PLAY, g.state());
		assertEquals(1234, g.engine.player.gold[0]);
		g.engine.stateIds[0] = GameEngine.TITLE;
		// Up returns to the first entry, fire asks again and the left soft key confirms, so play
		// starts afresh with 500 gold and the save is gone.
		g.key(-1);
		g.key(-5);
		g.key(-6);
		assertEquals(GameEngine.PLAY, g.state());
		assertEquals(500, g.engine.player.gold[0]);
		assertFalse(g.engine.hasSave());
	}

	@Test
	public void continueWithoutASaveStays() throws Exception {
		Game g = Game.atTitle();
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.TITLE, g.state());
	}

	@Test
	public void helpSettingsAndAbout() throws Exception {
		Game g = Game.atTitle();
		g.key(-2);
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.HELP, g.state());
		g.key(-4);
		g.key(-7);
		assertEquals(GameEngine.TITLE, g.state());
		g.key(-2);
		g.key(-5);
		for (int i = 0; i < 6; i++)
			g.key(-4);
		// After six steps right the test expects level 4, and after six steps left level 0, so the
		// level stops at both ends.
		assertEquals(4, SoundPlayer.getVolume((byte) 1));
		for (int i = 0; i < 6; i++)
			g.key(-3);
		assertEquals(0, SoundPlayer.getVolume((byte) 1));
		g.key(-7);
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.ABOUT, g.state());
		// Fire does not leave ABOUT; only the right soft key goes back.
		g.key(-5);
		assertEquals(GameEngine.ABOUT, g.state());
		g.key(-7);
		assertEquals(GameEngine.TITLE, g.state());
	}

	@Test
	public void exitEndsTheLoop() throws Exception {
		Game g = Game.atTitle();
		// Up from the first title entry moves to the entry that quits, so the fire below must call
		// destroyGame from the loop's own thread.
		g.key(-1);
		// The helper left the loop paused, so clearing paused and starting GameScreen on a thread
		// lets it run until the quit takes effect.
		g.screen.paused = false;
		new Thread(g.screen).start();
		g.key(-5);
		// Polls for about a second at most (50 times 20 ms) before failing.
		for (int i = 0; i < 50 && !g.destroyed; i++)
			Thread.sleep(20);
		assertTrue(g.destroyed);
		Game running = Game.atTitle();
		running.screen.paused = false;
		new Thread(running.screen).start();
		Thread.sleep(100);
		// Setting stopped also ends the loop and destroys the game, with no menu choice.
		running.screen.stopped = true;
		for (int i = 0; i < 50 && !running.destroyed; i++)
			Thread.sleep(20);
		assertTrue(running.destroyed);
	}

	@Test
	public void hidingPauses() throws Exception {
		Game g = Game.atTitle();
		g.screen.showNotify();
		assertFalse(g.screen.paused);
		g.screen.hideNotify();
		assertTrue(g.screen.paused);
	}

	@Test
	public void pointerActsWhereItLands() throws Exception {
		Game g = Game.atTitle();
		// Points are in the 640 x 360 canvas: this one lands on the settings entry, and the
		// lower-right one below acts as going back.
		g.screen.pointerPressed(320, 190);
		assertEquals(GameEngine.SETTINGS, g.state());
		g.screen.pointerPressed(600, 340);
		assertEquals(GameEngine.TITLE, g.state());
	}

	static int orange(BufferedImage img) {
		int n = 0;
		// getRGB returns ARGB, so the opaque alpha byte is ORed in before the exact comparison
		// across all 640 columns.
		for (int x = 0; x < 640; x++)
			if (img.getRGB(x, 332) == (0xFF000000 | 14172160))
				n++;
		return n;
	}

	static BufferedImage copy(BufferedImage img) {
		// A TYPE_INT_RGB image at the canvas size matches the stub's back buffer, so the copy
		// keeps every pixel.
		BufferedImage c = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		c.createGraphics().drawImage(img, 0, 0, null);
		return c;
	}
}
