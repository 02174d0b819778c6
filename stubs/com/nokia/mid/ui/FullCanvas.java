/*
 * Stand-in for the phone's full-screen canvas (outside code): a 640 x 360 AWT canvas.
 * serviceRepaints paints one frame into a back buffer and shows it; desktop keys and the mouse
 * become the phone's key codes and pointer calls; iconifying and restoring the window call
 * hideNotify and showNotify.
 * Keys: arrows -1..-4 (up, down, left, right), Enter or Space -5 (fire), F1 or Q -6 (left soft
 * key), F2, W or Escape -7 (right soft key), digits 48..57, '*' 42, '#' 35.
 */
package com.nokia.mid.ui;

import com.port.midp.ui.GameGraphics;
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

public abstract class FullCanvas extends Canvas {
	private final BufferedImage buffer = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);

	protected FullCanvas() {
		setPreferredSize(new Dimension(640, 360));
		setFocusable(true);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int code = phoneKey(e);
				if (code != 0) FullCanvas.this.keyPressed(code);
			}

			public void keyReleased(KeyEvent e) {
				int code = phoneKey(e);
				if (code != 0) FullCanvas.this.keyReleased(code);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pointerPressed(e.getX(), e.getY());
			}

			public void mouseReleased(MouseEvent e) {
				pointerReleased(e.getX(), e.getY());
			}
		});
	}

	static int phoneKey(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			return -1;
		case KeyEvent.VK_DOWN:
			return -2;
		case KeyEvent.VK_LEFT:
			return -3;
		case KeyEvent.VK_RIGHT:
			return -4;
		case KeyEvent.VK_ENTER:
		case KeyEvent.VK_SPACE:
			return -5;
		case KeyEvent.VK_F1:
		case KeyEvent.VK_Q:
			return -6;
		case KeyEvent.VK_F2:
		case KeyEvent.VK_W:
		case KeyEvent.VK_ESCAPE:
			return -7;
		default:
			break;
		}
		char c = e.getKeyChar();
		if ((c >= '0' && c <= '9') || c == '*' || c == '#')
			return c;
		return 0;
	}

	public void addNotify() {
		super.addNotify();
		Container c = getParent();
		while (c != null && !(c instanceof Window)) c = c.getParent();
		if (c != null) {
			((Window) c).addWindowListener(new WindowAdapter() {
				public void windowIconified(WindowEvent e) {
					hideNotify();
				}

				public void windowDeiconified(WindowEvent e) {
					showNotify();
				}
			});
		}
	}

	/** Paints one frame into the back buffer and shows it; returns when it is done. */
	public void serviceRepaints() {
		// Paints on every call, even with no repaint pending, unlike MIDP's serviceRepaints, which
		// only services requested repaints.
		synchronized (buffer) {
			java.awt.Graphics2D g = buffer.createGraphics();
			paint(new GameGraphics(g));
			g.dispose();
		}
		Graphics shown = isDisplayable() ? getGraphics() : null;
		if (shown != null) {
			paint(shown);
			shown.dispose();
		}
	}

	/** The last frame painted. */
	public BufferedImage getFrame() {
		return buffer;
	}

	public void paint(Graphics g) {
		synchronized (buffer) {
			g.drawImage(buffer, 0, 0, null);
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	public abstract void paint(GameGraphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void hideNotify() {
	}

	protected void showNotify() {
	}
}
