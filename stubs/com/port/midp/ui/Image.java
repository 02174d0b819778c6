/*
 * Stand-in for the phone UI layer's image (outside code), on java.awt: loading from the jar,
 * width and height.
 */
package com.port.midp.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class Image {
	final BufferedImage awtImage;

	Image(BufferedImage img) {
		awtImage = img;
	}

	public static Image createImage(String path) throws IOException {
		InputStream in = Image.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no image " + path);
		}
		try {
			return new Image(ImageIO.read(in));
		} finally {
			in.close();
		}
	}

	public int getWidth() {
		return awtImage.getWidth();
	}

	public int getHeight() {
		return awtImage.getHeight();
	}
}
