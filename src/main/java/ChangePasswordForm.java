/*
 * A form with three masked fields for the old, new and repeated password, and Change Password and
 * Cancel commands sent to the listener. The form does not compare or check the fields itself.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

//Change password UI
public final class ChangePasswordForm extends Form
{
    Command changeCommand;
    Command cancelCommand;
    TextField repeatPasswordField;
    TextField newPasswordField;
    TextField oldPasswordField;
    
    public ChangePasswordForm(CommandListener listener)
    {
        super("Change Password");
        // SENSITIVE keeps the text out of predictive input dictionaries and PASSWORD masks it;
        // each field holds at most 128 characters.
        this.oldPasswordField = new TextField("Old password", "", 128, TextField.SENSITIVE | TextField.PASSWORD);
        this.newPasswordField = new TextField("New password", "", 128, TextField.SENSITIVE | TextField.PASSWORD);
        this.repeatPasswordField = new TextField("Repeat password", "", 128, TextField.SENSITIVE | TextField.PASSWORD);
        this.changeCommand = new Command("Change Password", Command.OK, 0);
        // Cancel has priority 1 against Change's 0, which orders it after Change in the command
        // menu.
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        
        this.append(oldPasswordField);
        this.append(newPasswordField);
        this.append(repeatPasswordField);
        this.addCommand(changeCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(listener);
    }    
}
