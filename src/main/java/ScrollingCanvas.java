/*
 * Shows a vertical list of text and message items under a green title bar, with a thin scrollbar
 * at the right edge. Items are laid out when added, and their heights are summed into the
 * ScrollMetrics total. Key presses and new items move targetOffset, which is then clamped. A timer
 * moves scrollOffset halfway toward it on each tick, and paint draws from scrollOffset. The
 * mutators, key handling and paint are synchronized on the canvas, so items added from another
 * thread do not interleave with a paint.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//Canvas showing a scroll-animated list of items below a title bar
public final class ScrollingCanvas extends Canvas
{
    /**
     * The title bar is one bold line high, and a plain line height sets the arrow-key scroll step.
     */
    private static final int headerHeight = Fonts.boldFont.getHeight();
    private static final int lineHeight = Fonts.plainFont.getHeight();
    private Vector items;
    private int scrollOffset;
    private int targetOffset;
    private Timer animationTimer;
    private ScrollMetrics scrollBar;
    private String title;
    private Object tag;

    public ScrollingCanvas()
    {
      this.items = new Vector();
      this.scrollOffset = 0;
      this.targetOffset = 0;
      this.scrollBar = new ScrollMetrics();
      this.title = "";

      // Called while the list is still empty, this sets the scroll total to 0.
      this.sizeChanged(this.getWidth(), this.getHeight());
    }

    /**
     * The animation runs every 50 ms while the canvas is shown, starting 50 ms after it shows;
     * hideNotify cancels its timer, so a canvas put away leaves no thread behind.
     */
    protected final void showNotify()
    {
      this.animationTimer = new Timer();
      this.animationTimer.scheduleAtFixedRate(new RefreshTask(this), 50L, 50L);
    }

    protected final void hideNotify()
    {
      this.animationTimer.cancel();
    }

    //Clamps the target scroll to valid values
    private void clampScroll()
    {
        int viewportHeight = this.getHeight();
        // When the target would show past the end, it is pulled back to total - viewport + 1 +
        // headerHeight. For example, total 300, viewport 200 and header 15 turn a target of 250
        // into 116. Content shorter than the screen gives a negative value, which the next step
        // sets to 0.
        if (this.targetOffset + viewportHeight> this.scrollBar.getTotal())
        this.targetOffset = this.scrollBar.getTotal() - viewportHeight + 1 + headerHeight;
        if (this.targetOffset < 0)
          this.targetOffset = 0;
    }

    public final synchronized void addText(String text)
    {
        TextItem item = new TextItem(this, text);
        this.addItem(item);
    }

    public final synchronized void addMessage(String author, String message, String time)
    {
        LabeledTextItem item = new LabeledTextItem(this, author, message, time);
        this.addItem(item);
    }

    //Adds a list item to the canvas, keeping scrolling up to date
    private synchronized void addItem(ListItem item)
    {
        item.layout();
        // The total grows before the overflow check, so the new item counts toward it.
        this.scrollBar.setTotal(this.scrollBar.getTotal()+item.getHeight());

        int viewportHeight = this.getHeight();
        this.items.addElement(item);
        // Only once the content is taller than the screen does the target follow new items. Moving
        // it down by the item's height keeps the same view position relative to the end.
        if (this.scrollBar.getTotal()>viewportHeight)
        {
            this.targetOffset += item.getHeight();
            this.clampScroll();
        }
        this.repaint();
    }

    //Clears canvas
    public final synchronized void clear()
    {
        // scrollOffset is left as it was, so the animation ticks slide the view back to the top;
        // nothing is repainted here.
        this.targetOffset = 0;
        this.scrollBar.setTotal(0);
        this.items.removeAllElements();
    }

    public final String getTitle()
    {
      return this.title;
    }

    //Handles scroll of the list
    protected final synchronized void keyPressed(int keyCode)
    {
        int viewportHeight = this.getHeight();
        // Codes are first normalized by Platform.mapKey. Up and down move one and a half lines, so
        // a 12 px line moves 18 px, while left and right move a third of the screen.
        switch (Platform.getInstance().mapKey(keyCode))
        {
        case -1: //up
          this.targetOffset -= lineHeight*3/2;
          this.clampScroll();
          break;
        case -2: //down
          this.targetOffset += lineHeight*3/2;
          this.clampScroll();
          break;
        case -3: //left
          this.targetOffset -= viewportHeight/3;
          this.clampScroll();
          break;
        case -4: //right
          this.targetOffset += viewportHeight/3;
          this.clampScroll();
        }
        // Every key repaints, including keys that are not mapped.
        this.repaint();
    }

    protected final synchronized void paint(Graphics g)
    {
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // ScrollMetrics is given the area below the title bar as its visible height before the
        // thumb offset and size are read.
        int barTop = headerHeight+1;
        this.scrollBar.setVisible(screenHeight-barTop);
        this.scrollBar.setThreshold(screenHeight-barTop);
        int thumbOffset = this.scrollBar.getThumbOffset(this.scrollOffset);
        int scrollThumbHeight = this.scrollBar.getThumbSize();

        // The track is a 4 px column at the right edge, made of two lines and a 2 px fill, with
        // the thumb drawn over it in greens.
        g.setColor(0x444444);
        g.drawLine(screenWidth-4, barTop, (screenWidth-4), screenHeight);
        g.setColor(0xaaaaaa);
        g.drawLine(screenWidth-4+1, barTop, (screenWidth-4+1), screenHeight);
        g.setColor(0xcccccc);
        g.fillRect(screenWidth-4+2, barTop, 2, screenHeight-headerHeight-1);
        g.setColor(0x004400);
        g.drawLine(screenWidth-4, barTop+thumbOffset, (screenWidth-4), (barTop+thumbOffset+scrollThumbHeight));
        g.drawLine(screenWidth-4, barTop+thumbOffset, screenWidth, barTop+thumbOffset);
        g.drawLine(screenWidth-4, (barTop+thumbOffset+scrollThumbHeight), (screenWidth), barTop+thumbOffset+scrollThumbHeight);
        g.setColor(0xaaccaa);
        g.drawLine(screenWidth-4+1, barTop+thumbOffset+1, (screenWidth-4+1), (barTop+thumbOffset+scrollThumbHeight-1));
        g.setColor(0x44aa44);
        g.fillRect(screenWidth-4+2, barTop+thumbOffset+1, 2, scrollThumbHeight-1);

        // Items start 2 px below the title bar, shifted up by scrollOffset.
        int itemOffset = -this.scrollOffset+headerHeight+2;
        for (int i=0;i<this.items.size();i++)
        {
            ListItem item = (ListItem)items.elementAt(i);
            int itemHeight = item.getHeight();
            // Only items overlapping the visible band are painted, but every height is added, so
            // the positions of later items stay correct.
            if (((itemOffset+itemHeight)>=headerHeight-2)&&(itemOffset<=screenHeight))
            {
                item.paint(g, screenWidth, screenHeight, itemOffset);
            }
            itemOffset += itemHeight;
        }

        // The title bar is painted last, so it covers items scrolled up under it.
        g.setColor(0x55aa55);
        g.fillRect(0, 0, screenWidth, headerHeight+1);
        g.setColor(0x64b764);
        g.fillRect(1, 0, screenWidth-2, headerHeight/3+1);
        g.setColor(0x448844);
        g.drawLine(0, headerHeight, screenWidth, headerHeight);
        g.setColor(0x004400);
        g.drawLine(0, headerHeight+1, screenWidth, headerHeight+1);

        g.setColor(0xffffff);
        g.setFont(Fonts.boldFont);
        g.drawString(this.title, 2, 1, Graphics.TOP|Graphics.LEFT);
    }

    //Sets canvas title
    public final void setTitle(String title)
    {
      this.title = title;
    }

    /**
     * Every item is laid out again, since the item heights may depend on the new width, and the
     * scroll total is summed again from the new heights.
     */
    protected final synchronized void sizeChanged(int width, int height)
    {
        this.scrollBar.setTotal(0);
        for (int i=0;i<this.items.size();i++)
        {
            ListItem item = (ListItem)(this.items.elementAt(i));
            item.layout();
            this.scrollBar.setTotal(this.scrollBar.getTotal()+item.getHeight());
        }
    }

    //Moves the scroll halfway towards the target on each tick, snapping to the target when one pixel away.
    protected final synchronized void animateScroll()
    {
        // The snap is needed because integer halving toward a larger target stalls one short. From
        // 0 toward 10 the offset steps to 5, 7, 8 and 9; then the snap sets 10, and halving keeps
        // 10.
        if (Math.abs(this.scrollOffset-this.targetOffset)==1)
          this.scrollOffset = this.targetOffset;
        this.scrollOffset = (this.scrollOffset+this.targetOffset)/2;
        this.repaint();
    }

    public final Object getTag()
    {
      return this.tag;
    }

    public final void setTag(Object value)
    {
      this.tag = value;
    }

  static int getLineHeight()
  {
    return lineHeight;
  }

  static int getHeaderHeight()
  {
    return headerHeight;
  }
}
