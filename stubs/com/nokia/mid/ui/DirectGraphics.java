/*
 * Stand-in for the phone's direct graphics (outside code), on java.awt: polygons filled with an
 * ARGB colour.
 */
package com.nokia.mid.ui;

import com.port.midp.ui.GameGraphics;
import java.awt.Color;
import java.awt.Graphics2D;

public class DirectGraphics {
	private final GameGraphics g;

	DirectGraphics(GameGraphics g) {
		this.g = g;
	}

	public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
		int[] px = new int[n];
		int[] py = new int[n];
		for (int i = 0; i < n; i++) {
			px[i] = xs[xOff + i];
			py[i] = ys[yOff + i];
		}
		Graphics2D awt = g.getAwtGraphics();
		Color old = awt.getColor();
		awt.setColor(new Color(argb, true));
		awt.fillPolygon(px, py, n);
		awt.setColor(old);
	}
}
