/*
 * A list of chatrooms matched by a search, with Enter (also fired on selection) and Back commands
 * handled by the listener. It holds two icons and a TitleFlasher built for this list and its
 * title.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MatchedChatroomsList extends List
{
    Image icon;
    Image altIcon;
    Command enterCommand;
    Command backCommand;
    TitleFlasher titleFlasher;
    
    public MatchedChatroomsList(CommandListener listener, Image icon, Image altIcon)
    {
        super("Matched chatrooms", List.IMPLICIT);
        
        this.titleFlasher = new TitleFlasher(this, "Matched chatrooms");
        this.enterCommand = new Command("Enter", Command.OK, 0);
        this.backCommand = new Command("Back", Command.CANCEL, 0);
        this.icon = icon;
        this.altIcon = altIcon;

        this.addCommand(this.backCommand);
        this.addCommand(this.enterCommand);
        this.setSelectCommand(this.enterCommand);       
        this.setCommandListener(listener);
        this.setCommandListener(listener);
    }
}
