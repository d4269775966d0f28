/*
 * Grey wrapped-text row. layout wraps the text to the canvas width minus 8 pixels using the plain
 * font, and sets the height to line count times line height. paint draws the lines from top at x =
 * 2, so layout must run first, because lines is unset until then. For example, a 240-pixel canvas
 * wraps at 232 pixels.
 */
import javax.microedition.lcdui.Graphics;

final class TextItem extends ListItem {
	private final ScrollingCanvas canvas;
	private String text;
	private String[] lines;
	
	public TextItem(final ScrollingCanvas canvas, final String text) {
		super(canvas);
		this.canvas = canvas;
		this.text = text;
	}
	
	public final void paint(final Graphics g, final int width, final int height, final int top) {
		int y = top;
		g.setColor(0x888888);
		
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 2, y, Graphics.LEFT | Graphics.TOP);
			y += ScrollingCanvas.getLineHeight();
		}
	}

	public final void layout() {
		lines = TextWrapper.wrap(text, canvas.getWidth() - 4 - 4, Fonts.plainFont).getLines();
		setHeight(ScrollingCanvas.getLineHeight() * lines.length);
	}
}
