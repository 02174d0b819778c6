/*
 * Stand-in for the phone's direct graphics factory (outside code).
 */
package com.nokia.mid.ui;

import com.port.midp.ui.GameGraphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(GameGraphics g) {
		return new DirectGraphics(g);
	}
}
