/*
 * Form that collects chatroom settings: an exclusive create-or-enter choice, room name, optional
 * password and a member limit. OK and Cancel go to the caller's listener, which reads the
 * package-visible fields directly, since the form handles no commands itself.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class CreateRoomForm extends Form {
	Command okCommand = new Command("OK", Command.OK, 0);
	Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	TextField roomNameField = new TextField("Room name", "", 128, TextField.ANY);
	TextField passwordField = new TextField("Password (Optional)", "", 32, TextField.PASSWORD);
	/**
	 * A DECIMAL field starting at "0", where 0 means no member limit.
	 */
	TextField maxMembersField = new TextField("Max members (0 - no limits)", "0", 32, TextField.DECIMAL);
	/**
	 * Index 0 is create and index 1 is enter, in the order appended below.
	 */
	ChoiceGroup modeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
	
	public CreateRoomForm(CommandListener listener) {
		super("Room setting");
		
		String info = "You can create public chatroom, if you don't set password on it. \n\nIf you want to enter public chatroom, leave \"Room name\" field blank.";
		append(info);
		
		modeChoice.append("Create chatroom", null);
		modeChoice.append("Enter chatroom", null);

		append(modeChoice);
		append(roomNameField);
		append(passwordField);
		append(maxMembersField);
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		
		setCommandListener(listener);
	}
}
