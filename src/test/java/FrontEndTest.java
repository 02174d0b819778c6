import static org.junit.Assert.*;

import com.port.midp.ui.GameGraphics;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class FrontEndTest {
	@Test
	public void loadingBarFillsThenTitle() throws Exception {
		Game g = new Game();
		g.frame();
		BufferedImage first = copy(g.screen.getFrame());
		for (int i = 0; i < 20; i++)
			g.frame();
		assertEquals(GameEngine.LOADING, g.state());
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
		g.engine.stateIds[0] = GameEngine.TITLE;
		g.key(-5);
		assertEquals(GameEngine.CLEAR, g.state());
		g.key(-7);
		assertEquals(GameEngine.TITLE, g.state());
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.PLAY, g.state());
		assertEquals(1234, g.engine.player.gold[0]);
		g.engine.stateIds[0] = GameEngine.TITLE;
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
		assertEquals(4, SoundPlayer.getVolume((byte) 1));
		for (int i = 0; i < 6; i++)
			g.key(-3);
		assertEquals(0, SoundPlayer.getVolume((byte) 1));
		g.key(-7);
		g.key(-2);
		g.key(-5);
		assertEquals(GameEngine.ABOUT, g.state());
		g.key(-5);
		assertEquals(GameEngine.ABOUT, g.state());
		g.key(-7);
		assertEquals(GameEngine.TITLE, g.state());
	}

	@Test
	public void exitEndsTheLoop() throws Exception {
		Game g = Game.atTitle();
		g.key(-1);
		g.screen.paused = false;
		new Thread(g.screen).start();
		g.key(-5);
		for (int i = 0; i < 50 && !g.destroyed; i++)
			Thread.sleep(20);
		assertTrue(g.destroyed);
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
		g.screen.pointerPressed(320, 190);
		assertEquals(GameEngine.SETTINGS, g.state());
		g.screen.pointerPressed(600, 340);
		assertEquals(GameEngine.TITLE, g.state());
		g.screen.pointerReleased(0, 0);
		g.frame();
		assertEquals(2, g.engine.tapTimer);
	}

	@Test
	public void imageUtilRules() {
		assertEquals(2, ImageUtil.indexOf(7, new int[] { 1, 2, 7 }));
		assertEquals(-1, ImageUtil.indexOf('x', new char[] { 'a' }));
		assertEquals(0, ImageUtil.indexOf((byte) 3, new byte[] { 3 }));
		assertTrue(ImageUtil.intersects(0, 0, 10, 10, 9, 9, 5, 5));
		assertFalse(ImageUtil.intersects(0, 0, 10, 10, 10, 0, 5, 5));
		assertEquals(1, ImageUtil.digitCount(0));
		assertEquals(3, ImageUtil.digitCount(345));
		assertEquals(100, ImageUtil.powerOfTen(3));
		for (int t = 0; t < 8; t++)
			assertEquals(t, ImageUtil.reverseIndex[ImageUtil.reverseIndex[t]]);
	}

	@Test
	public void turnedPartSwapsWidthAndHeight() {
		BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		GameGraphics g = new GameGraphics(img.createGraphics());
		com.port.midp.ui.Image src = GameEngine.loadImage("/img/player.png");
		ImageUtil.drawTransformed(g, src, 100, 100, 20, 1, 0, 0, 20, 6);
		assertTrue(img.getRGB(102, 118) != 0);
		assertEquals(0xFF000000, img.getRGB(118, 102));
	}

	static int orange(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < 640; x++)
			if (img.getRGB(x, 332) == (0xFF000000 | 14172160))
				n++;
		return n;
	}

	static BufferedImage copy(BufferedImage img) {
		BufferedImage c = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		c.createGraphics().drawImage(img, 0, 0, null);
		return c;
	}
}
