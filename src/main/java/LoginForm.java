/*
 * Sign-in and sign-up form. It passes credentials to AuthorizeListener with a mode and keeps the
 * username, password and remember flag in three RecordStores of one record each. autoSignIn signs
 * in with the stored credentials when the stored flag is 1. Sign-up mode adds a repeat-password
 * field. Both layouts keep the item to remove at index 2: the remember choice in sign-in mode and
 * the repeat field in sign-up mode.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class LoginForm extends Form implements CommandListener {
	private boolean signingUp = false;
	private AuthorizeListener authorizer;
	private MessageScreenController dialogs;
	private Command signInCommand = new Command("Sign in", Command.ITEM, 0);
	private Command signUpCommand = new Command("Sign up", Command.ITEM, 1);
	private Command aboutCommand = new Command("About", Command.ITEM, 3);
	private Command cancelCommand = new Command("Cancel", Command.ITEM, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);
	private ChoiceGroup rememberChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
	TextField usernameField = new TextField("Username", "", 128, TextField.ANY);
	TextField passwordField = new TextField("Password", "", 128, TextField.PASSWORD);
	private TextField repeatPasswordField = new TextField("Repeat password", "", 128, TextField.PASSWORD);
	
	public LoginForm(AuthorizeListener authorizer, MessageScreenController dialogs) {
		super("Sign in");
		
		rememberChoice.append("Remeber me", null);
		setCommandListener(this);
		addCommand(signInCommand);
		addCommand(signUpCommand);
		addCommand(aboutCommand);
		addCommand(exitCommand);
		append(usernameField);
		append(passwordField);
		append(rememberChoice);
		
		this.authorizer = authorizer;
		this.dialogs = dialogs;
		
		// Prefills the last saved username, or leaves it empty if none is stored.
		usernameField.setString(loadUsername());
	}
	
	public final void autoSignIn() {
		// 1 - sign in
		if (loadAutoLogin()) authorizer.Authorize(1, usernameField.getString(), loadPassword());
	}
	
	/**
	 * Returns the first enumerated record as text. It returns "" when the store is empty or any
	 * store call throws.
	 */
	private static String loadUsername() {
		String username = "";
		
		try {
			RecordStore recordStore = RecordStore.openRecordStore("CallOverLogin", true);
			
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return username;
			} else {
				// Decoded with the platform default encoding, the same one getBytes uses in
				// saveUsername.
				username = new String(recordStore.enumerateRecords(null, null, false).nextRecord());
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return username;
	}
	
	/**
	 * Adds the record the first time, then overwrites the first enumerated record, so the store
	 * keeps a single entry.
	 */
	private static void saveUsername(String username) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("CallOverLogin", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(username.getBytes(), 0, username.getBytes().length);
			} else {
				recordStore.setRecord(recordStore.enumerateRecords(null, null, false).nextRecordId(), username.getBytes(), 0, username.getBytes().length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String loadPassword() {
		String pasword = "";
		
		try {
			RecordStore recordStore = RecordStore.openRecordStore("CallOverPassword", true);
			
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return pasword;
			} else {
				pasword = new String(recordStore.enumerateRecords(null, null, false).nextRecord());
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pasword;
	}
	
	static void savePassword(String password) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("CallOverPassword", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(password.getBytes(), 0, password.getBytes().length);
			} else {
				recordStore.setRecord(recordStore.enumerateRecords(null, null, false).nextRecordId(), password.getBytes(), 0, password.getBytes().length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when a record exists and its first byte is 1.
	 */
	private static boolean loadAutoLogin() {
		boolean auto = false;
		
		try {
			RecordStore recordStore = RecordStore.openRecordStore("CallOverAutomaticLogin", true);
			
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return false;
			} else {
				auto = recordStore.enumerateRecords(null, null, false).nextRecord()[0] == 1;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return auto;
	}
	
	public final void saveAutoLogin(boolean auto) {
		try {
			// Ticks the checkbox too, so the form matches what is stored.
			rememberChoice.setSelectedIndex(0, auto);
			RecordStore recordStore = RecordStore.openRecordStore("CallOverAutomaticLogin", true);
			
			if (recordStore.getNumRecords() == 0) {
				// Stored as a single byte: 1 for on, 0 for off.
				recordStore.addRecord(auto ? new byte[]{1} : new byte[]{0}, 0, 1);
			} else {
				recordStore.setRecord(recordStore.enumerateRecords(null, null, false).nextRecordId(), auto ? new byte[]{1} : new byte[]{0}, 0, 1);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Authorize modes: 0 - exit, 1 - sign in, 2 - sign up
	public final void commandAction(Command c, Displayable d) {
		// Username, remember flag and password are saved right after the Authorize call, without
		// waiting for any result.
		if (c == signInCommand) {
			authorizer.Authorize(1, usernameField.getString(), passwordField.getString());
			saveUsername(usernameField.getString());
			saveAutoLogin(rememberChoice.isSelected(0));
			savePassword(passwordField.getString());
		} else if (c == exitCommand) {
			authorizer.Authorize(0, null, null);
		} else if (c == signUpCommand) {
			// The first Sign up press only switches the layout. A press in sign-up mode submits if
			// both passwords match.
			if (signingUp) {
				if (!passwordField.getString().equals(repeatPasswordField.getString())) {
					dialogs.showMessage("Passwords doesn't match", "Call Over", this, true, null, false);
				} else {
					authorizer.Authorize(2, usernameField.getString(), passwordField.getString());
					signingUp = false;
					setTitle("Login");
					// Removes the repeat field at index 2, leaving the remember choice there
					// again.
					this.delete(2);
					removeCommand(cancelCommand);
					addCommand(signInCommand);
					saveUsername(usernameField.getString());
					saveAutoLogin(rememberChoice.isSelected(0));
					savePassword(passwordField.getString());
				}
			} else {
				switchToSignUp();
			}
			// Runs after every Sign up press, including the one that only switches the layout.
			saveUsername(usernameField.getString());
		} else if (c == cancelCommand) {
			signingUp = false;
			setTitle("Authorization");
			this.delete(2);
			removeCommand(cancelCommand);
			addCommand(signInCommand);
		} else if (c == aboutCommand) {
			dialogs.showMessage("Example Studio LLC (c) 2010", "Call Over", this, true, null, true);
		}
	}
	
	/**
	 * Removing the remember choice at index 2 and re-appending it puts the repeat field above it.
	 */
	public final void switchToSignUp() {
		signingUp = true;
		setTitle("Sign up");
		this.delete(2);
		append(repeatPasswordField);
		append(rememberChoice);
		removeCommand(signInCommand);
		addCommand(cancelCommand);
		repeatPasswordField.setString("");
	}
}
