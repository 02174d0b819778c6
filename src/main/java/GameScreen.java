/*
 * Draws every screen of the game on a 640x360 full-screen canvas and runs the frame loop. The
 * constructor builds a GameEngine bound to this canvas, loads two arrow images, measures fonts[0]
 * and starts a thread; run() then repeatedly calls engine.update(), repaint() and
 * serviceRepaints(), and sleeps whatever is left of engine.frameDelay. paint() stores its graphics
 * in the static screen field, clears to black and calls engine.render(); most draw helpers here
 * draw through screen, so they work only after a paint has set it. Panel art comes from sprite
 * sheets through drawSpriteBatch, which takes a bottom-origin y, while drawTextAt shifts text x by
 * 200. The textScroll and pageScroll fields carry marquee state between frames, and updateBars
 * resets them.
 */
import com.port.midp.ui.BitmapFont;
import com.port.midp.ui.GameGraphics;
import com.port.midp.ui.Image;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Read once in the constructor for the palnum setting, and called at the end of run() to exit
	 * and destroy the game.
	 */
	private GameMIDlet midlet;

	/**
	 * Created in the constructor with a back-reference to this canvas; the draw methods read most
	 * of their counters, flags and text tables from it.
	 */
	public GameEngine engine;

	/**
	 * Height of fonts[0]; bottom-row labels are placed at 360 - lineHeight, and wrapped text uses
	 * it as the line gap.
	 */
	int lineHeight;

	/**
	 * Width of one glyph in fonts[0], from ImageUtil.measureChar; updateBars multiplies it by a
	 * string length to get the pixel width of a scrolling description.
	 */
	int glyphWidth;

	/**
	 * Highlight size passed to ImageUtil.drawHighlight for the minimap player marker; drawMinimap
	 * steps it 2, 4, 6, 8, 10 and then back to 2.
	 */
	private int blinkPhase = 2;

	/**
	 * Cycles 0, 1, 2, 3, 0 … once per drawPagedText call.
	 */
	private int animFrame = 0;

	/**
	 * Cycles 0 to 3 on each HUD frame while flags[97] is 1; the gate hint is drawn only when it is
	 * above 0, so it is hidden on one frame in four.
	 */
	private int gateFlashTick = 0;

	/**
	 * Text color for a grade index.
	 */
	public static int levelColor(int level) {
		// Grades 1–3, 4–6 and 7–9 share a color each; grade 0 is white, and every other value,
		// negative or 10 and up, falls to 16646090, the same color the panels use for plain text.
		// For example, levelColor(5) is 4044011 and levelColor(12) is 16646090.
		switch (level) {
		case 0:
			return 16777215;
		case 1:
		case 2:
		case 3:
			return 6674541;
		case 4:
		case 5:
		case 6:
			return 4044011;
		case 7:
		case 8:
		case 9:
			return 11689977;
		default:
			return 16646090;
		}
	}
	/**
	 * Shared font array; every text call in this class uses fonts[0].
	 */
	public BitmapFont[] fonts = ImageUtil.defaultFonts;

	/**
	 * Loaded in the constructor; drawPurchaseResult draws it near the top when menuMode is 1.
	 */
	private Image upArrow = null;

	/**
	 * Loaded in the constructor; drawPurchaseResult draws it near the bottom when menuMode is 0.
	 */
	private Image downArrow = null;

	/**
	 * Once true, run() leaves both loops and calls the midlet's exit and destroy methods; volatile
	 * so that a write from another thread is seen by the game thread.
	 */
	volatile boolean stopped = false;

	/**
	 * While true, run() skips update and repaint; volatile for the same cross-thread reason as
	 * stopped.
	 */
	public volatile boolean paused;

	/**
	 * Toggles between 0 and 1 on each HUD frame while HP is low; the white overlay is drawn only
	 * on 0, so the HP bar blinks every other frame.
	 */
	private int warnBlink = 0;

	/**
	 * Holds the text of the last exception caught in drawEventPanel; it starts empty and is only
	 * replaced by a later exception.
	 */
	private String statusText = "";

	/**
	 * Horizontal marquee state: index 0 is the current scroll offset, which the panels advance by
	 * 2 per frame, and index 1 is the text width set by updateBars. drawAlignedText with align 0
	 * subtracts index 0 from the text x.
	 */
	private int[] textScroll = { 0, 0 };

	/**
	 * Vertical scroll state for stats pages: index 0 is the current offset and index 1 the total
	 * height (rows × 24) set by updateBars. drawAlignedText with align 1 subtracts index 0 from
	 * the text y.
	 */
	private int[] pageScroll = { 0, 0 };

	/**
	 * Graphics of the current paint, assigned at the start of paint(); static so that the static
	 * helpers can draw without a graphics parameter.
	 */
	static GameGraphics screen;

	/**
	 * The order matters: the engine must exist before paletteNum is copied into it, and the font
	 * metrics are measured before the thread starts, so the first frames already see lineHeight
	 * and glyphWidth.
	 */
	public GameScreen(GameMIDlet game) {
		midlet = game;
		engine = new GameEngine(this);
		engine.paletteNum = midlet.getSetting("palnum");
		upArrow = GameEngine.loadImage("/arrow/up.png");
		downArrow = GameEngine.loadImage("/arrow/down.png");
		// Both metrics come from fonts[0], the only font the drawing code uses.
		glyphWidth = ImageUtil.measureChar(fonts[0]);
		lineHeight = fonts[0].getHeight();
		// Starts run() on its own thread, so the update and repaint loop begins as soon as
		// construction ends.
		new Thread(this).start();
	}

	/**
	 * Always covers the whole 640x360 surface, whatever x, y, width and height are passed. Below
	 * alpha 255 it fills a four-corner polygon through DirectGraphics with the ARGB value (alpha
	 * << 24) + color; for example, alpha 128 with color 0 gives 0x80000000, a half-transparent
	 * black. At 255 it uses an opaque fillRect. The clip is reset to the full screen first.
	 */
	public static void fillScreen(int alpha, int color, int x, int y,
			int width, int height, GameGraphics g) {
		// The x list and the y list of a polygon that traces the screen rectangle corner by
		// corner.
		int[][] corners = { { 0, 640, 640, 0 }, { 0, 0, 360, 360 } };
		DirectGraphics directGraphics = DirectUtils
				.getDirectGraphics(screen);
		screen.setClip(0, 0, 640, 360);
		// The addition assumes color fits in 24 bits, so it does not spill into the alpha byte.
		if (alpha < 255) {
			directGraphics
					.fillPolygon(corners[0], 0, corners[1], 0, 4,
							(alpha << 24) + color);
		} else {
			screen.setColor(color);
			screen.fillRect(0, 0, 640, 360);
		}
	}

	/**
	 * Draws one string clipped to the box (x, y, w, h) and restores the caller's clip and color
	 * afterwards. Align 0 scrolls the text sideways: its x is pad + w - textScroll[0], so with pad
	 * 28, w 184 and the scroll reset to -200 the text starts at x 412, the right edge of a box at
	 * 228, and moves 2 px left each frame. Align 1 scrolls it vertically with y = pad + h -
	 * pageScroll[0]. Any other align draws nothing.
	 */
	private void drawAlignedText(int align, int x, int y, int w, int h, int pad,
			String text, int color) {
		int clipX = screen.getClipX();
		int clipY = screen.getClipY();
		int clipW = screen.getClipW();
		int clipH = screen.getClipH();
		int oldColor = screen.getColor();

		screen.setClip(x, y, w, h);
		screen.setColor(color);
		// Anchor 20 is the top-left anchor, so the computed point is the text's top-left corner.
		if (align == 0) {
			screen.drawString(text, pad + w - this.textScroll[0], y, 20);
		} else if (align == 1) {
			screen.drawString(text, x, pad + h - this.pageScroll[0], 20);
		}
		// Restoring the clip and color lets callers keep drawing with their previous settings.
		screen.setClip(clipX, clipY, clipW, clipH);
		screen.setColor(oldColor);
	}

	/**
	 * Draws right-anchored wrapped text. "#n" forces a line break and "#d"
	 * (d a digit) switches to the d-th color.
	 */
	public static void drawWrappedText(GameGraphics g, String text, int color,
			int x, int y, int lineGap, int maxWidth, BitmapFont font) {
		// punctuation that may stay at the end of a full line
		char[] punctuation = new char[] { '，', '。', '！', '？', '…', '—', ',',
				'.', '!', '?' };

		// Colors chosen by "#d": digit 0 restores the caller's color, 1 selects red and 2 selects
		// 5302767; only digits 0 to 2 have an entry.
		int[] colors = new int[] { color, 16711680, 5302767 };

		// Holds the characters of the segment not yet drawn; it is flushed on a color change, a
		// line break, a wrap or the last character.
		StringBuffer line = new StringBuffer();

		g.setColor(color);
		g.setFont(font);
		g.setClip(0, 0, 640, 360);

		// count color and line-break markers
		int colorMarks = 0;
		int breakMarks = 0;
		String str = text;
		// First pass: counts both kinds of marker so the position arrays can be sized. Each marker
		// is removed together with the character after it, two characters at a time, until no "#"
		// is left.
		while (true) {
			int mark = str.indexOf("#");
			if (mark == -1)
				break;
			if (str.charAt(mark + 1) == 'n') {
				breakMarks++;
			} else {
				colorMarks++;
			}
			StringBuffer head = new StringBuffer().append(str.substring(0, mark));
			mark += 2;
			str = head.append(str.substring(mark, str.length())).toString();
		}
		// Row 0 holds marker positions and row 1 the color digits, in the order the markers occur.
		int[][] colorMarkers = new int[2][colorMarks];
		int[] breaks = new int[breakMarks];

		// record marker positions in the text with markers removed
		int colorIndex = 0;
		int breakIndex = 0;
		// Second pass over the real text: each position is taken after all earlier markers have
		// been removed, so it indexes the cleaned text that is laid out below. In "ab#1cd", the
		// marker is recorded at position 2, where 'c' sits once the marker is removed.
		while (true) {
			int mark = text.indexOf("#");
			if (mark == -1)
				break;
			if (text.charAt(mark + 1) == 'n') {
				breaks[breakIndex] = mark;
				breakIndex++;
			} else {
				colorMarkers[0][colorIndex] = mark;
				// Parses the single character after '#' as the color digit.
				colorMarkers[1][colorIndex] = Integer.parseInt(text.substring(
						mark + 1, mark + 2));
				colorIndex++;
			}
			StringBuffer head = new StringBuffer().append(text.substring(0, mark));
			mark += 2;
			text = head.append(text.substring(mark, text.length())).toString();
		}

		// Layout: row counts lines, lineWidth is the pixel width of the current line so far, and
		// colorPos walks the color markers in text order.
		char[] chars = text.toCharArray();
		int row = 0;
		int colorPos = 0;
		int lineWidth = 0;
		for (int k = 0; k < chars.length; k++) {
			char c = chars[k];
			// A color marker at this character flushes the pending segment in the old color first.
			// lineWidth is not reset, so the next segment, drawn right-anchored at the larger
			// width, starts exactly where the flushed one ended.
			if (ImageUtil.indexOf(k, colorMarkers[0]) >= 0) {
				if (line.length() > 0) {
					// Anchor 24 puts the right edge at x + 200 + lineWidth, so every line really
					// starts at x + 200; for example, x = -50 gives a left edge at 150.
					g.drawString(line.toString(), x + lineWidth + 200, row
							* lineGap + y, 24);
					line.delete(0, line.length());
				}
				g.setColor(colors[colorMarkers[1][colorPos]]);
				colorPos++;
			}
			// A forced break is skipped when the line is still empty, so a "#n" right after an
			// automatic wrap does not leave a blank row.
			if (ImageUtil.indexOf(k, breaks) >= 0 && lineWidth != 0) {
				if (line.length() > 0) {
					g.drawString(line.toString(), lineWidth + x + 200, row
							* lineGap + y, 24);
					line.delete(0, line.length());
				}
				lineWidth = 0;
				row++;
			}
			if (font.charWidth(c) + lineWidth >= maxWidth) {
				// A punctuation mark that is not the last character stays at the end of the full
				// line, even past maxWidth, so a new line never starts with punctuation; the next
				// line then starts empty.
				if (k != chars.length - 1
						&& ImageUtil.indexOf(chars[k], punctuation) >= 0) {
					line.append(chars[k]);
					int width = lineWidth + font.charWidth(c);
					g.drawString(line.toString(), width + x + 200, row
							* lineGap + y, 24);
					row++;
					lineWidth = 0;
					line.delete(0, line.length());
				} else {
					// Otherwise the full line is drawn and this character opens the next line with
					// its own width.
					g.drawString(line.toString(), lineWidth + x + 200, row
							* lineGap + y, 24);
					row++;
					line.delete(0, line.length());
					line.append(chars[k]);
					lineWidth = font.charWidth(c);
					// When the wrapped character is the last one, it has to be drawn here, because
					// no later iteration will flush it.
					if (k >= chars.length - 1) {
						g.drawString(line.toString(), x + lineWidth + 200, row
								* lineGap + y, 24);
					}
				}
			} else {
				// Normal case: the character is added to the line; the final character triggers
				// the draw of whatever is pending.
				line.append(c);
				lineWidth += font.charWidth(c);
				if (k >= chars.length - 1) {
					g.drawString(line.toString(), x + lineWidth + 200, row
							* lineGap + y, 24);
				}
			}
		}
	}

	/**
	 * Draws the text in outlineColor once shifted 1 px down and once 1 px right, then in textColor
	 * on top, which leaves a shadow on the lower-right edges; the previous color is restored.
	 * Unlike drawTextAt it adds no 200 offset, so panels pass 305 here where drawTextAt gets 105
	 * for the same screen position.
	 */
	public static void drawOutlinedText(String text, int x, int y,
			int anchor, GameGraphics g, BitmapFont font, int textColor,
			int outlineColor) {
		int oldColor = g.getColor();
		g.setFont(font);
		g.setClip(0, 0, 640, 360);

		// The two (dx, dy) offsets used for the outline copies.
		int[][] offsets = { { 0, 1 }, { 1, 0 } };
		g.setColor(outlineColor);
		for (int j = 0; j < offsets.length; j++) {
			g.drawString(text, offsets[j][0] + x, offsets[j][1] + y,
					anchor);
		}
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
	}

	/**
	 * Draws tile-based sprites from spriteArray, read as triples: tile x, tile y and a packed
	 * value whose high bits select a row of spriteData and whose low 3 bits give the transform.
	 * Drawing goes through the shared screen and is clipped to the play area at (140, 30),
	 * 360x320.
	 */
	public static void drawSprites(short[] spriteArray,
			Image[] spriteImageArray, int posX, int posY, short[][] spriteData,
			GameGraphics g, int objIndex, int unusedXOffset, int clipWidth,
			int clipHeight) {
		if (spriteArray.length == 0)
			return;

		// Maps the low 3 bits to the transform code handed to drawTransformed; codes 5 and 7 are
		// swapped and the others pass through.
		int[] transformIndex = { 0, 1, 2, 3, 4, 7, 6, 5 };
		GameGraphics gg = GameScreen.screen;

		gg.setClip(140, 30, 360, 320);
		// The loop steps over whole triples, so spriteArray's length is taken as a multiple of 3.
		for (int l = 0; l < spriteArray.length; l += 3) {
			if (spriteArray[l + 2] < 0)
				continue;
			// A negative packed value marks an empty slot and is skipped above. For example,
			// packed value 43 gives row 5 (43 >> 3) and direction 3 (43 & 7).
			int p = spriteArray[l + 2] >> 3;
			int direction = spriteArray[l + 2] & 0x7;
			short width;
			short height;
			// Even directions keep the stored width and height, odd ones swap them, so rotated
			// sprites are culled with the right size.
			if ((direction == 0) || (direction == 2) || (direction == 4)
					|| (direction == 6)) {
				width = spriteData[p][3];
				height = spriteData[p][4];
			} else {
				width = spriteData[p][4];
				height = spriteData[p][3];
			}
			// Tiles are 20 px. For tile (3, 2) with posX = posY = 0 and height 20: screenX = 60 +
			// 140 = 200 and screenY = 320 - (40 + 20) + 30 = 290, because tile y grows upward
			// while the screen y grows downward.
			int screenX = spriteArray[l] * 20 - posX + 140;
			int screenY = 320 - (spriteArray[l + 1] * 20 - posY + height);
			screenY += 30;

			// Sprites outside the play area are skipped. Columns 1 to 4 of the spriteData row are
			// passed to drawTransformed after the transform code, and column 0 picks the image.
			if (ImageUtil.intersects(screenX, screenY, width, height, 140, 30,
					360, 320)) {
				ImageUtil.drawTransformed(gg, spriteImageArray[spriteData[p][0]], screenX, screenY, 20,
						transformIndex[direction], spriteData[p][1],
						spriteData[p][2], spriteData[p][3], spriteData[p][4]);
			}
		}
	}

	public static void drawProgressBar(Image[][] imagis, int current, int total) {
		// Centers frame 0 of image set 34 horizontally. The bar is filled first, so the image
		// drawn afterwards lies over it.
		int pos = (640 - imagis[34][0].getWidth()) / 2;
		screen.setColor(14172160);
		// The bar is current * 107 / total pixels wide, for example 25 of 50 gives 53 px; total
		// must be nonzero because it divides.
		screen.fillRect(pos + 40, 332, current * 107 / total, 2);
		screen.drawImage(imagis[34][0], pos, 320, 20);
	}

	/**
	 * Draws a number as digit sprites of sheet 26, starting at frame
	 * {@code frameBase}.
	 */
	private void drawNumber(Image[][] imagis, int sheet, int frameBase,
			int value, int x, int y, int spacing, int align,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		// Align 1 right-aligns, so the last digit lands at x; align 2 centers on x; anything else
		// left-aligns. For 3 digits with spacing 6 and align 1, x 460 becomes 448, and the digits
		// go at 448, 454 and 460.
		int digits = ImageUtil.digitCount(value);
		switch (align) {
		case 1:
			x -= (digits - 1) * spacing;
			break;
		case 2:
			x -= (digits - 1) * spacing / 2;
			break;
		default:
			break;
		}
		// Each pass takes one decimal digit out of value through the two powerOfTen results and
		// draws frame digitValue + frameBase of sheet 26; the HUD uses base 8 for its stats and 23
		// for its counters.
		for (int d = 0; d < digits; d++) {
			int digitValue = value % ImageUtil.powerOfTen(digits + 1 - d)
					/ ImageUtil.powerOfTen(digits - d);
			// Passing 360 - y as the bottom-origin posY, with a full-screen clip, puts the digit's
			// parts at screen y equal to y plus the part offsets.
			drawSpriteBatch(imagis[26], spriteFrames[26][digitValue + frameBase],
					x + d * spacing, 360 - y, spriteTables[26],
					(byte) 1, 0, 0, 0, 0, 640, 360);
		}
	}

	private void drawScrollBar(Image[][] imagis, int posX, int posY, int value,
			int maxValue, short[][][] spriteTables, short[][][][] spriteFrames) {
		// Frame 14 is the scrollbar track at a fixed height; posY is not used.
		drawSpriteBatch(imagis[27], spriteFrames[27][14], posX, 311,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// Maps the selected index onto knob heights 49 to 150: for maxValue 10 and value 5, knobY
		// = 49 + 505 / 10 = 99. maxValue must be nonzero.
		int knobY = 49 + value * 101 / maxValue;
		// The first and the last index are pinned to the exact ends, because the integer formula
		// does not reach 150 for the last item (value 9 of 10 gives 139).
		if (value == 0) {
			knobY = 49;
		} else if (value == maxValue - 1) {
			knobY = 150;
		}
		drawSpriteBatch(imagis[27], spriteFrames[27][13], posX, 360 - knobY,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	public static void drawOutlineRect(int posX, int posY, int width,
			int height, int ignoredColor) {
		// The clip is 1 px larger than the rectangle because drawRect covers width + 1 by height +
		// 1 pixels; the outline is always drawn in 16646090 and the clip is then reset to full
		// screen.
		screen.setClip(posX, posY, width + 1, height + 1);
		screen.setColor(16646090);
		screen.drawRect(posX, posY, width, height);
		screen.setClip(0, 0, 640, 360);
	}

	public static void applyColorFont(int color, BitmapFont font) {
		// Prepares screen for raw drawString calls: color, font and a full-screen clip.
		screen.setColor(color);
		screen.setFont(font);
		screen.setClip(0, 0, 640, 360);
	}

	public static void fillRectColor(int x, int y, int width, int height, int color) {
		// The clip is limited to the rectangle during the fill and then reset to full screen; the
		// color stays set afterwards.
		screen.setClip(x, y, width + 1, height + 1);
		screen.setColor(color);
		screen.fillRect(x, y, width, height);
		screen.setClip(0, 0, 640, 360);
	}

	private void drawDoubleBar(int x, int y, int width, int height, int value, int max,
			int bgColor, int fgColor) {
		// Both fills are width * value / max pixels wide: a 7 px band in bgColor with a 5 px band
		// in fgColor inset 1 px, which leaves a 1 px rim above and below. For HP 50 of 200 at
		// width 220 the bar is 55 px. max must be nonzero.
		fillRectColor(x, y, width * value / max, 7, bgColor);
		fillRectColor(x, y + 1, width * value / max, 5, fgColor);
	}

	private static String padTwoDigits(int num) {
		// Prefixes a "0" below 10, so 7 becomes "07" and 12 stays "12", for mm:ss style output.
		return new StringBuffer().append(num < 10 ? "0" : "").append(num).toString();
	}

	/**
	 * Draws the map in a 140x140 box at (500, 0) in three passes: white room borders, room fills,
	 * then doors, followed by the player marker. mapInfo holds 4 bytes per room, with a size
	 * index, the room's grid x and grid y at offsets 0 to 2; roomSizes holds (w, h) pairs found at
	 * sizeIndex * 2. Each grid cell is 16 px, x is measured from 540 and y upward from 60.
	 */
	public final void drawMinimap(int color, byte[][][] mapData,
			byte[] mapInfo, byte[][] objData, byte[] objVisible,
			byte[] roomSizes, int playerX, int playerY, int originX,
			int originY) {
		// Clears the box and then clips all later drawing to it, so rooms far from the origin are
		// cut off at the box edge.
		screen.setColor(0);
		screen.fillRect(500, 0, 140, 140);
		screen.setColor(13673568);
		screen.setClip(500, 0, 140, 140);

		// room borders
		for (int i = 0; i < mapInfo.length; i += 4) {
			// Room width and height in cells, read from the size pair of this room.
			byte roomW = roomSizes[mapInfo[i] << 1];
			byte roomH = roomSizes[(mapInfo[i] << 1) + 1];
			screen.setColor(16777215);
			// Fills 2 px beyond the room on every side in white; the fills of the next pass cover
			// the inside and leave a 2 px frame.
			screen.fillRect(540 + (mapInfo[i + 1] - originX) * 16 - 2,
					60 - (mapInfo[i + 2] - originY + roomH) * 16 - 2,
					roomW * 16 + 4, roomH * 16 + 4);
		}
		// Room fill color: grey by default and 40764 once objVisible marks the room. A visible
		// room listed in mapData[0], [1] or [2] for the current level turns red, orange or green;
		// when a room appears in several lists, the later check wins.
		for (int i = 0; i < mapInfo.length; i += 4) {
			byte roomW = roomSizes[mapInfo[i] << 1];
			byte roomH = roomSizes[(mapInfo[i] << 1) + 1];
			screen.setColor(4144959);
			// objVisible is indexed per room, so i / 4 turns the byte offset into a room number.
			if (objVisible[i / 4] == 1) {
				screen.setColor(40764);
			}
			if (objVisible[i / 4] == 1) {
				if (ImageUtil.indexOf((byte) (i / 4), mapData[0][engine.currentLevel]) >= 0) {
					screen.setColor(16711680);
				}
				if (ImageUtil.indexOf((byte) (i / 4), mapData[1][engine.currentLevel]) >= 0) {
					screen.setColor(16758528);
				}
				if (ImageUtil.indexOf((byte) (i / 4), mapData[2][engine.currentLevel]) >= 0) {
					screen.setColor(4044011);
				}
			}
			// Same rectangle as the border pass, without the 2 px margin; visible rooms also get a
			// 1 px white outline.
			screen.fillRect(540 + (mapInfo[i + 1] - originX) * 16,
					60 - (mapInfo[i + 2] - originY + roomH) * 16,
					roomW * 16, roomH * 16);
			if (objVisible[i / 4] == 1) {
				screen.setColor(16777215);
				screen.drawRect(540 + (mapInfo[i + 1] - originX) * 16,
						60 - (mapInfo[i + 2] - originY + roomH) * 16,
						roomW * 16, roomH * 16);
			}
		}
		// doors
		for (int i = 0; i < mapInfo.length; i += 4) {
			// objData[room] holds door triples of cell x, cell y and edge flags, drawn only for
			// rooms whose visibility byte is nonzero.
			for (int j = 0; j < objData[i / 4].length; j += 3) {
				if (objVisible[i / 4] != 0) {
					byte doorX = objData[i / 4][j];
					byte doorY = objData[i / 4][j + 1];
					// Flag 8 draws a vertical door line on the cell's right edge (column dx + 1),
					// inset 3 px at both ends, with white end caps.
					if ((objData[i / 4][j + 2] & 0x8) == 8) {
						int k = 540 + (mapInfo[i + 1] + doorX + 1 - originX) * 16;
						int top = 60 - (mapInfo[i + 2] + doorY + 1 - originY) * 16 + 3;
						int bottom = 60 - (mapInfo[i + 2] + doorY - originY) * 16 - 3;

						screen.setColor(24710);
						screen.drawLine(k, top, k, bottom);

						screen.setColor(16777215);
						screen.drawLine(k - 1, top, k + 1, top);
						screen.drawLine(k - 1, bottom, k + 1, bottom);
					}

					// Flag 4 draws the same kind of door on the cell's left edge (column dx).
					if ((objData[i / 4][j + 2] & 0x4) == 4) {
						int k = 540 + (mapInfo[i + 1] + doorX - originX) * 16;
						int top = 60 - (mapInfo[i + 2] + doorY + 1 - originY) * 16 + 3;
						int bottom = 60 - (mapInfo[i + 2] + doorY - originY) * 16 - 3;

						screen.setColor(24710);
						screen.drawLine(k, top, k, bottom);

						screen.setColor(16777215);
						screen.drawLine(k - 1, top, k + 1, top);
						screen.drawLine(k - 1, bottom, k + 1, bottom);
					}

					// Flag 1 draws a horizontal door on the cell's top edge; since y grows upward
					// on the map, the top edge is row dy + 1.
					if ((objData[i / 4][j + 2] & 0x1) == 1) {
						int left = 540 + (mapInfo[i + 1] + doorX - originX) * 16 + 3;
						int right = 540 + (mapInfo[i + 1] + doorX + 1 - originX) * 16 - 3;
						int k = 60 - (mapInfo[i + 2] + doorY + 1 - originY) * 16;

						screen.setColor(24710);
						screen.drawLine(left, k, right, k);

						screen.setColor(16777215);
						screen.drawLine(left, k, left, k);
						screen.drawLine(right, k, right, k);
					}

					// Flag 2 draws a horizontal door on the cell's bottom edge, row dy.
					if ((objData[i / 4][j + 2] & 0x2) == 2) {
						int left = 540 + (mapInfo[i + 1] + doorX - originX) * 16 + 3;
						int right = 540 + (doorX + mapInfo[i + 1] + 1 - originX) * 16 - 3;
						int k = 60 - (doorY + mapInfo[i + 2] - originY) * 16;

						screen.setColor(24710);
						screen.drawLine(left, k, right, k);

						screen.setColor(16777215);
						screen.drawLine(left, k, left, k);
						screen.drawLine(right, k, right, k);
					}
				}
			}
		}

		// Red is the marker color. The marker maps one 640x360 screen of world space to one 16 px
		// cell: with playerX 1280 and originX 1, markerX = 32 - 16 + 540 = 556; markerY reduces to
		// 60 - (playerY * 16 / 360 - originY * 16).
		screen.setColor(16711680);

		// player marker
		int markerX = playerX * 16 / 640 - originX * 16 + 540;
		int markerY = 360 - (playerY * 16 / 360 - originY * 16) - 300;
		screen.fillRect(markerX, markerY, 2, 2);
		ImageUtil.drawHighlight(markerX, markerY, blinkPhase, 16777215,
                screen);
		// Grows the highlight 2 px per frame and wraps from 10 back to 2, which makes it pulse.
		blinkPhase += 2;
		if (blinkPhase > 10) {
			blinkPhase = 2;
		}
	}

	public final void drawTextAt(String msg, int x, int y, int anchor,
			int col, BitmapFont font) {
		applyColorFont(col, font);
		// Text x is offset by 200, so callers use a coordinate frame that starts at screen x 200;
		// x 120 with anchor 17 (top, horizontally centered) centers the text at 320, the middle of
		// the screen.
		screen.drawString(msg, x + 200, y, anchor);
	}

	/**
	 * eventStates[cutsceneId] holds the panel kind at index 1 and a text row at index 2. Kind 0
	 * draws a marker frame above the player, kind 8 a speech box, kind 9 fixed dialogs while
	 * stateFlags[0] is 7, and kinds 1–6, 15 and 16 portrait dialogs taken from cutsceneTexts
	 * tables. engine.flags[43] picks the text column in kinds 8 and 1–16.
	 */
	public final void drawEventPanel(Entity marker, Entity panel, short speaker,
			short mask, int cutsceneId, byte[][] eventStates,
			String[][][][] cutsceneTexts, Image[][] imagis,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		// Nothing is drawn for cutscene ids of 0 or below. Any exception thrown while building the
		// panel is caught at the end, and its text stays in statusText, so it keeps showing on
		// later frames until it is replaced.
		if (cutsceneId > 0) {
			drawTextAt(statusText, -20, -30, 24, 16711680, fonts[0]);
			try {
				// Kind 0 draws marker frame 5 at the player's position raised by 80.
				if (eventStates[cutsceneId][1] == 0) {
					engine.drawFrame(marker.frames[5], engine.player.posX, engine.player.posY + 80);
				} else if (eventStates[cutsceneId][1] == 8) {
					// The text is taken before the speaker test, so a missing row throws even when
					// speaker is 0 and nothing else is drawn.
					String picText = cutsceneTexts[0][0][eventStates[cutsceneId][2]][engine.flags[43]];
					// Dialog frame 49 is drawn at x offset 140; the panel's frame 6 is added only
					// when mask is 0, and the text wraps 350 px wide from screen x 150.
					if (speaker > 0) {
						int Offset = 140;
						drawSpriteBatch(imagis[27], spriteFrames[27][49], Offset, 360, spriteTables[27],
								(byte) 1, 0, 0, 0, 0, 640, 360);
						if (mask == 0)
							engine.drawFrame(panel.frames[6], Offset, 0);

						applyColorFont(16646090, fonts[0]);
						drawWrappedText(screen, picText, 16646090, -50, 172, 21, 350, fonts[0]);
					}
				} else if (eventStates[cutsceneId][1] == 9) {
					// Kind 9 draws only while engine.stateFlags[0] equals 7; each case ends with
					// the button frames 16 and 47.
					if (engine.stateFlags[0] == 7) {
						int Offset = 140;
						drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
								spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
						// Ids 128 and 129 list every line of the row from table [0][1] centered,
						// 26 px apart from y 126.
						if ((cutsceneId == 128) || (cutsceneId == 129)) {
							drawSpriteBatch(imagis[27],
									spriteFrames[27][20], Offset, 360,
									spriteTables[27],
									(byte) 1, 0, 0, 0, 0, 640, 360);

							drawSpriteBatch(imagis[27], spriteFrames[27][10],
									Offset, 360, spriteTables[27], (byte) 1, 0,
									0, 0, 0, 640, 360);

							for (int i = 0; i < cutsceneTexts[0][1][eventStates[cutsceneId][2]].length; i++) {
								drawTextAt(cutsceneTexts[0][1][eventStates[cutsceneId][2]][i], 120, 126 + i * 26, 17,
										16646090, fonts[0]);
							}
						} else if (cutsceneId == 160) {
							// Id 160 shows a fixed notice; the level-range line depends on
							// rankLevels[0] being 6, 14 or 19, and any other value leaves that
							// line out. The cost comes from player.gold[1].
							drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
									spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
							drawSpriteBatch(imagis[27], spriteFrames[27][12], Offset, 360,
									spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
							drawTextAt("练级区拥有5倍经验！", 120, 90, 17, 16646090, fonts[0]);
							if (engine.rankLevels[0] == 6) {
								drawTextAt("适合15~30等级", 120, 114, 17, 16646090, fonts[0]);
							} else if (engine.rankLevels[0] == 14) {
								drawTextAt("适合45~60等级", 120, 114, 17, 16646090, fonts[0]);
							} else if (engine.rankLevels[0] == 19) {
								drawTextAt("适合70~90等级", 120, 114, 17, 16646090, fonts[0]);
							}
							drawTextAt("每次进入可以拥有", 120, 138, 17, 16646090, fonts[0]);
							drawTextAt("5分钟的练级时间", 120, 162, 17, 16646090, fonts[0]);
							drawTextAt(
									new StringBuffer().append("需要花费：")
											.append(engine.player.gold[1])
											.toString(), 120, 186, 17, 16646090, fonts[0]);
							drawTextAt("是否马上进入？", 120, 210, 17, 16646090, fonts[0]);
						} else if ((cutsceneId >= 116) && (cutsceneId <= 125)) {
							drawSpriteBatch(imagis[27], spriteFrames[27][12], Offset, 360,
									spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
							// Ids 116 to 125 map to grades 0 to 9, which select the weapon name
							// and its levelColor.
							int sel = cutsceneId - 116;

							drawTextAt("获得新武器:", 32, 90, 20, 16646090, fonts[0]);

							drawTextAt(cutsceneTexts[1][0][1][sel], 112, 114, 17,
									levelColor(sel), fonts[0]);
							drawWrappedText(screen,
									new StringBuffer()
											.append("基础攻击")
											.append(engine.baseAttack[engine.flags[12]]).append(",")
											.append(cutsceneTexts[1][0][3][sel]).toString(),
									16646090, 32, 138, 24, 160, fonts[0]);

							// The second attack figure shown is three times the base attack of
							// weapon flags[12].
							drawTextAt("满级攻击力:"
									+ engine.baseAttack[engine.flags[12]] * 3,
									32, 234, 20, 16646090, fonts[0]);
							drawTextAt("是否马上装备？", 120, 258, 17, 16646090, fonts[0]);
						}
						drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
								spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
						drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
								spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
					}
				} else if (((eventStates[cutsceneId][1] > 0) && (eventStates[cutsceneId][1] <= 6))
						|| (eventStates[cutsceneId][1] == 16) || (eventStates[cutsceneId][1] == 15)) {
					int table;
					// Maps the panel kind to a cutsceneTexts table: 1→2, 2→4, 3→5, 4→6, 5→7, 6→8
					// and 15→3. Kind 16 falls to the default, table 0.
					switch (eventStates[cutsceneId][1]) {
					case 1:
						table = 2;
						break;
					case 2:
						table = 4;
						break;
					case 3:
						table = 5;
						break;
					case 4:
						table = 6;
						break;
					case 5:
						table = 7;
						break;
					case 6:
						table = 8;
						break;
					case 15:
						table = 3;
						break;
					default:
						table = 0;
						break;
					}
					// With no speaker only panel frame 9 is drawn and no text.
					if (speaker == 0) {
						engine.drawFrame(panel.frames[9], 140, 0);
					} else {
						int Offset = 140;
						drawSpriteBatch(
								imagis[27],
								spriteFrames[27][49],
								Offset, 360, spriteTables[27],
								(byte) 1, 0, 0, 0, 0, 640, 360);
						if (mask == 0)
							engine.drawFrame(panel.frames[6], Offset, 0);

						applyColorFont(16646090, fonts[0]);
						if ((eventStates[cutsceneId][1] == 16)
								&& (cutsceneId == 167)) {
							drawWrappedText(screen,
									engine.rewardNames[engine.records[10]][0], 16646090, -50, 172, 21, 350,
									fonts[0]);
						} else {
							// Column 0 of the text entry is parsed as the portrait number; a
							// non-numeric value throws NumberFormatException, which the catch
							// below turns into statusText.
							short portrait = Short
									.parseShort(cutsceneTexts[table][eventStates[cutsceneId][2]][engine.flags[43]][0]);
							// A negative portrait number means no portrait. Portraits 0, 1, 2 and
							// 5 are drawn at x 140 and all others 140 px further right, at 280.
							if (portrait >= 0) {
								if ((portrait == 0) || (portrait == 1)
										|| (portrait == 2)
										|| (portrait == 5)) {
									drawSpriteBatch(
											imagis[31],
											spriteFrames[31][portrait],
											Offset, 360, spriteTables[31],
											(byte) 1, 0, 0, 0, 0, 640, 360);
								} else {
									drawSpriteBatch(
											imagis[31],
											spriteFrames[31][portrait],
											Offset + 140,
											360, spriteTables[31],
											(byte) 1, 0, 0, 0, 0, 640, 360);
								}
							}
							drawWrappedText(screen, cutsceneTexts[table][eventStates[cutsceneId][2]][engine.flags[43]][1],
									16646090, -50, 172, 21, 350, fonts[0]);
						}
					}
				}
			} catch (Exception e) {
				// The exception text is kept and drawn again in red right away.
				this.statusText = e.toString();
				drawTextAt(statusText, -20, -30, 24, 16711680, fonts[0]);
			}
		}
	}

	public final void drawUnitSprite(Entity unit, Image[][] imagis,
			short[][][] spriteTables, short[][][][] spriteFrames,
			short[][][][] animFrames, int offsetX, int offsetY) {
		// Units of kind 1 to 25 are drawn only when active; short-circuit evaluation means the
		// cast to Node runs only for those kinds, so other kinds need not be Nodes.
		if ((unit.kind <= 0) || (unit.kind >= 26) || (((Node) unit).active)) {
			int k = unit.kind;
			int frame = unit.frameIndex;
			byte animation = unit.animations[0];
			if (animFrames[k][animation].length >= 0) {
				// The unit's current animation row gives, for frameIndex, the part set in column
				// 1, which picks the sprite frame.
				short part = animFrames[k][animation][frame][1];
				// The unit is clipped to the play area at (140, 30), 360x320, and unit.facing
				// serves as the flip mode.
				drawSpriteBatch(imagis[k], spriteFrames[k][part],
						unit.posX, unit.posY, spriteTables[k], unit.facing, offsetX, offsetY,
						140, 30, 360, 320);
			}
		}
	}

	/**
	 * Draws one sprite frame: each row of parts holds a partTable index, an x offset, a y offset
	 * and a transform, and each partTable row holds an image index and the source region handed to
	 * drawTransformed. posY counts upward from the bottom of the clip. Panels pass posX 140, posY
	 * 360 and a full-screen clip, which places each part at (partX + 140, partY), so panel art is
	 * laid out relative to the 360 px column starting at x 140. The clip stays set after the call.
	 */
	public final void drawSpriteBatch(Image[] images, short[][] parts,
			int posX, int posY, short[][] partTable, byte flipMode, int offsetX,
			int offsetY, int clipX, int clipY, int clipW, int clipH) {
		screen.setClip(clipX, clipY, clipW, clipH);
		for (int i = 0; i < parts.length; i++) {
			int transform;
			// Flip mode 2 mirrors the sprite horizontally. Each part's transform is remapped
			// through mirrorTransforms, and its x is mirrored around posX below, so the part's
			// right edge lands where its left edge would have been.
			if (flipMode == 2) {
				transform = ImageUtil.mirrorTransforms[parts[i][3]];
			} else {
				transform = parts[i][3];
			}
			// Rotated parts swap width and height.
			short partW;
			short partH;
			if ((transform == 0) || (transform == 2) || (transform == 4) || (transform == 6)) {
				partW = partTable[parts[i][0]][3];
				partH = partTable[parts[i][0]][4];
			} else {
				partW = partTable[parts[i][0]][4];
				partH = partTable[parts[i][0]][3];
			}
			int drawX;
			if (flipMode == 2) {
				// Mirrored x: with posX 100, part x 10 and width 30, the part spans 60 to 90
				// instead of 110 to 140.
				drawX = posX - (parts[i][1] + partW) - offsetX + clipX;
			} else {
				drawX = parts[i][1] + posX - offsetX + clipX;
			}
			// Turns the bottom-origin posY into a screen y inside the clip: with a clip of height
			// 360 at y 0 and posY 360, a part at y offset 12 lands at screen y 12.
			int drawY = clipH - (posY - parts[i][2] - offsetY) + clipY;
			// Parts outside the clip rectangle are skipped rather than drawn clipped.
			if (ImageUtil.intersects(drawX, drawY, partW, partH, clipX, clipY,
					clipW, clipH)) {
				ImageUtil.drawTransformed(screen, images[partTable[parts[i][0]][0]], drawX, drawY, 20, transform,
						partTable[parts[i][0]][1],
						partTable[parts[i][0]][2],
						partTable[parts[i][0]][3],
						partTable[parts[i][0]][4]);
			}
		}
	}

	/**
	 * Weapon detail view for the weapon under cursor[0][0] in ownedWeapons. In a weapons row,
	 * index 1 is the grade, index 2 the upgrade level, indexes 3, 5 and 7 the three slot states,
	 * and 4, 6 and 8 the enchant ids in those slots. type 3 adds a result popup chosen by
	 * equipResult.
	 */
	public final void drawItemDetail(Image[][] imagis, byte type,
			byte equipResult, Entity panel, byte[][] weapons, int[] proficiency,
			byte[] ownedWeapons, byte[][] cursor, PlayerStats lp, String[][] texts,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][2], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// cursor[0][0] is an index into ownedWeapons, and the byte found there is the weapon id
		// used everywhere below.
		byte sel = ownedWeapons[cursor[0][0]];
		// The grade picks the background frame (grade + 35) and the description in texts[3].
		byte level = weapons[sel][1];
		drawSpriteBatch(imagis[27], spriteFrames[27][level + 35], Offset, 360, spriteTables[27],
				(byte) 1, 0, 0, 0, 0, 640, 360);
		// The extra frame 8 marks the weapon that is equipped, the one whose id equals
		// lp.attackIndex.
		if (sel == lp.attackIndex)
			engine.drawFrame(panel.frames[8], Offset, 0);
		engine.drawFrame(panel.frames[1], Offset, 0);

		// Shown attack is baseAttack * attackFactor[upgrade level] / 100; for example, 120 with a
		// factor of 150 shows 180.
		drawTextAt(
				new StringBuffer()
						.append("攻:")
						.append(engine.baseAttack[sel]
								* engine.attackFactor[weapons[sel][2]] / 100)
						.toString(), 140, 70, 20, 16646090, fonts[0]);

		drawTextAt(
				new StringBuffer()
						.append("等级:").append(weapons[sel][2])
						.toString(), 28, 121, 20, 16646090, fonts[0]);

		// At upgrade level 4 or above the proficiency shows "----" instead of current/maximum
		// training.
		drawTextAt(
				new StringBuffer()
						.append("熟练:")
						.append(weapons[sel][2] < 4 ? new StringBuffer()
								.append(proficiency[sel])
								.append("/")
								.append(engine.maxTraining(weapons[sel][1], weapons[sel][2]))
								.toString() : "----"
						).toString(), 100, 121, 20, 16646090, fonts[0]);

		drawWrappedText(screen,
				new StringBuffer().append("基础攻击")
						.append(engine.baseAttack[sel]).append(",")
						.append(texts[3][level]).toString(), 16646090, 28,
				147, 26, 574, fonts[0]);
		// Three slot rows 26 px apart: state -1 and state 0 both show icon frame 43 with their own
		// label, and any other state shows the enchant's icon and name.
		for (int i = 0; i < 3; i++) {
			if (weapons[sel][(i * 2 + 3)] == -1) {
				drawSpriteBatch(imagis[28], spriteFrames[28][43], 261,
						360 - (i * 26 + 195), spriteTables[28],
						(byte) 1, 0, 0, 0, 0, 640, 360);
				drawTextAt("未开启", 90, i * 26 + 198, 20, 16646090,
						fonts[0]);
			} else if (weapons[sel][(i * 2 + 3)] == 0) {
				drawSpriteBatch(imagis[28], spriteFrames[28][43],
					261, 360 - (i * 26 + 195), spriteTables[28],
					(byte) 1, 0, 0, 0, 0, 640, 360
				);

				drawTextAt("无附魔", 90, i * 26 + 198, 20, 16646090,
						fonts[0]);
			} else {
				// The enchant id sits right after its slot state, at i * 2 + 4.
				drawSpriteBatch(imagis[28], spriteFrames[28][(engine.enchantIcons[weapons[sel][(i * 2 + 3 + 1)]])],
						  261, 360 - (i * 26 + 195), spriteTables[28],
						  (byte) 1, 0, 0, 0, 0, 640, 360);

				drawTextAt(texts[0][weapons[sel][(i * 2 + 3 + 1)]],
						        90, i * 26 + 198, 20, 16646090,
								fonts[0]);
			}
		}

		drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		engine.drawFrame(panel.frames[11], Offset + 70, -265);
		// equipResult 0 and 1 each show a one-line message in the popup; other values leave only
		// the dim layer (frame 20) over the view.
		if (type == 3) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			switch (equipResult) {
			case 0:
				drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				drawTextAt("装备成功", 120, 142, 17, 16646090, fonts[0]);
				drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				break;
			case 1:
				drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				drawTextAt("已装备", 120, 142, 17, 16646090, fonts[0]);
				drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Item list with a window of three rows. cursor[0][0] is the selected index into items,
	 * cursor[0][1] the highlighted row within the window and cursor[0][2] the first item shown;
	 * rows are read as items[cursor[0][2] + i] and the description as items[cursor[0][0]]. type 2
	 * adds a use-confirmation popup and type 3 a result popup chosen by engine.itemResult.
	 */
	public final void drawEquipPanel(Image[][] imagis, byte type,
			Entity panel, byte[] items, byte[][] cursor, int[] counts,
			String[][] texts, short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][3], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		engine.drawFrame(panel.frames[0], Offset, 0);
		// Row highlight, 26 px per row starting at y 67, the same spacing as the rows below.
		drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset, 360
				- (cursor[0][1] * 26 + 67), spriteTables[27], (byte) 1, 0, 0, 0, 0,
				640, 360);
		// Shows at most three rows, fewer when items is shorter.
		for (int i = 0; (i < 3) && (i < items.length); i++) {
			drawSpriteBatch(imagis[28], spriteFrames[28][engine.itemIcons[items[(cursor[0][2] + i)]]],
					225, 360 - (i * 26 + 67), spriteTables[28],
					(byte) 1, 0, 0, 0, 0, 640, 360);
			// The highlighted row gets outlined text at 305, the same spot as 105 through
			// drawTextAt's 200 shift.
			if (i == cursor[0][1]) {
				drawOutlinedText(texts[4][items[(cursor[0][2] + i)]],
						305, i * 26 + 68, 17, screen, fonts[0], 16646090, 0);
			} else {
				drawTextAt(texts[4][items[(cursor[0][2] + i)]], 105, i * 26 + 68, 17, 16646090, fonts[0]);
			}

			drawTextAt(
					new StringBuffer().append("X")
							.append(counts[items[(cursor[0][2] + i)]])
							.toString(), 149, i * 26 + 68, 20, 16646090, fonts[0]);
		}

		// Panel frame 10 follows the highlighted row; a negative y on drawFrame moves it down
		// here.
		engine.drawFrame(panel.frames[10], 225, -(cursor[0][1] * 26 + 67));

		// The scrollbar is scaled by the full list length.
		drawScrollBar(imagis, 400, 49, cursor[0][0], items.length, spriteTables, spriteFrames);

		drawWrappedText(screen, texts[5][items[cursor[0][0]]],
				16646090, 20, 197, 26, 200, fonts[0]);
		// Items 12 to 17 get the extra frame 15.
		if ((items[cursor[0][0]] >= 12) && (items[cursor[0][0]] <= 17)) {
			drawSpriteBatch(imagis[27], spriteFrames[27][15], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
		if (type == 2) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawSpriteBatch(imagis[28], spriteFrames[28][engine.itemIcons[items[cursor[0][0]]]],
					250, 240, spriteTables[28], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawTextAt(texts[4][items[cursor[0][0]]], 80, 122, 20, 16646090, fonts[0]);

			drawTextAt("确定使用?", 120, 152, 17, 16646090, fonts[0]);

			drawSpriteBatch(imagis[27], spriteFrames[27][15], Offset, 360, spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360, spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
		if (type == 3) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			// itemResult 0 shows the restored HP for items 12–14, the restored magic for item 15,
			// or a fixed line for item 16; itemResult 1 shows a refusal for items 12–15 and 17.
			// Other items and results show no text.
			if (engine.itemResult == 0) {
				switch (items[cursor[0][0]]) {
				case 12:
				case 13:
				case 14:
					drawTextAt("生命回复至", 120, 122, 17, 16646090,
							fonts[0]);
					drawTextAt(
							new StringBuffer().append("")
									.append(engine.player.hp[0]).append("/")
									.append(engine.player.hp[1]).toString(), 120, 152,
							17, 16646090, fonts[0]);

					break;
				case 15:
					drawTextAt("魔力回复至", 120, 122, 17, 16646090,
							fonts[0]);
					drawTextAt(
							new StringBuffer().append("")
									.append(engine.player.magic[0]).append("/")
									.append(engine.player.magic[1]).toString(), 120, 152,
							17, 16646090, fonts[0]);

					break;
				case 16:
					drawTextAt("30秒内魔力无限", 120, 144, 17, 16646090,
							fonts[0]);
					break;
				default:
					break;
				}
			}
			else if (engine.itemResult == 1) {
				switch (items[cursor[0][0]]) {
				case 12:
				case 13:
				case 14:
					drawTextAt("生命值已满", 120, 144, 17, 16646090, fonts[0]);
					break;
				case 15:
					drawTextAt("魔力值已满", 120, 144, 17, 16646090, fonts[0]);
					break;
				case 17:
					drawTextAt("当前场景", 120, 122, 17, 16646090, fonts[0]);
					drawTextAt("无法使用", 120, 152, 17, 16646090, fonts[0]);
					break;
				default:
					break;
				}

			}

			drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
	}

	/**
	 * Clears the screen to black and draws one of two two-line prompts in a dialog frame; mode
	 * must be 0 or 1, because it indexes the rows of lines.
	 */
	public final void drawQuitConfirm(Image[][] imagis, byte mode,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		fillRectColor(0, 0, 640, 360, 0);
		drawSpriteBatch(imagis[27], spriteFrames[27][10], 140, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// Row 0 and row 1 are the two prompts; mode picks one.
		String[][] lines = {
				{ "\u6e38\u620f\u7ed3\u675f", "\u662f\u5426\u7ee7\u7eed?" },
				{ "\u662f\u5426\u4f7f\u7528", "\u590d\u6d3b\u836f\u5242\uff1f" } };
		// The loop counts the rows of lines but reads the selected row, which works because each
		// row has two entries.
		for (int i = 0; i < lines.length; i++) {
			drawTextAt(lines[mode][i], 120, i * 24 + 122, 17, 16646090, fonts[0]);
		}
		drawSpriteBatch(imagis[27], spriteFrames[27][16], 140, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		drawSpriteBatch(imagis[27], spriteFrames[27][47], 140, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	/**
	 * Purchase pages. Types 5 and 6 use two pages chosen by engine.menuMode: page 0 describes a
	 * weapon and page 1 lists menuItems1 or menuItems2. Other types print texts[smsType] and, on
	 * page 0, engine.extraLines[smsType]. status then draws an overlay: 1 purchasing, 2 success, 3
	 * failure and 4 success with a count of messages still to send.
	 */
	public final void drawPurchaseResult(Image[][] imagis, int smsType,
			int status, float messagesLeft, String[][] texts, short[][][] spriteTables,
			short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][0], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

		// This block handles only types 5 and 6.
		if ((smsType >= 5) && (smsType <= 6)) {
			// Page 0 describes the weapon engine.flags[85]: it is both the grade passed to
			// levelColor and the index into weaponIcons and weaponData.
			if (engine.menuMode == 0) {

				drawSpriteBatch(imagis[28],
						spriteFrames[28][engine.weaponIcons[engine.flags[85]]], 200, 315,
						spriteTables[28], (byte) 1, 0, 0, 0, 0, 640, 360);
				drawTextAt(engine.textTables[1][0][1][engine.flags[85]], 30, 48, 20,
						levelColor(engine.flags[85]), fonts[0]);
				// Attack combines three factors: weaponData × stage value × attackFactor[4] /
				// 10000, for example 50 × 120 × 150 / 10000 = 90. It is placed five glyph widths
				// right of the name.
				drawTextAt(
						new StringBuffer()
								.append("\u653b:")
								.append(engine.weaponData[engine.flags[85]][0]
										* engine.stageData[engine.currentLevel][0][1][6]
										* engine.attackFactor[4] / 10000)
								.toString(), glyphWidth * 5 + 30, 48, 20,
						16646090, fonts[0]);

				drawTextAt("\u9644\u9b54:", 0, 70, 20, 16646090, fonts[0]);
				// Three enchant rows 22 px apart, with ids from stage data entries 7 to 9.
				for (int i = 0; i < 3; i++) {
					drawSpriteBatch(imagis[28],
							spriteFrames[28][engine.enchantIcons[engine.stageData[engine.currentLevel][0][1][(i + 7)]]],
							glyphWidth * 2 + 5 + 200, 360 - (i * 22 + 70 - 3), spriteTables[28],
							(byte) 1, 0, 0, 0, 0, 640, 360);

					drawTextAt(
							engine.textTables[1][0][0][engine.stageData[engine.currentLevel][0][1][(i + 7)]],
							glyphWidth * 2 + 5 + 30,
							i * 22 + 70,
							20, 16646090, fonts[0]);
				}
				applyColorFont(16646090, fonts[0]);

				String str = new StringBuffer()
						.append("你现在的武器攻击:")
						.append(engine.baseAttack[engine.player.attackIndex]
								* engine.attackFactor[engine.weapons[engine.player.attackIndex][2]] / 100)
						.toString();
				screen.drawString(str, 200, 136, 20);
				screen.drawString("斩妖3游戏动漫电子书", 200, 158, 20);
				screen.drawString("游戏攻略提醒您：购买", 200, 180, 20);
				if (smsType == 10) {
					screen.drawString("点播，您将获得本游戏", 200, 202, 20);
				} else {
					screen.drawString("点播，您将获得这把强", 200, 202, 20);
				}
				if (smsType == 10) {
					screen.drawString("最强的武器!", 200, 224, 20);
				} else {
					screen.drawString("大的武器!", 200, 224, 20);
				}
				screen.drawString(new StringBuffer().append("合计")
						.append(engine.purchaseCount[smsType][2]).append("元，")
						.toString(), 200, 246, 20);
			} else if (engine.menuMode == 1) {
				int i;
				applyColorFont(16646090, fonts[0]);
				System.out.println("SmsType=====" + smsType);
				// Page 1 for type 5 lists menuItems1 and for type 6 menuItems2, 22 px apart from y
				// 48.
				if (smsType == 5) {
					for (i = 0; i < engine.menuItems1.length; i++) {
						screen.drawString(engine.menuItems1[i], 200,
								i * 22 + 48, 20);
					}
				} else if (smsType == 6) {
					for (i = 0; i < engine.menuItems2.length; i++) {
						screen.drawString(engine.menuItems2[i],
								200, i * 22 + 48, 20);
					}
				}
			}
			// A down arrow on the first page and an up arrow on the second show which way the
			// other page lies; anchor 3 centers the image on the point.
			if (engine.menuMode == 0) {
				screen.drawImage(downArrow, 320, 350, 3);
			} else if (engine.menuMode == 1) {
				screen.drawImage(upArrow, 320, 10, 3);
			}
		}
		else {
			// Other types: the first line is indented 10 px, the rest start at x 200.
			int i;
			applyColorFont(16646090, fonts[0]);
			for (i = 0; i < texts[smsType].length; i++) {
				if (i == 0) {
					screen.drawString(texts[smsType][i],
							200 + 10, i * 22 + 48, 20);
				} else {
					screen.drawString(texts[smsType][i],
							200, i * 22 + 48, 20);
				}
			}

			if (engine.menuMode == 0) {
				applyColorFont(16646090, fonts[0]);
				// Extra lines begin two blank rows (44 px) below the last texts line, and null or
				// empty entries are skipped.
				for (i = 0; i < engine.extraLines[smsType].length; i++) {
					if (engine.extraLines[smsType][i] != null && engine.extraLines[smsType][i].length() > 0) {
						drawTextAt(engine.extraLines[smsType][i], 0,
								i * 22 + (texts[smsType].length * 22 + 48 + 44),
								20, 16646090, fonts[0]);
					}
				}
			}
			if (engine.menuMode == 0) {
				screen.drawImage(downArrow, 320, 350, 3);
			} else if (engine.menuMode == 1) {
				screen.drawImage(upArrow, 320, 10, 3);
			}
		}

		drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// engine.upArrow is drawn on every page except page 1.
		if (engine.menuMode != 1) {
			screen.drawImage(engine.upArrow, 320 - 140, 360 - engine.upArrow.getHeight(), 20);
		}
		// Overlays share the dim layer (frame 20) and a dialog frame; only the states the player
		// must act on add the button frames.
		switch (status) {
		case 1:
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawTextAt("购买中...", 120, 132, 17, 16646090, fonts[0]);
			break;
		case 2:
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawTextAt("购买成功", 120, 132, 17, 16646090, fonts[0]);
			drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			break;
		case 3:
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawTextAt("购买失败", 120, 132, 17, 16646090, fonts[0]);
			drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			break;
		case 4:
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][11], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawTextAt("购买成功", 120, 116, 17, 16646090, fonts[0]);
			// messagesLeft is a float shown as a whole number, so 2.0f shows as 2.
			drawTextAt(new StringBuffer().append("还需发送").append((long) messagesLeft).append("条信息")
					.toString(), 120, 136, 17, 16711680, fonts[0]);
			drawTextAt("是否发送？", 120, 156, 17, 16646090, fonts[0]);
			drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			break;
		default:
			break;
		}
	}

	/**
	 * Volume screen: a label and four volume bars, of which the first SoundPlayer.getVolume(1) are
	 * filled.
	 */
	public final void drawSoundSettings(Image[][] imagis, SoundPlayer sound,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		drawSpriteBatch(imagis[27], spriteFrames[27][0], 140, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		screen.setFont(fonts[0]);
		screen.setClip(0, 0, 640, 360);
		screen.setColor(16646090);
		// Measuring the label lets the bars start 46 px after the label's right end: wx = w + 46 +
		// 200, since the label starts at x 246.
		int w = fonts[0].stringWidth("背景音乐 : ");
		screen.drawString("设置选项", 320, 40, 17);
		screen.drawString("背景音乐 : ", 246, 150, 20);
		int wx = w + 46 + 200;
		byte count = SoundPlayer.getVolume((byte) 1);

		screen.setColor(16646090);
		// Baseline of the bars: the bottom of the label's text line, lifted 3 px.
		int wy = fonts[0].getHeight() + 150 - 3;
		for (int i = 0; i < 4; i++) {
			// Since + binds tighter than <<, i + 1 << 2 is (i + 1) * 4, so the bars are 4, 8, 12
			// and 16 px tall, 5 px apart, with their bottoms on wy.
			screen.drawRect(i * 5 + wx, wy - (i + 1 << 2), 4, i + 1 << 2);
		}
		screen.setColor(16646090);

		// Fills the first count bars over their outlines; a count above 4 would fill bars beyond
		// the outlines.
		for (int i = 0; i < count; i++) {
			screen.fillRect(i * 5 + wx, wy - (i + 1 << 2), 4, i + 1 << 2);
		}
		screen.setClip(0, 0, 640, 360);

		drawSpriteBatch(imagis[27], spriteFrames[27][48], 140, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	/**
	 * Boss room card: type is taken to be 12 to 19, since str is indexed by type - 12.
	 */
	public final void drawBossInfo(Image[][] imagis, Entity panel, byte type,
			int dropGrade, short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][12], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

		engine.drawFrame(panel.frames[4], Offset, 0);

		// One row per boss room: name, recommended level and an attack range. The last row has an
		// empty attack entry and is never drawn past its first two lines (see the check below).
		String[][] str = {{"头目房间:蛇怪", "推荐等级:12", "基础攻击:48~72"}, // 0

						   {"头目房间:守门人", "推荐等级:25", "基础攻击:96~144"},	// 1

						   {"头目房间:魔术师", "推荐等级:31", "基础攻击:160~240"}, // 2

						   {"头目房间:伯爵", "推荐等级:37", "基础攻击:192~288"},  // 3

						   {"头目房间:血池蛇怪", "推荐等级:50", "基础攻击:240~360"}, // 4

						   {"头目房间:魔界死神", "推荐等级:57", "基础攻击:288~432"}, // 5

						   {"头目房间:魔鬼伯爵", "推荐等级:65", "基础攻击:240~360"}, // 6

						   {"头目房间:地狱使者", "推荐等级:90", ""} };				 // 7

		// Drawn with anchor 17 at 320, which centers it directly, without drawTextAt's 200 offset.
		drawOutlinedText(str[(type - 12)][0], 320, 90, 17,
				            screen, fonts[0], 16646090, 0);

		applyColorFont(16646090, fonts[0]);
		screen.drawString(str[(type - 12)][1], 320, 114, 17);

		// Types above 18 (that is, 19) stop after the name and level, so the last boss shows no
		// drop, attack or magic lines.
		if ((type <= 0) || (type > 18)) {
			return;
		}
		screen.drawString("头目掉落:", 240, 138, 20);

		// The drop is named from grade dropGrade and colored by levelColor of that grade.
		drawTextAt(engine.textTables[1][0][1][dropGrade], 120, 162,
				17, levelColor(dropGrade), fonts[0]);
		drawTextAt(str[(type - 12)][2], 120, 186, 17, 16711680,
				fonts[0]);
		// Magic name comes from column 12 of the dropped weapon's data.
		drawTextAt(
				new StringBuffer()
						.append("魔法：")
						.append(engine.textTables[1][0][2][engine.weaponData[dropGrade][12]])
						.toString(), 120, 210, 17, 4044011, fonts[0]);
	}

	/**
	 * Buy shop. A list view is shown for action 0 and for actions 2 and 3 when the selected item
	 * is outside 8–17; a quantity view for action 1 and for actions 2 and 3 on items 8–17. Action
	 * 2 then adds a purchase confirmation with lp.gold[1] as the total, and action 3 a result
	 * selected by type. Cursor layout matches drawEquipPanel.
	 */
	public final void drawRelicPanel(Image[][] imagis, Entity panel,
			byte type, int[] counts, byte[] items, byte action,
			byte[][] cursor, PlayerStats lp, String[][] texts,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][6], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// Items 8 to 17 are bought in quantities, so their confirm and result popups sit over the
		// quantity view instead of the list.
		if ((action == 0)
				|| (((action == 2) || (action == 3))
						&& ((items[cursor[0][0]] < 8) || (items[cursor[0][0]] > 17)))) {
			engine.drawFrame(panel.frames[0], Offset, 0);

			drawTextAt("价格", 179, 43, 17, 16646090, fonts[0]);

			drawTextAt(new StringBuffer().append("现有:")
					.append(counts[items[cursor[0][0]]]).toString(), 123, 173, 20,
					16646090, fonts[0]);

			drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset, 360 - (cursor[0][1] * 26 + 67),
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			// Row color: items 18 to 27 are weapons colored by grade (item - 18); items 0 to 2 are
			// greyed (4144959) when their count is 1; all others use the plain text color.
			for (int i = 0; (i < 3) && (i < items.length); i++) {
				drawSpriteBatch(imagis[28], spriteFrames[28][(engine.itemIcons[items[(cursor[0][2] + i)]])], 200,
						360 - (i * 26 + 67), spriteTables[28],
						(byte) 1, 0, 0, 0, 0, 640, 360);

				if (i == cursor[0][1])
					drawOutlinedText(
							texts[4][items[(cursor[0][2] + i)]],
							287, i * 26 + 68, 17, screen,
							fonts[0],
							items[(cursor[0][2] + i)] >= 18
									&& items[(cursor[0][2] + i)] <= 27 ? levelColor(items[(cursor[0][2] + i)] - 18)
									: items[(cursor[0][2] + i)] >= 0
											&& items[(cursor[0][2] + i)] <= 2
											&& counts[items[(cursor[0][2] + i)]] == 1 ? 4144959
											: 16646090, 0);
				else {
					drawTextAt(texts[4][items[(cursor[0][2] + i)]], 87, i * 26 + 68, 17,
							items[(cursor[0][2] + i)] >= 18
									&& items[(cursor[0][2] + i)] <= 27 ? levelColor(items[(cursor[0][2] + i)] - 18)
									: items[(cursor[0][2] + i)] >= 0
											&& items[(cursor[0][2] + i)] <= 2
											&& counts[items[(cursor[0][2] + i)]] == 1 ? 4144959
											: 16646090, fonts[0]);
				}

				// The price column shows the price of a single unit.
				drawTextAt(new StringBuffer().append("")
						.append(engine.buyPrice(items[(cursor[0][2] + i)], 1))
						.toString(), 182, i * 26 + 68, 17, 16646090, fonts[0]);
			}

			engine.drawFrame(panel.frames[10], 200, -(cursor[0][1] * 26 + 67));

			drawScrollBar(imagis,  410, 49, cursor[0][0], items.length, spriteTables, spriteFrames);
			// Items below 18 use their description text; weapons build one from base attack and
			// the grade text texts[3][item - 18], wrapped at 605 px.
			if (items[cursor[0][0]] < 18)
				drawWrappedText(screen, texts[5][items[cursor[0][0]]],
						16646090, 20, 198, 26, 200, fonts[0]);
			else {
				drawWrappedText(screen,
						new StringBuffer().append("基础攻击")
								.append(engine.weaponData[items[cursor[0][0]] - 18][0]).append(",")
								.append(texts[3][items[cursor[0][0]] - 18]).toString(),
						16646090, 20, 198, 26, 605, fonts[0]);

			}

			// lp.gold[0] is the gold on hand, shown in the bottom bar.
			drawTextAt(new StringBuffer().append("")
					.append(lp.gold[0]).toString(), 80, 304, 20, 16646090,
					fonts[0]);

			// With action 0, types 1 and 2 show an upgrade offer; "#n" forces the second line in
			// the 151 px wide text.
			if ((action == 0) && (type == 1)) {
				drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

				drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

				drawWrappedText(screen, "想把所有道具的数#n量上限升至999吗？", 16646090, 42, 121, 28, 151, fonts[0]);

				drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			} else if ((action == 0) && (type == 2)) {
				drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

				drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

				drawWrappedText(screen, "您等级即将达到上#n限，提升上限吗？", 16646090, 42, 121, 28, 151, fonts[0]);

				drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			}
			drawTextAt("购买金币", 120, 360 - lineHeight + 2, 17, 16646090,
					fonts[0]);
		} else if ((action == 1) || ((action == 2 || action == 3)
				&& (items[cursor[0][0]] >= 8) && (items[cursor[0][0]] <= 17))) {
			// quantity selection
			drawSpriteBatch(imagis[28], spriteFrames[28][engine.itemIcons[items[cursor[0][0]]]], 228, 300,
					spriteTables[28], (byte) 1, 0, 0, 0, 0, 640, 360);
			// The item's single-unit price follows its name.
			drawTextAt(new StringBuffer().append("").append(texts[4][items[cursor[0][0]]]).append("    ")
					.append(engine.buyPrice(items[cursor[0][0]], 1)).toString(), 52, 68, 20, 16646090, fonts[0]);
			drawTextAt("\u8bf7\u9009\u62e9\u8d2d\u4e70\u6570\u91cf:", 33, 94, 20, 16646090, fonts[0]);
			engine.drawFrame(panel.frames[7], Offset, 0);
			// engine.flags[8] holds the chosen quantity; the total below asks buyPrice for that
			// many units.
			drawTextAt(new StringBuffer().append("").append(engine.flags[8]).toString(), 114, 145, 17,
					16646090, fonts[0]);
			drawTextAt(new StringBuffer().append("\u5171\u603b\u82b1\u8d39:")
					.append(engine.buyPrice(items[cursor[0][0]], engine.flags[8])).toString(), 33, 199, 20,
					16646090, fonts[0]);
			drawTextAt(new StringBuffer().append("\u5df2\u7ecf\u6301\u6709:")
					.append(counts[items[cursor[0][0]]]).toString(), 33, 226, 20, 16646090, fonts[0]);
			drawTextAt(new StringBuffer().append("").append(lp.gold[0]).toString(), 80, 304, 20, 16646090,
					fonts[0]);
		}
		// Purchase confirmation over either view, with lp.gold[1] as the total price.
		if (action == 2) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawSpriteBatch(imagis[27], spriteFrames[27][11], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawTextAt(
					new StringBuffer()
							.append("将要购买")
							.append(engine.flags[8])
							.append("个:")
							.toString(), 120, 93, 17, 16646090, fonts[0]);

			drawSpriteBatch(imagis[28], spriteFrames[28][engine.itemIcons[items[cursor[0][0]]]], 259, 241,
					spriteTables[28], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawTextAt(texts[4][items[cursor[0][0]]], 87, 119, 20, 16646090, fonts[0]);

			drawTextAt(new StringBuffer().append("总价格:")
					.append(lp.gold[1]).toString(), 120, 145, 17, 16646090,
					fonts[0]);

			drawTextAt("确定购买吗?", 120, 171, 17, 16646090, fonts[0]);

			drawSpriteBatch(imagis[27], spriteFrames[27][45], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
		// Results are indexed by type, 0 to 4; only type 3 has two lines, drawn at 126 and 154
		// instead of one at 144.
		if (action == 3) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			String[][] results = { { "购买成功" },// 0
					{ "金钱不足" },// 1
					{ "携带已达上限" },// 2
					{ "购买成功", "已自动使用" }, // 3
					{ "功能已开启" } };// 4
			if (type == 3) {
				drawTextAt(results[type][0], 120, 126, 17, 16646090, fonts[0]);
				drawTextAt(results[type][1], 120, 154, 17, 16646090, fonts[0]);
			} else
				drawTextAt(results[type][0], 120, 144, 17, 16646090, fonts[0]);
			drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
	}

	/**
	 * Sell shop: saleList holds the item entries first and then the weapon entries, so any index
	 * from items.length on is a weapon, as the comment below says. For each row, j (or m) is the
	 * display index used for icon, name and description, while k (or q) is the id passed to
	 * sellPrice.
	 */
	public final void drawItemSalePanel(Image[][] imagis, Entity panel,
			byte type, int[] counts, byte[] items, byte[] saleList,
			byte[][] weapons, byte action, byte[][] cursor, PlayerStats lp,
			String[][] texts, short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][7], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

		// entries past the item list are weapons
		boolean isWeapon = cursor[0][0] >= items.length;
		int j;
		// Weapons are shown as item 18 + grade, so for an icon or name, a grade 3 weapon reads
		// like item 21.
		if (isWeapon) {
			j = weapons[saleList[cursor[0][0]]][1] + 18;
		} else {
			j = saleList[cursor[0][0]];
		}
		// Price id: the weapon's own index for weapons, the item number for items.
		int k;
		if (isWeapon) {
			k = saleList[cursor[0][0]];
		} else {
			k = j;
		}

		// Quantity view: action 1, or actions 2 and 3 on a non-weapon item 8–17. Any other action
		// besides 0 reaches this branch but draws nothing further, because the inner test below
		// also fails.
		if ((action != 0) && ((action != 2 && action != 3)
				|| (!isWeapon && (saleList[cursor[0][0]] >= 8) && (saleList[cursor[0][0]] <= 17)))) {
			// Weapons map to 18 or above, so they never pass the 8–17 test and have no quantity
			// view.
			if ((action == 1) || ((action == 2 || action == 3) && (j >= 8) && (j <= 17))) {
				drawSpriteBatch(imagis[28], spriteFrames[28][engine.itemIcons[j]], 228, 300, spriteTables[28],
						(byte) 1, 0, 0, 0, 0, 640, 360);

				// sellPrice kind 0 means an item here; only items reach this view.
				drawTextAt(new StringBuffer().append("").append(texts[4][j]).append("    ")
						.append(engine.sellPrice(0, (byte) k, 1)).toString(), 52, 68, 20, 16646090,
						fonts[0]
					      );

				drawTextAt("请选择出售数量:", 33, 94, 20, 16646090, fonts[0]);

				engine.drawFrame(panel.frames[7], Offset, 0);

				drawTextAt(new StringBuffer().append("").append(engine.flags[8]).toString(), 114, 145, 17,
						16646090, fonts[0]);

				drawTextAt(new StringBuffer().append("共总价格:")
						.append(engine.sellPrice(0, (byte) k, engine.flags[8])).toString(), 33,
						199, 20, 16646090, fonts[0]);

				drawTextAt(
						new StringBuffer()
								.append("当前持有:").append(counts[saleList[cursor[0][0]]])
								.toString(), 33, 226, 20, 16646090, fonts[0]);

				drawTextAt(new StringBuffer().append("").append(lp.gold[0]).toString(), 80, 304, 20,
						16646090,
						fonts[0]);
			}
		} else {
			// List view for action 0 and for confirmations on weapons or non-stackable items.
			engine.drawFrame(panel.frames[0], Offset, 0);

			drawTextAt("价格", 179, 43, 17, 16646090, fonts[0]);

			// A weapon's owned count is read from the item slot 18 + grade.
			if (isWeapon) {
				drawTextAt(
						new StringBuffer()
								.append("现有:")
								.append(counts[weapons[saleList[cursor[0][0]]][1] + 18])
								.toString(), 123, 173, 20, 16646090, fonts[0]);
			} else {
				drawTextAt(
						new StringBuffer()
								.append("现有:").append(counts[saleList[cursor[0][0]]])
								.toString(), 123, 173, 20, 16646090, fonts[0]);
			}
			drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset,
					360 - (cursor[0][1] * 26 + 67), spriteTables[27],
					(byte) 1, 0, 0, 0, 0, 640, 360);

			// Unlike the buy list, rows stop at the end of saleList, so a short list shows fewer
			// than three rows.
			for (int i = 0; (i < 3) && (cursor[0][2] + i < saleList.length); i++) {
				// Each row is classified on its own, since the window can span the boundary
				// between items and weapons.
				boolean rowIsWeapon = cursor[0][2] + i >= items.length;
				int m;
				if (rowIsWeapon)
					m = weapons[saleList[cursor[0][2] + i]][1] + 18;
				else {
					m = saleList[cursor[0][2] + i];
				}

				// q is the row's sellPrice id; for weapons it also selects the grade color.
				int q;
				if (rowIsWeapon)
					q = saleList[cursor[0][2] + i];
				else {
					q = m;
				}

				drawSpriteBatch(imagis[28], spriteFrames[28][(engine.itemIcons[m])], 200, 360
						- (i * 26 + 67), spriteTables[28],
						(byte) 1, 0, 0, 0, 0, 640, 360);

				// Weapon rows take their grade color; item rows use the plain text color.
				if (i == cursor[0][1]) {
					drawOutlinedText(
							texts[4][m],
							287, i * 26 + 68, 17, screen, fonts[0],
							rowIsWeapon ?
							  levelColor(weapons[q][1])
							: 16646090, 0);
				} else
				{
					drawTextAt(texts[4][m], 87, i * 26 + 68, 17, rowIsWeapon ? levelColor(weapons[q][1])
								: 16646090, fonts[0]);
				}

				// sellPrice's first argument is 1 for weapons and 0 for items, priced for one
				// unit.
				drawTextAt(new StringBuffer().append("")
						.append(engine.sellPrice(rowIsWeapon ? 1 : 0, (byte) q, 1))
						.toString(), 182, i * 26 + 68, 17, 16646090, fonts[0]);
			}

			engine.drawFrame(panel.frames[10], 200, -(cursor[0][1] * 26 + 67));

			// The scrollbar covers the whole combined list.
			drawScrollBar(imagis, 410, 49, cursor[0][0], saleList.length, spriteTables, spriteFrames);
			// Weapons describe themselves with base attack and their grade text; items use
			// texts[5] of their number.
			if (isWeapon)
				drawWrappedText(screen,
						new StringBuffer().append("基础攻击")
								.append(engine.baseAttack[k]).append(",")
								.append(texts[3][weapons[k][1]]).toString(), 16646090, 20, 198, 26, 200,
						fonts[0]);
			else {
				drawWrappedText(screen, texts[5][j], 16646090, 20, 198, 26, 200, fonts[0]);
			}
			drawTextAt(new StringBuffer().append("").append(lp.gold[0]).toString(), 80, 304, 20,
					16646090,
					fonts[0]);
		}

		// Sale confirmation uses frame 46 where the buy panel uses 45; the total again comes from
		// lp.gold[1].
		if (action == 2) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawSpriteBatch(imagis[27], spriteFrames[27][11], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawTextAt(
					new StringBuffer()
							.append("您出售了")
							.append(engine.flags[8])
							.append("个:")
							.toString(), 120, 93, 17, 16646090, fonts[0]);

			drawSpriteBatch(imagis[28], spriteFrames[28][engine.itemIcons[j]], 259, 241,
					spriteTables[28], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawTextAt(texts[4][j], 87, 119, 20, 16646090, fonts[0]);

			drawTextAt(new StringBuffer().append("总价格:")
					.append(lp.gold[1]).toString(), 120, 145, 17, 16646090,
					fonts[0]);

			drawTextAt("确定出售吗?", 120, 171, 17, 16646090, fonts[0]);

			drawSpriteBatch(imagis[27], spriteFrames[27][46], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
		if (action == 3) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			String[][] results = { { "出售成功" },
					{ "装备中", "无法出售" } };
			// type 0 shows one line at 144; type 1 shows two lines at 126 and 154.
			if (type == 1) {
				drawTextAt(results[type][0], 120, 126, 17, 16646090, fonts[0]);
				drawTextAt(results[type][1], 120, 154, 17, 16646090, fonts[0]);
			} else {
				drawTextAt(results[type][0], 120, 144, 17, 16646090, fonts[0]);
			}
			drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
	}

	/**
	 * type 0 lists four boss entries with a cursor; type 1 pages through texts[cursor[0][0]] with
	 * linesPerPage lines per page.
	 */
	public final void drawMonsterMenu(Image[][] imagis, Entity panel,
			byte type, byte[][] cursor, String[][] texts, int page,
			int pageCount, int linesPerPage, short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][0], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		applyColorFont(16646090, fonts[0]);
		// Entries are 20 px apart from y 79, and the cursor frame sits 3 px above each at
		// cursor[0][0] * 20 + 76.
		if (type == 0) {
			String[] bosses = { "\u5934\u76ee\u4e00\uff1a\u86c7\u602a", "\u5934\u76ee\u4e8c\uff1a\u6b7b\u795e",
					"\u5934\u76ee\u4e09\uff1a\u9b54\u672f\u5e08", "\u5934\u76ee\u56db\uff1a\u4f2f\u7235" };
			screen.drawString("\u8bf7\u9009\u62e9\u67e5\u770b\u7684\u5934\u76ee", 320, 37, 17);
			screen.drawString("\u5de6\u53f3\u7bad\u5934\u79fb\u52a8,\u786e\u5b9a\u67e5\u770b", 320,
					(bosses.length + 3) * 20 + 37 + 20, 17);
			// The text at row (length + 3) * 20 + 57 sits three rows below the list.
			drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset, 360 - (cursor[0][0] * 20 + 76),
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			for (int i = 0; i < bosses.length; i++) {
				screen.drawString(bosses[i], 268, i * 20 + 79, 20);
			}
			engine.drawFrame(panel.frames[12], Offset, 0);
			drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][47], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		} else if (type == 1) {
			for (int i = linesPerPage * page; i < (texts[cursor[0][0]].length > (page + 1) * linesPerPage
					? (page + 1) * linesPerPage : texts[cursor[0][0]].length); i++) {
				screen.drawString(texts[cursor[0][0]][i], 200, (i + 1 - linesPerPage * page) * 20 + 37, 20);
			}
			applyColorFont(16777215, fonts[0]);
			// Page counter "page + 1/pageCount", centered on the bottom row in white.
			screen.drawString(new StringBuffer().append(page + 1).append("/").append(pageCount).toString(),
					320, 360 - lineHeight, 17);
			engine.drawFrame(panel.frames[13], Offset, -(360 - lineHeight - 6));
			drawSpriteBatch(imagis[27], spriteFrames[27][48], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
	}

	/**
	 * One help page per step: step 0 lists fixed control lines, step 1 a wrapped text, and any
	 * other step only the frame. The counter shows step + 1 over pageIndex, so pageIndex is the
	 * page total.
	 */
	public final void drawPagedText(Image[][] imagis,  Entity panel, int step, int pageIndex,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][0], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// Both pages set font, full clip and color before drawing their text.
		switch (step) {
		case 0: {
			screen.setFont(fonts[0]);
			screen.setClip(0, 0, 640, 360);
			screen.setColor(16646090);
			String[] controls = { "\u5de6\u53f3\u7bad\u5934 --- \u5de6\u53f3\u8dd1\u52a8",
					"\u65a9--- \u6b66\u5668\u653b\u51fb",
					"\u653b\u51fb\u4e2d\u6309\u540e\u9000\u53ef\u95ea\u907f",
					"\u4e0a\u7bad\u5934 --- \u5411\u4e0a\u8df3\u8dc3",
					"\u5de6\u8df3,\u53f3\u8df3 --- \u5de6\u53f3\u659c\u8df3",
					"\u5728\u7a7a\u4e2d\u53ef\u4ee5\u4e8c\u6b21\u8df3\u8dc3",
					"\u9b54 --- \u4f7f\u7528\u9b54\u6cd5", "\u4e0b\u7bad\u5934 --- \u4e0b\u8e72",
					"\u53cc\u51fb\u4e0b\u7bad\u5934\u53ef\u4ee5\u4e0b\u8df3" };
			for (int i = 0; i < controls.length; i++) {
				// Lines are lineHeight - 1 apart, starting one line below y 40.
				screen.drawString(controls[i], 210, (i + 1) * (lineHeight - 1) + 40, 20);
			}
			break;
		}
		case 1:
			screen.setFont(fonts[0]);
			screen.setClip(0, 0, 640, 360);
			screen.setColor(16646090);
			// Wrapped at 220 px starting at screen x 210, with lineHeight as the line gap.
			drawWrappedText(screen, "\u7b3c\u7f69\u57ce\u5821\u7684\u6d53\u96fe\u63a9\u76d6\u4e86\u591a\u5c11\u4e0d\u4e3a\u4eba\u77e5\u7684\u771f\u76f8\u3002\u5f02\u57df\u5c0f\u5c9b\u4e0a\u7a76\u7adf\u53d1\u751f\u4e86\u4ec0\u4e48\u9a87\u4eba\u542c\u95fb\u7684\u6545\u4e8b\u3002\u86c7\u602a\uff0c\u6b7b\u795e\uff0c\u5730\u72f1\u4f7f\u8005\u3002\u8fd9\u4e9b\u4f20\u8bf4\u4e2d\u7684\u5996\u9b54\u9b3c\u602a\u4e3a\u4ec0\u4e48\u4f1a\u51fa\u73b0\u3002\u60f3\u8981\u8ffd\u5bfb\u8fd9\u4e00\u5207\u7684\u771f\u76f8\uff0c\u5c31\u548c\u6211\u4eec\u7684\u4e3b\u4eba\u516c\u8499\u5854\u8bfa\u4e00\u8d77\u62ff\u8d77\u6b66\u5668\u6218\u6597\u5427\u3002",
					16646090, 10, 40, lineHeight, 220, fonts[0]);
			break;
		default:
			break;
		}
		screen.setFont(fonts[0]);
		screen.setClip(0, 0, 640, 360);
		screen.setColor(16646090);
		screen.drawString(new StringBuffer().append(step + 1).append("/").append(pageIndex).toString(),
				320, 360 - lineHeight, 17);
		// Advances animFrame through 0 to 3.
		animFrame = ++animFrame > 3 ? 0 : animFrame;
		engine.drawFrame(panel.frames[13], Offset, -(360 - lineHeight - 6));
		drawSpriteBatch(imagis[27], spriteFrames[27][48], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	/**
	 * Main menu with up to six labels, one per entries element, 26 px apart from y 66; entries
	 * must not be longer than labels.
	 */
	public final void drawMainMenu(Image[][] imagis, Entity panel,
			byte[] entries, byte[] cursor,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][0], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		engine.drawFrame(panel.frames[15], Offset, 0);
		String[] labels = { "\u653b\u7565", "\u6e38\u620f\u5546\u5e97", "\u7ee7\u7eed\u6e38\u620f",
				"\u67e5\u770b\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355" };
		drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset, 360 - (cursor[0] * 26 + 64),
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// Labels are drawn with the outline helper, so 320 with anchor 17 is the screen center.
		for (int i = 0; i < entries.length; i++) {
			drawOutlinedText(labels[i], 320, i * 26 + 66, 17, screen, fonts[0], 16646090, 0);
		}
		// With no itemCounts[0], label 1 is redrawn over itself in grey, and a notice appears when
		// the cursor rests on the GameEngine.SMS entry.
		if (engine.itemCounts[0] == 0) {
			if (entries[cursor[0]] == GameEngine.SMS) {
				drawTextAt("\u6b64\u529f\u80fd\u672a\u5f00\u542f", 120, 360 - lineHeight, 17, 16777215, fonts[0]);
			}
			// y 92 is row 1 (1 * 26 + 66), so this assumes label 1 is in the second row.
			drawOutlinedText(labels[1], 320, 92, 17, screen, fonts[0], 5197631, 11513775);
		}
		// While purchaseCount[0][3] is below [0][2], label 0 (row 0, y 66) is greyed the same way,
		// with its own notice for the GameEngine.GUIDE entry.
		if (engine.purchaseCount[0][3] < engine.purchaseCount[0][2]) {
			if (entries[cursor[0]] == GameEngine.GUIDE) {
				drawTextAt("\u9700\u8981\u6b63\u7248\u6fc0\u6d3b", 120, 360 - lineHeight, 17, 16777215, fonts[0]);
			}
			drawOutlinedText(labels[0], 320, 66, 17, screen, fonts[0], 5197631, 11513775);
		}
		drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		drawSpriteBatch(imagis[27], spriteFrames[27][48], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	/**
	 * Statistics screen: a three-row window onto the category list, then a page for the selected
	 * category chosen by entries[cursor[0][0]]. Categories with long lists (1 to 4) scroll
	 * vertically through drawAlignedText with align 1, driven by pageScroll.
	 */
	public final void drawStatsScreen(Image[][] imagis, Entity panel,
			byte[] entries, byte[][] cursor,
			String[][] texts, short[][][] spriteTables,
			short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][5], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		engine.drawFrame(panel.frames[0], Offset, 0);
		drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset, 360 - (cursor[0][1] * 26 + 67),
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// Always draws three rows, so entries must hold at least cursor[0][2] + 3 elements.
		for (int i = 0; i < 3; i++) {
			if (i == cursor[0][1]) {
				drawOutlinedText(texts[8][entries[cursor[0][2] + i]], 304, i * 26 + 68, 17, screen, fonts[0],
						16646090, 0);
			} else {
				drawTextAt(texts[8][entries[cursor[0][2] + i]], 104, i * 26 + 68, 17, 16646090, fonts[0]);
			}
		}
		// The scrollbar is scaled by entries.length, the full number of categories.
		drawScrollBar(imagis, 400, 49, cursor[0][0], entries.length, spriteTables, spriteFrames);
		applyColorFont(16646090, fonts[0]);
		switch (entries[cursor[0][0]]) {
		case 0: {
			screen.drawString("\u4f60\u7684\u603b\u6e38\u620f\u65f6\u95f4\u4e3a:", 215, 192, 20);
			// The hours shown come from playTime[0], while toTimeParts(playTime[1]) supplies only
			// the minutes and seconds.
			int[] time = toTimeParts(engine.playTime[1]);
			screen.drawString(new StringBuffer().append(padTwoDigits(engine.playTime[0])).append(":")
					.append(padTwoDigits(time[1])).append(":").append(padTwoDigits(time[2])).toString(),
					320, 216, 17);
			screen.drawString("\u65f6\u95f4\u8fbe\u52303\u5c0f\u65f6\u53ef\u83b7:", 215, 240, 20);
			screen.drawString("\u7a76\u7ea7\u7ecf\u9a8c\u9644\u9b54", 270, 264, 20);
			break;
		}
		case 1:
			// Scrolls in a 96 px tall box from y 192; each line's pad is its resting y minus 96,
			// so at pageScroll 30 a pad of 172 puts the line at 172 + 96 - 30 = 238. Lines are 24
			// px apart.
			drawAlignedText(1, 215, 192, 610, 96, 172,
					new StringBuffer().append("\u6740\u654c\u603b\u91cf:").append(engine.killCount[0]).toString(),
					16646090);
			drawAlignedText(1, 215, 192, 610, 96, 196, "\u6570\u91cf\u8fbe\u52301000\u53ef\u83b7\uff1a", 16646090);
			drawAlignedText(1, 270, 192, 610, 96, 220, "\u9ad8\u7ea7\u5438\u8840\u9644\u9b54", 16646090);
			drawAlignedText(1, 215, 192, 610, 96, 244, "\u6570\u91cf\u8fbe\u52302000\u53ef\u83b7\uff1a", 16646090);
			drawAlignedText(1, 270, 192, 610, 96, 268, "\u7a76\u7ea7\u5438\u8840\u9644\u9b54", 16646090);
			break;
		case 2:
			screen.drawString(new StringBuffer().append("\u603b\u89e3\u9501\u5ea6:").append(engine.unlockPercent())
					.append("%").toString(), 215, 192, 20);
			// Each of 22 entries takes two 24 px rows ((i << 1) * 24), so entry 3 sits at 340 and
			// 364 before scrolling; locked entries show both texts in red, unlocked ones their
			// name and a fixed second line.
			for (int i = 0; i < 22; i++) {
				if (engine.unlockStates[i][0] == 0) {
					drawAlignedText(1, 200, 216, 610, 72, (i << 1) * 24 + 196, texts[11][i], 16711680);
					drawAlignedText(1, 200, 216, 610, 72, ((i << 1) + 1) * 24 + 196, texts[12][i], 16711680);
				} else {
					drawAlignedText(1, 200, 216, 610, 72, (i << 1) * 24 + 196, texts[11][i], 16646090);
					drawAlignedText(1, 200, 216, 610, 72, ((i << 1) + 1) * 24 + 196, " \u5df2\u89e3\u9501",
							16646090);
				}
			}
			break;
		case 3:
			// The total is exploreTotal() divided by 22, the number of rows listed below.
			screen.drawString(new StringBuffer().append("\u603b\u63a2\u7d22\u5ea6:").append(engine.exploreTotal() / 22)
					.append("%").toString(), 215, 192, 20);
			for (int i = 0; i < 22; i++) {
				drawAlignedText(1, 200, 216, 610, 72, i * 24 + 196,
						new StringBuffer().append(texts[11][i]).append(" ").append(engine.exploreRates[i])
								.append("%").toString(), 16646090);
			}
			break;
		case 4:
			screen.drawString(new StringBuffer().append("\u603b\u6536\u96c6\u5ea6:").append(engine.collectPercent())
					.append("%").toString(), 215, 192, 20);
			// Ten collection entries, red when engine.collected for the entry is 0.
			for (int i = 0; i < 10; i++) {
				drawAlignedText(1, 200, 216, 610, 72, i * 24 + 196, texts[10][i],
						engine.collected[i] == 0 ? 16711680 : 16646090);
			}
			break;
		case 5:
			screen.drawString(new StringBuffer().append("\u603b\u6536\u96c6\u5ea6:")
					.append(engine.enchantCollectPercent()).append("%").toString(), 215, 192, 20);
			screen.drawString("\u8be6\u7ec6\u6536\u96c6\u60c5\u51b5\u8bf7\u7ffb\u9875", 215, 216, 20);
			screen.drawString("\u81f3\u9644\u9b54\u5206\u9875\u67e5\u770b\u3002", 215, 240, 20);
			break;
		case 6: {
			screen.drawString("\u8840\u6c60\u86c7\u5996\u51fb\u6740", 215, 192, 20);
			// Categories 6 to 9 read their best times from records[5] to [8] and show
			// minutes:seconds; hours from toTimeParts are not shown.
			int[] time = toTimeParts(engine.records[5]);
			screen.drawString(new StringBuffer().append("\u6700\u5feb\u65f6\u95f4: ").append(padTwoDigits(time[1]))
					.append(":").append(padTwoDigits(time[2])).toString(), 215, 216, 20);
			screen.drawString("\u51fb\u6740\u65f6\u95f4\u8fbe\u523030\u79d2\u53ef\u83b7:", 205, 240, 20);
			screen.drawString("\u7a76\u7ea7\u5e78\u8fd0\u9644\u9b54", 270, 264, 20);
			break;
		}
		case 7: {
			screen.drawString("\u9b54\u754c\u6b7b\u795e\u51fb\u6740", 215, 192, 20);
			int[] time = toTimeParts(engine.records[6]);
			screen.drawString(new StringBuffer().append("\u6700\u5feb\u65f6\u95f4: ").append(padTwoDigits(time[1]))
					.append(":").append(padTwoDigits(time[2])).toString(), 215, 216, 20);
			screen.drawString("\u51fb\u6740\u65f6\u95f4\u8fbe\u523030\u79d2\u53ef\u83b7:", 205, 240, 20);
			screen.drawString("\u7a76\u7ea7\u9632\u5fa1\u9644\u9b54", 270, 264, 20);
			break;
		}
		case 8: {
			screen.drawString("\u9b54\u9b3c\u4f2f\u7235\u51fb\u6740", 215, 192, 20);
			int[] time = toTimeParts(engine.records[7]);
			screen.drawString(new StringBuffer().append("\u6700\u5feb\u65f6\u95f4: ").append(padTwoDigits(time[1]))
					.append(":").append(padTwoDigits(time[2])).toString(), 215, 216, 20);
			screen.drawString("\u51fb\u6740\u65f6\u95f4\u8fbe\u523030\u79d2\u53ef\u83b7:", 205, 240, 20);
			screen.drawString("\u7a76\u7ea7\u9b54\u51fb\u9644\u9b54", 270, 264, 20);
			break;
		}
		case 9: {
			screen.drawString("\u5730\u72f1\u4f7f\u8005\u51fb\u6740", 215, 192, 20);
			int[] time = toTimeParts(engine.records[8]);
			screen.drawString(new StringBuffer().append("\u6700\u5feb\u65f6\u95f4: ").append(padTwoDigits(time[1]))
					.append(":").append(padTwoDigits(time[2])).toString(), 215, 216, 20);
			screen.drawString("\u51fb\u6740\u65f6\u95f4\u8fbe\u523030\u79d2\u53ef\u83b7:", 205, 240, 20);
			screen.drawString("\u7a76\u7ea7\u653b\u51fb\u9644\u9b54", 270, 264, 20);
			break;
		}
		default:
			break;
		}
		// Scrolls 2 px per frame and wraps to 0 after pageScroll[1] + 72. For 44 rows,
		// pageScroll[1] is 1056 and the wrap comes at 1128.
		pageScroll[0] += 2;
		if (pageScroll[0] >= pageScroll[1] + 72) {
			pageScroll[0] = 0;
		}
	}

	/**
	 * Enchant catalogue: a three-row window onto the enchant list (cursor layout as in
	 * drawEquipPanel), then the selected enchant's name, a scrolling description and either a note
	 * that it is obtained or its unlock condition with current progress. enchantStates[id][0] == 1
	 * marks an obtained enchant.
	 */
	public final void drawEnchantCatalog(Image[][] imagis, Entity panel, byte[] enchants,
			short[][] enchantStates, byte[][] cursor, PlayerStats lp, String[][] texts,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][4], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		engine.drawFrame(panel.frames[0], Offset, 0);
		drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset, 360 - (cursor[0][1] * 26 + 67),
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		// Always draws three rows; names of enchants not obtained are red.
		for (int i = 0; i < 3; i++) {
			drawSpriteBatch(imagis[28], spriteFrames[28][engine.enchantIcons[enchants[cursor[0][2] + i]]], 225,
					360 - (i * 26 + 67), spriteTables[28], (byte) 1, 0, 0, 0, 0, 640, 360);
			if (i == cursor[0][1]) {
				drawOutlinedText(texts[6][enchants[cursor[0][2] + i]], 305, i * 26 + 68, 17, screen, fonts[0],
						enchantStates[enchants[cursor[0][2] + i]][0] == 1 ? 16646090 : 16711680, 0);
			} else {
				drawTextAt(texts[6][enchants[cursor[0][2] + i]], 105, i * 26 + 68, 17,
						enchantStates[enchants[cursor[0][2] + i]][0] == 1 ? 16646090 : 16711680, fonts[0]);
			}
			// Status column: one label when obtained, another when locked.
			drawTextAt(enchantStates[enchants[cursor[0][2] + i]][0] == 1 ? "\u5df2\u83b7" : "\u9501\u5b9a", 150,
					i * 26 + 68, 20, 16646090, fonts[0]);
		}
		engine.drawFrame(panel.frames[10], 225, -(cursor[0][1] * 26 + 67));
		drawScrollBar(imagis, 410, 49, cursor[0][0], enchants.length, spriteTables, spriteFrames);
		drawTextAt(texts[0][enchants[cursor[0][0]]], 120, 192, 17, 16646090, fonts[0]);
		applyColorFont(16646090, fonts[0]);
		// Marquee box at x 228, 184 px wide: with pad 28, x = 212 + 200 - textScroll[0] is 412,
		// the box's right edge, when the scroll is reset to -200.
		drawAlignedText(0, 228, 218, 184, 26, 28, texts[7][enchants[cursor[0][0]]], 16646090);
		// The scroll restarts at -200 once it reaches the text width minus 28, so the text
		// re-enters from the right.
		textScroll[0] += 2;
		if (textScroll[0] >= textScroll[1] - 28) {
			textScroll[0] = -200;
		}
		applyColorFont(16646090, fonts[0]);
		// Obtained enchants show two fixed lines; locked ones show the condition in cyan (65535)
		// and a progress line chosen by the enchant id.
		if (enchantStates[enchants[cursor[0][0]]][0] == 1) {
			screen.drawString(new StringBuffer().append("\u6761\u4ef6:").append(texts[9][enchants[cursor[0][0]]])
					.toString(), 200, 244, 20);
			screen.drawString("\u5df2\u7ecf\u8fbe\u6210\u4f7f\u7528\u6761\u4ef6\u3002", 228, 270, 20);
		} else {
			screen.setColor(65535);
			screen.drawString(new StringBuffer().append("\u6761\u4ef6:").append(texts[9][enchants[cursor[0][0]]])
					.toString(), 200, 244, 20);
			String str;
			// Progress by id: 1 attack, 3 magic cap, 13 character level and 16 gold from lp; 10
			// and 11 the kill count; 2, 5, 8 and 17 best times from records[8], [7], [6] and [5];
			// 14 total play time; 4, 7, 9 and 15 a fixed line; other ids show an empty string.
			switch (enchants[cursor[0][0]]) {
			case 1:
				str = new StringBuffer().append("\u5f53\u524d\u653b\u51fb\u529b:").append(lp.attack[1]).toString();
				break;
			case 2: {
				int[] time = toTimeParts(engine.records[8]);
				str = new StringBuffer().append("\u5f53\u524d\u65f6\u95f4: ").append(padTwoDigits(time[1]))
						.append(":").append(padTwoDigits(time[2])).toString();
				break;
			}
			case 3:
				str = new StringBuffer().append("\u5f53\u524d\u9b54\u529b\u4e0a\u9650:").append(lp.magic[1]).toString();
				break;
			case 4:
			case 7:
			case 9:
			case 15:
				str = "\u5c1a\u672a\u51fb\u8d25";
				break;
			case 5: {
				int[] time = toTimeParts(engine.records[7]);
				str = new StringBuffer().append("\u5f53\u524d\u65f6\u95f4: ").append(padTwoDigits(time[1]))
						.append(":").append(padTwoDigits(time[2])).toString();
				break;
			}
			case 8: {
				int[] time = toTimeParts(engine.records[6]);
				str = new StringBuffer().append("\u5f53\u524d\u65f6\u95f4: ").append(padTwoDigits(time[1]))
						.append(":").append(padTwoDigits(time[2])).toString();
				break;
			}
			case 10:
			case 11:
				str = new StringBuffer().append("\u5f53\u524d\u6740\u654c\u6570\u91cf:").append(engine.killCount[0])
						.toString();
				break;
			case 13:
				str = new StringBuffer().append("\u5f53\u524d\u89d2\u8272\u7b49\u7ea7:").append(lp.charLevel[0])
						.toString();
				break;
			case 14: {
				int[] time = toTimeParts(engine.playTime[1]);
				// Play time again joins the hours in playTime[0] with minutes and seconds from the
				// ticks in playTime[1].
				str = new StringBuffer().append("\u5f53\u524d\u65f6\u95f4: ").append(padTwoDigits(engine.playTime[0]))
						.append(":").append(padTwoDigits(time[1])).append(":").append(padTwoDigits(time[2]))
						.toString();
				break;
			}
			case 16:
				str = new StringBuffer().append("\u5f53\u524d\u91d1\u5e01\u91cf:").append(lp.gold[0]).toString();
				break;
			case 17: {
				int[] time = toTimeParts(engine.records[5]);
				str = new StringBuffer().append("\u5f53\u524d\u65f6\u95f4: ").append(padTwoDigits(time[1]))
						.append(":").append(padTwoDigits(time[2])).toString();
				break;
			}
			default:
				str = "";
				break;
			}
			screen.drawString(str, 210, 270, 20);
		}
	}

	/**
	 * In-game HUD: black bands at the top and bottom, HP and magic bars with numbers, gold, level,
	 * skill and magic counters, timers, and at the bottom either a boss health bar or the
	 * experience and weapon-training bars.
	 */
	public final void drawHudStatus(Image[][] imagis, PlayerStats lp, short cutsceneId,
			byte[][][] eventStates, short[][][] spriteTables,
			short[][][][] spriteFrames) {
		screen.setClip(0, 0, 640, 360);
		screen.setFont(fonts[0]);

		// The top 30 px and bottom 10 px are cleared so the HUD sits on black outside the 320 px
		// play area.
		fillRectColor(0, 0, 640, 30, 0);		// 顶部 黑色填充
		fillRectColor(0, 350, 640, 10, 0);      // 底部 黑色填充

		// HP bar is 220 px at y 8 and magic 210 px at y 18; each is scaled by current/max through
		// drawDoubleBar.
		drawDoubleBar(215, 8, 220, 7, lp.hp[0], lp.hp[1], 10747904, 15349274);   //红色生命值

		drawDoubleBar(215, 18, 210, 7, lp.magic[0], lp.magic[1], 30121, 46591); // 紫色魔法

		// Low HP is below two fifths of max: with max 500 the threshold is 200, and the bar then
		// flashes white on every other frame.
		if (lp.hp[0] < lp.hp[1] * 2 / 5) {
			warnBlink = ++warnBlink > 1 ? 0 : warnBlink;
			if (warnBlink % 2 == 0)
				fillRectColor(215, 8, lp.hp[0] * 220 / lp.hp[1],
						7, 16777215);
		}

		// Magic flashes white on frames where flags[6] is positive and even.
		if ((engine.flags[6] > 0) && (engine.flags[6] % 2 == 0))
			fillRectColor(215, 18, lp.magic[0] * 210 / lp.magic[1],
					7, 16777215);

		drawSpriteBatch(imagis[26], spriteFrames[26][0],
                    140, 360, spriteTables[26], (byte) 1, 0, 0, 0, 0,
                    640, 360);

		// Current HP is right-aligned to end at 460 and max HP is left-aligned from 469, so the
		// two numbers sit on either side of a fixed gap; magic uses 450 and 459.
		drawNumber(imagis, 26, 8, lp.hp[0], 460, 8, 6, 1, spriteTables, spriteFrames);

		drawNumber(imagis, 26, 8, lp.hp[1], 469, 8, 6, 0, spriteTables, spriteFrames);

		drawNumber(imagis, 26, 8, lp.magic[0], 450, 18, 6, 1, spriteTables, spriteFrames);

		drawNumber(imagis, 26, 8, lp.magic[1], 459, 18, 6, 0, spriteTables, spriteFrames);

		drawNumber(imagis, 26, 8, lp.gold[0], 347, 35, 6, 1, spriteTables, spriteFrames);

		// This icon moves 6 px left for each extra gold digit, keeping the same distance from the
		// first digit of the right-aligned amount.
		drawSpriteBatch(imagis[26],
				spriteFrames[26][4], 173
						- (ImageUtil.digitCount(lp.gold[0]) - 1) * 6 + 140, 327,
				spriteTables[26], (byte) 1, 0, 0, 0, 0, 640, 360);

		drawNumber(imagis, 26, 8, lp.charLevel[0], 252, 35, 6, 0, spriteTables, spriteFrames);

		int skill = engine.selectedSkill();
		int i;
		// Skill icon frame: no selection (-1) or skill 12 shows frame 18, 13 frame 19, 14 frame
		// 20, and anything else frame 0.
		switch (skill) {
		case -1:
		case 12:
			i = 18;
			break;
		case 13:
			i = 19;
			break;
		case 14:
			i = 20;
			break;
		default:
			i = 0;
			break;
		}

		drawSpriteBatch(imagis[26], spriteFrames[26][i], 140,
				360, spriteTables[26], (byte) 1, 0, 0, 0, 0, 640, 360);

		// With no skill selected, the count of item 12 is shown.
		drawNumber(imagis, 26, 23, skill < 0 ? engine.itemCounts[12]
				: engine.itemCounts[skill], 475, 32, 8, 0, spriteTables,
				spriteFrames);
		int j = engine.selectedMagic();
		// Magic icon: -1 or 15 gives frame 21 and 16 frame 22; other values keep the frame chosen
		// for the skill icon.
		switch (j) {
		case -1:
		case 15:
			i = 21;
			break;
		case 16:
			i = 22;
			break;
		default:
			break;
		}

		drawSpriteBatch(imagis[26], spriteFrames[26][i], 140,
				360, spriteTables[26], (byte) 1, 0, 0, 0, 0, 640, 360);

		drawNumber(imagis, 26, 23, j < 0 ? engine.itemCounts[15]
				: engine.itemCounts[j], 475, 50, 8, 0, spriteTables,
				spriteFrames);
		// Levels 6, 14 and 19 show a countdown from the ticks in flags[51], as minutes and
		// seconds.
		if ((engine.currentLevel == 6) || (engine.currentLevel == 14)
				|| (engine.currentLevel == 19)) {
			int[] time = toTimeParts(engine.flags[51]);

			drawTextAt(
					new StringBuffer()
							.append("倒计时:").append(time[1])
							.append("分").append(time[2]).append("秒")
							.toString(), 48, 46, 20, 16646090, fonts[0]);
		}

		// A second timer from engine.countdown is shown while flags[22] is not negative and the
		// first active node is of kind 16 to 19.
		if ((engine.flags[22] >= 0) && ((engine.activeNodes[0].kind == 17)
				|| (engine.activeNodes[0].kind == 18)
				|| (engine.activeNodes[0].kind == 19) || (engine.activeNodes[0].kind == 16))) {
			int[] time = toTimeParts(engine.countdown);

			drawTextAt(
					new StringBuffer()
							.append("计时:").append(time[1])
							.append("分").append(time[2]).append("秒")
							.toString(), 48, 46, 20, 16646090, fonts[0]);
		}
		// Icon frame per boss slot, indexed by the event's value minus 12, so that value must be
		// 12 to 19.
		int[] slotIcons = { 1, 5, 6, 7, 1, 5, 7, 6 };

		if ((cutsceneId >= 0) && (engine.activeNodes != null) && (engine.activeNodes.length > 0)) {
			// With a cutscene running, the bottom bar becomes the first active node's health bar
			// across 305 px.
			int n = eventStates[cutsceneId][1][1] - 12;
			drawDoubleBar(140, 345, 305, 7, engine.activeNodes[0].bar[0],
					engine.activeNodes[0].bar[1], 10747904, 15349274);
			drawSpriteBatch(imagis[26], spriteFrames[26][slotIcons[n]],
					140, 360, spriteTables[26],
					(byte) 1, 0, 0, 0, 0, 640, 360);
		} else {
			drawDoubleBar(246, 352, 70, 7, lp.exp[0], lp.exp[1],
					24084, 5148928);
			// At weapon level 4 and above the training bar is drawn full (1 of 1), matching the
			// "----" proficiency shown at that level in the detail panels.
			if (lp.weaponLevel >= 4) {
				drawDoubleBar(321, 352, 74, 7, 1, 1, 13199360,
						15443456);
			} else {
				drawDoubleBar(321, 352, 74, 7, engine.progress[lp.attackIndex],
						engine.maxTraining(lp.weaponGrade, lp.weaponLevel),
						13199360, 15443456);
			}
			drawSpriteBatch(imagis[26], spriteFrames[26][2],
					140, 354, spriteTables[26],
					(byte) 1, 0, 0, 0, 0, 640, 360);

			if (engine.flags[97] == 1) {
				// gateFlashTick cycles 0 to 3 and the hint is drawn only above 0.
				gateFlashTick = ++gateFlashTick > 3 ? 0 : gateFlashTick;
				if (gateFlashTick > 0) {
					drawOutlinedText("从传送门进入游戏关卡", 380, 144 - lineHeight, 17,
							              screen, fonts[0], 16767232, 0);
				}
			}
		}
	}

	/**
	 * Enchanting screen with two views. The enchant list, driven by cursors[1], is used for modes
	 * 1, 2 and 3 except mode 2 with result 1 and mode 3 with results 1 to 5. The weapon slot view,
	 * driven by cursors[0], is used for mode 0 and those two exceptions. Popups follow: mode 1
	 * with result 1 a message; mode 2 a confirmation for result 0 or 1; mode 3 a result message
	 * for results 0 to 5.
	 */
	public final void drawEnchantPanel(Image[][] imagis, byte[][] weapons, int[] proficiency,
			byte[] enchants, Entity panel, short[][] enchantStates, byte mode,
			byte result, byte[][] cursors, PlayerStats lp, String[][] texts,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		// Mode 3 success (result 0) is shown over the list, while its failures, results 1 to 5,
		// are shown over the slot view; mode 2 result 1 (clearing) is also confirmed over the slot
		// view.
		if ((mode != 0)
				&& ((mode != 3) || (result <= 0) || (result > 5))
				&& ((mode != 2) || (result != 1))) {
			// Modes above 3 reach this branch but draw nothing.
			if ((mode == 1) || (mode == 2) || (mode == 3)) {
				int Offset = 140;
				drawSpriteBatch(imagis[27], spriteFrames[27][9], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				engine.drawFrame(panel.frames[0], Offset, 0);

				// Cursor frame for the list: 26 px rows from y 67 in the window selected by
				// cursors[1].
				drawSpriteBatch(imagis[27], spriteFrames[27][21], Offset,
						360 - (cursors[1][1] * 26 + 67), spriteTables[27],
						(byte) 1, 0, 0, 0, 0, 640, 360);
				for (int i = 0; i < 3; i++) {
					drawSpriteBatch(imagis[28],
							spriteFrames[28][engine.enchantIcons[enchants[(cursors[1][2] + i)]]],
							225, 360 - (i * 26 + 67), spriteTables[28],
							(byte) 1, 0, 0, 0, 0, 640, 360);
					if (i == cursors[1][1])
						drawOutlinedText(texts[6][enchants[(cursors[1][2] + i)]],
								303, i * 26 + 69, 17, screen, fonts[0],
								enchantStates[enchants[(cursors[1][2] + i)]][0] == 1 ? 16646090
										: 16711680, 0);
					else {
						drawTextAt(texts[6][enchants[(cursors[1][2] + i)]], 103, i * 26 + 69, 17,
								enchantStates[enchants[(cursors[1][2] + i)]][0] == 1 ? 16646090 : 16711680, fonts[0]);
					}
					drawTextAt(enchantStates[enchants[(cursors[1][2] + i)]][0] == 1 ? "已获" : "锁定", 151, i * 26 + 69, 20, 16646090, fonts[0]);
				}

				// The scrollbar is scaled by the whole enchant list.
				drawScrollBar(imagis, 410, 49, cursors[1][0], enchants.length, spriteTables, spriteFrames);

				drawTextAt(texts[0][enchants[cursors[1][0]]], 120, 192, 17, 16646090, fonts[0]);
				applyColorFont(16646090, fonts[0]);
				// Marquee box at x 233, 174 px wide: the text starts at x 33 + 174 + 200 = 407,
				// the box's right edge, when the scroll is -200.
				drawAlignedText(0, 233, 218, 174, 26, 33, texts[7][enchants[cursors[1][0]]],
						16646090);

				// Restarts once the scroll reaches the text width minus 33.
				textScroll[0] += 2;
				if (textScroll[0] >= textScroll[1] - 33) {
					textScroll[0] = -200;
				}
				applyColorFont(16646090, fonts[0]);
				// Obtained enchants show their gold cost for the equipped weapon and the gold on
				// hand; others show the condition in cyan and their progress.
				if (enchantStates[enchants[cursors[1][0]]][0] == 1) {
					screen.drawString(new StringBuffer().append("花费金币:")
							.append(engine.enchantCost(engine.player.weaponLevel, levelColor(engine.player.weaponGrade), enchants[cursors[1][0]]))
							.toString(), 233, 244, 20);

					screen.drawString(
									new StringBuffer().append("拥有金币:")
											.append(engine.player.gold[0])
											.toString(), 233, 270, 20
							);
				} else {
					screen.setColor(65535);
					screen.drawString(new StringBuffer().append("条件:")
							.append(texts[9][enchants[cursors[1][0]]])
							.toString(), 200, 244, 20);

					// Same progress lines as the catalogue, but times read minutes and seconds,
					// play time also shows hours, and unlisted ids show an empty string.
					String str = "";
					switch (enchants[cursors[1][0]]) {
					case 10:
					case 11:
						str = new StringBuffer().append("当前杀敌数量:")
								.append(engine.killCount[0]).toString();
						break;
					case 17: {
						int[] time = toTimeParts(engine.records[5]);
						str = "当前时间:" + time[1] + "分"
							+ time[2] + "秒";
						break;
					}
					case 8: {
						int[] time = toTimeParts(engine.records[6]);
						str = "当前时间:" + time[1] + "分"
						  + time[2] + "秒";
						break;
					}
					case 5: {
						int[] time = toTimeParts(engine.records[7]);
						str = "当前时间:" + time[1] + "分"
							+ time[2] + "秒";
						break;
					}
					case 2: {
						int[] time = toTimeParts(engine.records[8]);
						str = "当前时间:" + time[1] + "分"
							+ time[2] + "秒";
						break;
					}
					case 16:
						str = new StringBuffer().append("当前金币量:")
								.append(lp.gold[0]).toString();
						break;
					case 14: {
						int[] time = toTimeParts(engine.playTime[1]);
						str = "当前时间:" + engine.playTime[0] + "时"
							+ time[1] + "分" + time[2] + "秒";
						break;
					}
					case 1:
						str = new StringBuffer().append("当前攻击力:")
								.append(lp.attack[1]).toString();
						break;
					case 3:
						str = new StringBuffer().append("当前魔力上限:")
								.append(lp.magic[1]).toString();
						break;
					case 13:
						str = new StringBuffer().append("当前角色等级:")
								.append(lp.charLevel[0]).toString();

						break;
					case 4:
					case 7:
					case 9:
					case 15:
						str = "尚未击败";
						break;
					default:
						break;
					}

					screen.drawString(str, 200, 270, 20);
				}
			}
		} else {
			// Slot view of the equipped weapon (lp.attackIndex), with the same weapons row layout
			// as drawItemDetail, and three slots 26 px apart from y 146.
			drawSpriteBatch(imagis[27], spriteFrames[27][8], 140, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

			drawTextAt("请选择一个附魔位置:", 22, 70, 20, 16646090, fonts[0]);

			// The icon and the name color follow the grade lp.weaponGrade.
			drawSpriteBatch(imagis[28], spriteFrames[28][engine.weaponIcons[lp.weaponGrade]], 199, 268,
					spriteTables[28], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawTextAt(texts[1][lp.weaponGrade], 94, 96, 17, levelColor(lp.weaponGrade),
					fonts[0]);
			// Attack is baseAttack * attackFactor[weaponLevel] / 100, as in the detail panel.
			drawTextAt(
					new StringBuffer()
							.append("攻:")
							.append(engine.baseAttack[lp.attackIndex]
									* engine.attackFactor[lp.weaponLevel] / 100)
							.toString(), 158, 96, 20, 16646090, fonts[0]);

			drawTextAt(
					new StringBuffer()
							.append("等级:").append(weapons[lp.attackIndex][2])
							.toString(), 32, 122, 20, 16646090, fonts[0]);

			drawTextAt(
					new StringBuffer()
							.append("熟练:")
							.append((weapons[lp.attackIndex][2] < 4) ? new StringBuffer()
								.append(proficiency[lp.attackIndex])
								.append("/")
								.append(engine.maxTraining(weapons[lp.attackIndex][1], weapons[lp.attackIndex][2]))
								.toString()
								: "----"
							).toString(), 106, 122, 20, 16646090, fonts[0]
						  );
			drawSpriteBatch(imagis[27], spriteFrames[27][21], 140,
					360 - (cursors[0][1] * 26 + 144), spriteTables[27],
					(byte) 1, 0, 0, 0, 0, 640, 360);
			// The same three slot cases as in the detail panel: -1 and 0 show frame 43 with their
			// own label, any other state shows the enchant.
			for (int i = 0; i < 3; i++) {
				if (weapons[lp.attackIndex][(i * 2 + 3)] == -1) {
					drawSpriteBatch(imagis[28], spriteFrames[28][43], 243,
							360 - (i * 26 + 144), spriteTables[28],
							(byte) 1, 0, 0, 0, 0, 640, 360);

					drawTextAt("未开启", 70, i * 26 + 146, 20, 16646090, fonts[0]);
				} else if (weapons[lp.attackIndex][(i * 2 + 3)] == 0) {
					drawSpriteBatch(imagis[28], spriteFrames[28][43],
							243, 360 - (i * 26 + 144), spriteTables[28],
							(byte) 1, 0, 0, 0, 0, 640, 360);

					drawTextAt("无附魔", 70, i * 26 + 146, 20, 16646090, fonts[0]);
				} else
				{
					drawSpriteBatch(imagis[28], spriteFrames[28][engine.enchantIcons[weapons[lp.attackIndex][(i * 2 + 3 + 1)]]], 243,
							360 - (i * 26 + 144), spriteTables[28],
							(byte) 1, 0, 0, 0, 0, 640, 360);

					drawTextAt(texts[6][weapons[lp.attackIndex][(i * 2 + 3 + 1)]], 70, i * 26 + 146, 20, 16646090, fonts[0]);
				}
			}
			// The description marquee runs only for a highlighted slot whose state is exactly 1.
			if (weapons[lp.attackIndex][(cursors[0][1] * 2 + 3)] == 1) {
				drawTextAt(texts[0][weapons[lp.attackIndex][(cursors[0][1] * 2 + 3 + 1)]], 33, 222, 20, 16646090, fonts[0]);

				applyColorFont(16646090, fonts[0]);
				drawAlignedText(0, 233, 248, 174, 26, 33, texts[7][weapons[lp.attackIndex][(cursors[0][1] * 2 + 3 + 1)]],
								16646090);

				// Here the scroll restarts at the full text width, without the pad subtracted in
				// the list view.
				textScroll[0] += 2;
				if (textScroll[0] >= textScroll[1])
				{
					textScroll[0] = -200;
				}
			}

			drawTextAt("清空附魔", 120, 276, 17, 16646090, fonts[0]);
			drawSpriteBatch(imagis[27], spriteFrames[27][17], 140, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		}
		// Mode 1 with result 1 shows a two-line message and then reaches the shared frame 16 at
		// the end.
		if ((mode == 1) && (result == 1)) {
			drawSpriteBatch(imagis[27], spriteFrames[27][20], 140, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][10], 140, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawTextAt("你可以随时去找预", 120, 126, 17, 16646090, fonts[0]);
			drawTextAt("言师来给武器附魔", 120, 156, 17, 16646090, fonts[0]);
		} else {
			// Mode 2: result 0 confirms the enchant with its name, description and cost; result 1
			// confirms clearing. It returns after its own button frames.
			if (mode == 2) {
				int Offset = 140;
				drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				if (result == 0) {
					drawSpriteBatch(imagis[27], spriteFrames[27][11], Offset, 360,
							spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
					drawTextAt("您对当前", 120, 95, 17, 16646090, fonts[0]);

					drawTextAt("武器附加了", 120, 119, 17, 16646090, fonts[0]);
					drawTextAt(texts[6][enchants[cursors[1][0]]], 120, 143, 17, 16777215, fonts[0]);
					drawTextAt(texts[0][enchants[cursors[1][0]]], 120, 167, 17, 16777215, fonts[0]);
					drawTextAt(new StringBuffer().append("确定花费")
							.append(engine.enchantCost(engine.player.weaponLevel, levelColor(lp.weaponGrade), enchants[cursors[1][0]]))
							.append("？")
							.toString(), 120, 191, 17, 16646090, fonts[0]);
				} else if (result == 1) {
					drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
							spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);

					drawTextAt("武器会失去所有", 120, 126, 17, 16646090, fonts[0]);

					drawTextAt("的附魔,确定吗？", 120, 156, 17, 16646090, fonts[0]);
				}
				drawSpriteBatch(imagis[27], spriteFrames[27][16], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				drawSpriteBatch(imagis[27], spriteFrames[27][48], Offset, 360,
						spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
				// Returning here skips the final frame 16, which this popup has already drawn.
				return;
			}
			// Mode 0, and mode 1 with any result other than 1, leave here without a popup and
			// without the final frame.
			if (mode != 3) {
				return;
			}
			int Offset = 140;
			drawSpriteBatch(imagis[27], spriteFrames[27][20], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			drawSpriteBatch(imagis[27], spriteFrames[27][10], Offset, 360,
					spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
			// Mode 3 messages for results 0 to 5; any other result shows only the dialog frames.
			if (result == 0) {
				drawTextAt("附魔成功！", 120, 140, 17, 16646090, fonts[0]);
			} else if (result == 1) {
				drawTextAt("金钱不足！", 120, 140, 17, 16646090, fonts[0]);
			} else if (result == 2) {
				drawTextAt("清空成功！", 120, 140, 17, 16646090, fonts[0]);
			} else if (result == 3) {
				drawTextAt("该位置已有附魔！", 120, 140, 17, 16646090,
						fonts[0]);
			} else if (result == 4) {
				drawTextAt("武器等级不足！", 120, 140, 17, 16646090, fonts[0]);
			} else if (result == 5) {
				drawTextAt("附魔未开启！", 120, 140, 17, 16646090, fonts[0]);
			}
		}
		// Reached only by mode 1 with result 1 and by mode 3.
		drawSpriteBatch(imagis[27], spriteFrames[27][16], 140, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	public final void drawCreditsScreen(Image[][] imagis,
			short[][][] spriteTables, short[][][][] spriteFrames) {
		int Offset = 140;
		drawSpriteBatch(imagis[27], spriteFrames[27][0], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		String[] lines = { "游戏名称：", "斩妖伏魔录3", "本产品Android版本",
				"由示例发行公司", "代理发行", "客服电话：", "00000000-000", "客服邮箱：",
				"service@publisher.example" };

		screen.setClip(0, 0, 640, 360);
		screen.setFont(fonts[0]);
		screen.setColor(16646090);
		// Lines are centered at 320 and lineHeight + 2 px apart from y 40.
		for (int i = 0; i < lines.length; i++)
			screen.drawString(lines[i], 320, (lineHeight + 2) * i + 40, 17);
		drawSpriteBatch(imagis[27], spriteFrames[27][48], Offset, 360,
				spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	/**
	 * Draws nothing when texts is null; otherwise wraps the first entry of row index in white, 220
	 * px wide from screen x 210.
	 */
	public final void drawTitleLine(String[][] texts, int index) {
		if (texts != null) {
			applyColorFont(16777215, fonts[0]);
			drawWrappedText(screen, texts[index][0], 16777215, 10, 160, lineHeight + 2,
					220, fonts[0]);
		}
	}

	/**
	 * Ending text: six lines centered on screen, 13673568 in color, and in mode 0 a black strip at
	 * the bottom with a hint line.
	 */
	public final void drawEnding(int mode) {
		screen.setColor(13673568);
		screen.setFont(fonts[0]);
		screen.setClip(0, 0, 640, 335);
		String[] str = { "恭喜您通关，地狱使者", "为何而来，艾米利亚究",
				"竟在哪，这一切的谜团", "终会被解开，欲知后事",
				"如何，请继续关注示例", "工作室《斩妖伏魔录4》。" };

		for (int i = 0; i < str.length; i++) {
			// The first line sits four line heights above 180: with lineHeight 20 the lines fall
			// at 100, 120, … 200.
			drawTextAt(str[i], 120, lineHeight * i + 180 - (lineHeight << 2), 17, 13673568, fonts[0]);
		}

		// The black strip from y 330 covers the bottom band before the hint is drawn at 335.
		if (mode == 0) {
			fillRectColor(0, 330, 640, 30, 0);
			drawTextAt("触摸任意点跳过", 120, 335, 17, 16777215, fonts[0]);
		}
	}

	/**
	 * Converts a tick count (80 ms per tick) to hours, minutes and seconds.
	 */
	public final int[] toTimeParts(int value) {
		int[] time = { 0, 0, 0 };
		// One tick is 80 ms: 1000 ticks give 80 s, that is {0, 1, 20}, and 45000 ticks give 3600
		// s, that is {1, 0, 0}. value * 80 stays within int only up to 26,843,545 ticks.
		int seconds = value * 80 / 1000;
		time[0] = seconds / 3600;
		time[1] = (seconds - time[0] * 3600) / 60;
		// Seconds left after removing the whole hours and minutes.
		time[2] = seconds - time[0] * 3600 - time[1] * 60;
		return time;
	}

	/**
	 * Confirmation box across the bottom 76 px (y 284 to 360): two centered lines and the two
	 * answer labels in the bottom corners.
	 */
	public final void drawClearDialog() {
		int x = 284;

		fillRectColor(0, x, 640, 76, 0);
		// A width of 639 keeps the right border at x 639, inside the screen.
		drawOutlineRect(0, x, 639, 75, 16646090);
		String[] lines = {
				"新游戏会清除旧存档", "是否确定?"
		};
		for (int i = 0; i < lines.length; i++) {
			drawTextAt(lines[i], 120, i * 22 + (x + 10), 17, 16646090, fonts[0]);
		}
		// x -50 becomes screen x 150 after drawTextAt's 200 offset.
		drawTextAt("是", -50, 360 - lineHeight, 20, 16646090, fonts[0]);
		// This label ends up at 490 - glyphWidth, one glyph width left of 490.
		drawTextAt("否", 640 - glyphWidth - 150 - 200, 360 - lineHeight, 20, 16646090, fonts[0]);
	}

	public final void updateBars() {
		// In a menu scene of type 24 or in the ENCHANT state, the marquee is reset: the scroll to
		// -200 and the width to glyphWidth times the length of the current description.
		if (((engine.stateIds[0] == GameEngine.MENU)
				&& (engine.sceneTypes[engine.sceneIndex] == 24))
				|| (engine.stateIds[0] == GameEngine.ENCHANT)) {
			textScroll[0] = -200;
			// The width assumes fixed-width glyphs: 30 characters at glyphWidth 12 give 360 px.
			textScroll[1] = glyphWidth
					* engine.textTables[1][0][7][engine.textIndex[engine.menuMaps[engine.sceneIndex][engine.menuPos[engine.sceneIndex]][0]]]
							.length();
		}

		// Stats scenes (type 25) look up the selected category's rows and visible rows.
		if ((engine.stateIds[0] == GameEngine.MENU)
				&& (engine.sceneTypes[engine.sceneIndex] == 25)) {
			// Pairs of total rows and visible rows per category; category 2 has 44 rows (22
			// entries of two lines), category 3 has 22 and category 4 has 10.
			int[][] rowCounts = { { 4, 4 }, { 5, 4 }, { 44, 3 }, { 22, 3 },
					{ 10, 3 }, { 3, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 },
					{ 4, 4 }, { 4, 4 } };

			// Only categories with more rows than fit get scrolling: pageScroll starts at 30 and
			// spans rows × 24, so 44 rows give 1056. Other categories keep their previous
			// pageScroll.
			if (rowCounts[engine.statRows[engine.menuMaps[engine.sceneIndex][engine.menuPos[engine.sceneIndex]][0]]][0] > rowCounts[engine.statRows[engine.menuMaps[engine.sceneIndex][engine.menuPos[engine.sceneIndex]][0]]][1]) {
				pageScroll[0] = 30;
				pageScroll[1] = (rowCounts[engine.statRows[engine.menuMaps[engine.sceneIndex][engine.menuPos[engine.sceneIndex]][0]]][0] * 24);
			}
		}
	}

	@Override
	public final void hideNotify() {
		// Losing visibility pauses the engine; showNotify resumes it.
		engine.pause();
	}

	@Override
	public final void keyPressed(int i) {
		// Both the press event and the key's held state (1) go to the engine.
		engine.keyDown(i);
		engine.setKey(i, 1);
	}

	@Override
	public final void keyReleased(int i) {
		// Release clears the key state and then records this key as up (0).
		engine.clearKeys();
		engine.setKey(i, 0);
	}

	@Override
	public final void paint(GameGraphics graphics) {
		// Stored before the null check, so the static helpers always see the graphics of the
		// latest paint.
		screen = graphics;
		if (graphics != null) {
			screen.setClip(0, 0, 640, 360);
			screen.setColor(0);
			screen.fillRect(0, 0, 640, 360);
			// The whole frame is cleared to black, so the engine redraws everything on each paint.
			engine.render();
		}
	}

	@Override
	public final void pointerPressed(int x, int y) {
		// A press passes the coordinates to the engine with state 1.
		engine.touch(x, y, 1);
	}

	@Override
	protected final void pointerReleased(int x, int y) {
		// Release passes no coordinates; it only sets engine.tapTimer to 3.
		engine.tapTimer = 3;
	}

	@Override
	public final void run() {
		// The outer loop keeps the thread alive while paused; the inner loop runs frames until
		// paused or stopped is set.
		while (!stopped) {
			while (paused == false && !stopped) {
				long frameStart = System.currentTimeMillis();
				engine.update();
				repaint();
				// serviceRepaints waits for the paint to finish, so the measured frame time
				// includes drawing as well as update.
				serviceRepaints();
				long frameEnd = System.currentTimeMillis();
				// Sleeps only for the rest of the frame budget: with frameDelay 80 and a 30 ms
				// frame it sleeps 50 ms; a frame that takes longer runs the next one at once.
				// Interruptions of the sleep are ignored.
				if (frameEnd - frameStart < engine.frameDelay)
					try {
						Thread.sleep(engine.frameDelay - (frameEnd - frameStart));
					} catch (Exception e) {
					}
			}
		}
		// Runs on the game thread once stopped is set: exit first, then destroy.
		midlet.exitGame(true);
		midlet.destroyGame();
	}

	@Override
	public final void showNotify() {
		// Called when the canvas becomes visible again; undoes the pause from hideNotify.
		engine.resume();
	}
}
