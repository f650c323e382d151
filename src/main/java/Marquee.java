import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a long text as a page of word-wrapped lines, centred across the screen, scrolled by
 * scrollOffset lines.
 */
public final class Marquee {
	/**
	 * First line shown; the up and down keys change it and drawText holds it between 0 and the
	 * last line that can start a page.
	 */
	public static int scrollOffset = 0;

	public static void drawText(Graphics g, String text, int y, int lines, int lineHeight, int width,
			TextRenderer renderer, int anchor, int colour) {
		Vector wrapped = new Vector();
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1)
				end = text.length();
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A line is closed when the next word would not fit; a word wider than the line
			// stands alone.
			if (line.length() > 0 && renderer.font.stringWidth(joined) > width) {
				wrapped.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		if (line.length() > 0)
			wrapped.addElement(line);

		int last = wrapped.size() - lines;
		if (scrollOffset > last)
			scrollOffset = last;
		if (scrollOffset < 0)
			scrollOffset = 0;

		g.setFont(renderer.font);
		g.setColor(colour);
		for (int i = scrollOffset; i < wrapped.size() && i < scrollOffset + lines; i++) {
			String row = (String) wrapped.elementAt(i);
			int x = (GameResources.screenWidth - renderer.font.stringWidth(row)) / 2;
			g.drawString(row, x, y + (i - scrollOffset) * lineHeight, anchor);
		}
	}
}
