import javax.microedition.lcdui.Form;

/**
 * Empty profile form with a modification flag.
 */
public final class BlankProfileForm
    extends Form
{
    /**
     * Starts false.
     */
    boolean modified = false;

    public BlankProfileForm()
    {
        super("Profile");
    }
}
