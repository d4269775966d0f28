/*
 * Hides the loading screen when its Cancel command is chosen and ignores other commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class LoadingCommandListener implements CommandListener {
	public final void commandAction(Command c, Displayable d) {
		if (c == LoadingScreen.getCancelCommand()) LoadingScreen.hide();
	}
}
