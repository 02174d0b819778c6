/*
 * Stand-in for the phone UI layer's graphics context (outside code), on java.awt.
 * Only the members the game calls. Anchors are MIDP's: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8,
 * TOP 16, BOTTOM 32, BASELINE 64.
 */
package com.port.midp.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class GameGraphics {
	private final Graphics2D g;
	private int clipX, clipY, clipW, clipH;
	private int color;

	public GameGraphics(Graphics2D g) {
		this.g = g;
		setClip(0, 0, 640, 360);
	}

	public Graphics2D getAwtGraphics() {
		return g;
	}

	public void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		g.setClip(x, y, w, h);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipW() {
		return clipW;
	}

	public int getClipH() {
		return clipH;
	}

	public void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
		g.setColor(new Color(color));
	}

	public int getColor() {
		return color;
	}

	public void setFont(BitmapFont f) {
		g.setFont(f.awtFont);
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawString(String s, int x, int y, int anchor) {
		FontMetrics m = g.getFontMetrics();
		int w = m.stringWidth(s);
		if ((anchor & 1) != 0) x -= w / 2;
		else if ((anchor & 8) != 0) x -= w;
		if ((anchor & 32) != 0) y -= m.getDescent();
		else if ((anchor & 2) != 0) y += m.getAscent() - m.getHeight() / 2;
		else if ((anchor & 64) == 0) y += m.getAscent();
		g.drawString(s, x, y);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		int[] p = anchored(x, y, img.getWidth(), img.getHeight(), anchor);
		g.drawImage(img.awtImage, p[0], p[1], null);
	}

	/**
	 * Draws region (sx, sy, w, h) of img with the layer's transform 0..7: bit 0 turns it 90
	 * degrees clockwise, bit 1 mirrors it left to right, bit 2 turns it 180 degrees. The anchor
	 * places the transformed box.
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y,
			int anchor) {
		boolean turned = (transform & 1) != 0;
		int bw = turned ? h : w;
		int bh = turned ? w : h;
		int[] p = anchored(x, y, bw, bh, anchor);
		AffineTransform old = g.getTransform();
		AffineTransform t = new AffineTransform(old);
		t.translate(p[0] + bw / 2.0, p[1] + bh / 2.0);
		if ((transform & 4) != 0) t.rotate(Math.PI);
		if ((transform & 2) != 0) t.scale(-1, 1);
		if (turned) t.rotate(Math.PI / 2);
		t.translate(-w / 2.0, -h / 2.0);
		g.setTransform(t);
		g.drawImage(img.awtImage, 0, 0, w, h, sx, sy, sx + w, sy + h, null);
		g.setTransform(old);
	}

	private static int[] anchored(int x, int y, int w, int h, int anchor) {
		if ((anchor & 1) != 0) x -= w / 2;
		else if ((anchor & 8) != 0) x -= w;
		if ((anchor & 2) != 0) y -= h / 2;
		else if ((anchor & 32) != 0) y -= h;
		return new int[] { x, y };
	}
}
