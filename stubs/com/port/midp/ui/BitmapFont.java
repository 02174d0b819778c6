/*
 * Stand-in for the phone UI layer's font (outside code): a java.awt.Font behind it, which draws
 * Chinese where a CJK font is installed.
 */
package com.port.midp.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class BitmapFont {
	final Font awtFont;
	private final FontMetrics metrics;

	public BitmapFont(int size) {
		awtFont = new Font(Font.SANS_SERIF, Font.PLAIN, size);
		metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
				.getFontMetrics(awtFont);
	}

	public int getHeight() {
		return metrics.getHeight();
	}

	public int charWidth(char c) {
		return metrics.charWidth(c);
	}

	public int stringWidth(String s) {
		return metrics.stringWidth(s);
	}
}
