import java.io.File;

/** Test helper: a game as GameMIDlet joins it, its loop ended so a test drives each frame. */
class Game {
	final GameScreen screen;

	final GameEngine engine;

	boolean destroyed;

	final String saveDir;

	Game() throws Exception {
		// A fresh temp path per game keeps the saves of different tests apart.
		this(File.createTempFile("rms", "").getPath() + ".d");
	}

	Game(String dir) throws Exception {
		saveDir = dir;
		// Set before the screen is built; the record store reads rms.dir on every open.
		System.setProperty("rms.dir", dir);
		screen = new GameScreen(new GameMIDlet() {
			public void destroyGame() {
				destroyed = true;
			}
		});
		// Stopping the loop makes it call destroyGame; once that is seen, no loop thread runs
		// frames while the test drives them.
		screen.stopped = true;
		screen.paused = true;
		while (!destroyed)
			Thread.sleep(5);
		destroyed = false;
		screen.stopped = false;
		engine = screen.engine;
	}

	/** Loads everything and stops at the title. */
	static Game atTitle() throws Exception {
		Game g = new Game();
		while (g.engine.stateIds[0] == GameEngine.LOADING)
			g.frame();
		return g;
	}

	static Game playing() throws Exception {
		Game g = atTitle();
		g.key(-5);
		return g;
	}

	void frame() {
		engine.update();
		screen.serviceRepaints();
	}

	void key(int code) {
		// One frame between press and release, so the engine sees the key held for one update.
		screen.keyPressed(code);
		frame();
		screen.keyReleased(code);
	}

	void hold(int code, int frames) {
		screen.keyPressed(code);
		for (int i = 0; i < frames; i++)
			frame();
		screen.keyReleased(code);
	}

	int state() {
		return engine.stateIds[0];
	}
}
