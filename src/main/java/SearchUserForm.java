/*
 * Form with one username field and Search/Cancel commands, both handled by the caller's listener.
 * A blank username searches all users, as the info text says.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchUserForm extends Form {
	Command searchCommand = new Command("Search", Command.OK, 0);
	Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	TextField usernameField = new TextField("Username", "", 128, TextField.ANY);
	
	public SearchUserForm(CommandListener listener) {
		super("Search users");
		
		String info = "If you want to search any user, leave Username field blank.";
		
		append(info);
		
		addCommand(searchCommand);
		addCommand(cancelCommand);
		
		// Appended after the info text, so the field appears below it.
		append(usernameField);
		
		setCommandListener(listener);
	}
}
