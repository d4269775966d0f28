/*
 * Shared small proportional fonts; TextItem wraps its text with the plain one.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
