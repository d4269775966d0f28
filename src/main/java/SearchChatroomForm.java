/*
 * A form with one chatroom-name field of up to 128 characters and Search and Cancel commands
 * handled by the listener. A hint above the field says a blank name searches every chatroom.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

//Form to search chatrooms by name
public final class SearchChatroomForm extends Form
{
    TextField nameField;
    Command searchCommand;
    Command cancelCommand;
    
    public SearchChatroomForm(CommandListener listener)
    {       
        super("Search chatrooms");
        this.nameField = new TextField("Name of chatroom", "", 128, TextField.ANY);
        this.searchCommand = new Command("Search", Command.OK, 0);     
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 0);

        this.append("If you want to search any chatroom, leave field blank.");
        this.addCommand(this.searchCommand);
        this.addCommand(this.cancelCommand);
        // The field is appended after the hint, so the hint is shown above it.
        this.append(this.nameField);
        this.setCommandListener(listener);
    }    
}
