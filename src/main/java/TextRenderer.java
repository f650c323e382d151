import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in white with one system font. Unlike Graphics.drawString it also takes VCENTER,
 * by moving the text up half a line.
 */
public final class TextRenderer {
	final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= font.getHeight() / 2;
		}
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(s, x, y, anchor);
	}

	public int getLineHeight() {
		return font.getHeight();
	}
}
