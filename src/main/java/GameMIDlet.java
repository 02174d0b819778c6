/*
 * Runs the game as a desktop AWT program. startApp places a GameScreen inside a fixed-size Frame,
 * and closing the window is passed to the screen's engine instead of ending the process.
 * getSetting reads integer options from a classpath properties file.
 */
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Properties;

public class GameMIDlet {
	private Frame window;

	private Properties settings;

	public static void main(String[] args) {
		new GameMIDlet().startApp();
	}

	public void startApp() {
		final GameScreen screen = new GameScreen(this);
		window = new Frame();
		window.add(screen);
		window.setResizable(false);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				screen.engine.exitToSystem();
			}
		});
		window.pack();
		window.setVisible(true);
		// Focus is requested after the frame is shown so that key events reach the screen.
		screen.requestFocus();
	}

	/**
	 * The file is loaded once, on the first call. If it cannot be read, the error is printed and
	 * an empty table stays cached, so every name then reads as 0. A value that is not an integer
	 * throws NumberFormatException.
	 */
	public int getSetting(String name) {
		if (settings == null) {
			settings = new Properties();
			try {
				InputStream in = GameMIDlet.class.getResourceAsStream("/settings.properties");
				settings.load(in);
				in.close();
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		return Integer.parseInt(settings.getProperty(name, "0").trim());
	}

	/**
	 * Disposes the window only if startApp created one. Ending the process is left to destroyGame.
	 */
	public void exitGame(boolean unconditional) {
		if (window != null) {
			window.dispose();
		}
	}

	public void destroyGame() {
		System.exit(0);
	}
}
