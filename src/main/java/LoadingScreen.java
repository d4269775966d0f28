/*
 * Static loading screen. show records the display and the screen to return to, then shows a single
 * "Please wait..." form built on first use. hide returns to that screen once per show.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LoadingScreen {
	private static Form loadingForm;
	private static Displayable previousScreen;
	private static Display display;
	private static boolean showing;
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	
	public static void show(Display display, Displayable previousScreen) {
		LoadingScreen.display = display;
		LoadingScreen.showing = true;
		LoadingScreen.previousScreen = previousScreen;
		if (loadingForm == null) {
			loadingForm = new Form("Loading");
			loadingForm.append("Please wait...");
			loadingForm.addCommand(cancelCommand);
			loadingForm.setCommandListener(new LoadingCommandListener());
		}
		display.setCurrent(loadingForm);
	}
	
	public static void hide() {
		// The showing flag makes repeated hides, such as Cancel followed by the caller's own hide,
		// switch screens only once.
		if (!showing) return;
		showing = false;
		display.setCurrent(previousScreen);
	}

	static Command getCancelCommand() {
		return cancelCommand;
	}
}
