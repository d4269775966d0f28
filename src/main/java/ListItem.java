/*
 * Base for rows on a ScrollingCanvas: a subclass computes its height in layout() and stores it
 * with setHeight. getHeight returns 0 until that happens.
 */
import javax.microedition.lcdui.Graphics;

abstract class ListItem {
	private int height;
	
	public ListItem(final ScrollingCanvas canvas) {
	}
	
	public final int getHeight() {
		return height;
	}
	
	public abstract void paint(final Graphics g, final int width, final int height, final int top);
	public abstract void layout();
	
	public final void setHeight(final int height) {
		this.height = height;
	}
}
