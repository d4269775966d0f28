import javax.microedition.lcdui.Graphics;

/**
 * A list item that has left-side label, the main text to which it refers, and its time on the
 * right.
 */
final class LabeledTextItem
    extends ListItem
{
    // Variables used for caching layout
    private String[] lines;

    // Basic component data
    private String label;
    private String text;
    private String time;
    private int timeWidth;

    private final ScrollingCanvas owner;

    public LabeledTextItem(ScrollingCanvas owner, String label, String text, String time)
    {
        super(owner);

        this.owner = owner;
        this.label = label;
        this.text = text;
        this.time = time;

        // The time on the right is measured in bold; the label is clipped to leave it free.
        timeWidth = (Fonts.boldFont.charsWidth(time.toCharArray(), 0, time.length()));
    }

    public final void paint(Graphics g, int containerWidth, int containerHeight, int top)
    {
        g.setColor(0);
        g.setFont(Fonts.boldFont);
        // Clips the label so it cannot run under the right-aligned time, leaving 4 + 2 px
        // of margin.
        g.setClip(0, 0, containerWidth - 4 - 2 - timeWidth, containerHeight);
        g.drawString(label, 2, top, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, containerWidth, containerHeight);

        g.setColor(0xaaaaaa);
        g.drawString(time, containerWidth - 2 - 4, top, Graphics.RIGHT | Graphics.TOP);

        int bottom = top + ScrollingCanvas.getHeaderHeight();
        // The separator stops 4 px short of the right edge, matching the margin used for wrapping.
        g.drawLine(0, bottom - 1, containerWidth - 4 - 1, bottom - 1);

        g.setColor(0);
        g.setFont(Fonts.plainFont);
        // lines is filled by layout(); paint must not run before layout has been called at least
        // once.
        for (int n = 0; n < lines.length; n++)
        {
            g.drawString(lines[n], 2, bottom, Graphics.LEFT | Graphics.TOP);
            bottom += ScrollingCanvas.getLineHeight();
        }
    }

    public final void layout()
    {
        // Wraps to the canvas width minus 4 px on each side; the height is the header plus one
        // line height per wrapped line.
        lines = TextWrapper.wrap(text, owner.getWidth() - 4 - 4, Fonts.plainFont).getLines();

        setHeight(ScrollingCanvas.getHeaderHeight() + lines.length * ScrollingCanvas.getLineHeight());
    }
}
