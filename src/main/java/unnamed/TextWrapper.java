package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Handles the wrapping of text in a canvas.
 * 
 */
public final class TextWrapper {
	/**
	 * Draws the wrapped string and calculates the height it takes in the
	 * current canvas.
	 * 
	 * @param g
	 *            The graphics handle for the canvas to be drawn on.
	 * @param text
	 *            The string which is to be wrapped.
	 * @param x
	 *            The x position of the upper left corner of the text area on
	 *            the graphics handle area.
	 * @param y
	 *            The y position of the upper left corner of the text area on
	 *            the graphics handle area.
	 * @param w
	 *            The width of the text area.
	 * @return The height of the given string.
	 */
	public static int wrappedHeight(final Graphics g, final String text,
			final int x, final int y, final int w) {
		// Each line takes the font height plus the 2-pixel gap used between drawn lines: 3 lines
		// at font height 12 give 42. The text is drawn as a side effect.
		int height = TextWrapper.countWrappedLines(g, text, x, y, w)
				* (2 + g.getFont().getHeight());
		return height;
	}

	/**
	 * Draws a string wrapped into lines and counts the lines.
	 * 
	 * @param g
	 *            The graphics to draw on.
	 * @param text
	 *            The string to be wrapped.
	 * @param x
	 *            The starting x position of the text in the canvas after
	 *            wrapping.
	 * @param y
	 *            The starting y position of the text in the canvas after
	 *            wrapping.
	 * @param w
	 *            The width or amount of pixels of the canvas before wrapping
	 *            should occur.
	 * @return The number of lines printed.
	 */
	private static int countWrappedLines(final Graphics g, final String text,
			final int x, final int y, final int w) {
		// A null graphics or text draws nothing and counts 0 lines.
		if (g == null || text == null) {
			// Do nothing.
		} else {
			Font f = g.getFont();
			int fh = f.getHeight();
			int i, start = 0, yy = y, lastLineBreak = 0, lines = 0;
			char next;
			for (i = 0; i < text.length(); i++) {
				next = text.charAt(i);
				if (" ,.-;:?!\n".indexOf(next) >= 0) {
					if (next == '\n') {
						// Display content so far
						GraphicsUtil.drawText(g, text.substring(start, i)
								.trim(), x, yy);
						// start stays on the newline itself; trim() removes it when the next line
						// is drawn.
						start = i;
						lastLineBreak = i;
						yy += fh + 2;
						lines++;
					}
				}

				if (f.substringWidth(text, start, i - start + 1) >= w) {
					// No break character since the line started, so the word is cut at i.
					if (start == lastLineBreak) {
						// Time to break line... even if we are in mid-word.
						GraphicsUtil.drawText(g, text.substring(start, i)
								.trim(), x, yy);
						yy += fh + 2;
						start = i;
						lastLineBreak = i;
					} else {// break at last line break *inclusive*
						GraphicsUtil.drawText(g, text.substring(start,
								lastLineBreak).trim(), x, yy);
						yy += fh + 2;
						start = lastLineBreak;
					}
					lines++;
				}

				if (" ,.-;:?!\n".indexOf(next) >= 0) {
					// lastLineBreak points past the break character, so a cut there keeps it on
					// the earlier line.
					lastLineBreak = i + 1;
				}
			}

			if (start < text.length()) {
				// A remainder still too wide is wrapped by a recursive call that continues at yy.
				if (f.substringWidth(text, start, text.length() - start) >= w) {
					// Run it again, to compensate for the forgotten remainder.
					return lines
							+ countWrappedLines(g,
									text.substring(start, text.length() - 1), x,
									yy, w);
				} else {
					GraphicsUtil.drawText(g, text.substring(start,
							text.length()).trim(), x, yy);
					return lines + 1;
				}
			} else {
				return lines;
			}
		}
		return 0;
	}
}
