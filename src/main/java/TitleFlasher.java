/*
 * Shows a temporary title on a screen, then puts the base title back after three seconds through a
 * timer task. A new flash first cancels any pending one, so only the latest flash's timer can
 * restore the title.
 */
import java.util.Timer;

import javax.microedition.lcdui.Displayable;

/**
 * Allows to flash screen title for a while and return to original text.
 */
public final class TitleFlasher
{
    Displayable display;
    Timer timer;
    String baseTitle;

    public TitleFlasher(Displayable display, String baseTitle)
    {
        this.display = display;
        this.baseTitle = baseTitle;
    }

    public final void flash(String title)
    {
        restoreTitle();
        display.setTitle(title);
        this.timer = new Timer();
        this.timer.schedule(new TitleResetTask(this), 3000L);
    }

    public final void restoreTitle()
    {
        // A null timer means no flash is pending, so the title is left alone.
        if (timer != null)
        {
            timer.cancel();
            display.setTitle(baseTitle);
            timer = null;
        }
    }
}
