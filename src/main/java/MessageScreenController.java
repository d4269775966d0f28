/*
 * Shows one dialog form at a time, a message, a Yes/No question or a reply prompt, and queues the
 * rest as DialogRequest objects to replay in arrival order. The form field marks whether a dialog
 * is open. commandAction restores the saved screen, reports the choice and the attached object to
 * the ResponseListener, then shows the next queued request, except after Reply.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class MessageScreenController implements CommandListener
{
	private Display display;
	private Command okCommand = new Command("OK", Command.OK, 0);
	private Command yesCommand = new Command("Yes", Command.OK, 0);
	private Command copyCommand = new Command("Copy", Command.ITEM, 1);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	private Command noCommand = new Command("No", Command.CANCEL, 0);
	private Command replyCommand = new Command("Reply", Command.OK, 0);

	private ResponseListener callback;
	
	/**
	 * Appended at the end and taken from index 0, so first in, first out.
	 */
	private Vector pending = new Vector(); // of DialogRequests
	
	/**
	 * Non-null while a dialog is shown; the show methods queue instead of displaying until
	 * commandAction clears it.
	 */
	Form form = null;

	private Object pendingData;
	private String currentMessage;
	private String currentTitle;
	
	/**
	 * Screen restored on dismissal; for a replayed request it is the screen given to
	 * showNextPending.
	 */
	private Displayable returnScreen;
	public MessageScreenController(Display d, ResponseListener callback)
	{
		this.callback = callback;
		this.display = d;
	}
	
	private void updateTitle()
	{
		// With requests waiting behind an open 'Error' form its title reads 'Error *', and the
		// plain title returns once the queue is empty.
		if (form == null) return;
		if (pending.isEmpty())
		{
			form.setTitle(this.currentTitle);
		} else {
			form.setTitle(this.currentTitle + " *");

		}
	}
        
	/**
	 * A new form is shown only when none is open and blocking is true; otherwise the request is
	 * queued and returnScreen is ignored. copyable adds the Copy command.
	 */
	public final void showMessage(String text, String title, Displayable returnScreen, boolean blocking, Object obj, boolean copyable) {
		if (form == null && blocking)
		{
			Form form = new Form(title, new Item[] {new StringItem(null, text)});
			this.returnScreen = returnScreen;
			this.form = form;
			form.setCommandListener(this);
			form.addCommand(okCommand);
			if (copyable) form.addCommand(copyCommand);
			display.setCurrent(form);
			pendingData = obj;
			currentMessage = text;
			currentTitle = title;
		}
		else {
			DialogRequest req = new DialogRequest(this, title, text, false, false, obj, copyable);
			pending.addElement(req);
		}
		// Runs on both paths so an open form gets its marker as soon as a request is queued behind
		// it.
		updateTitle();
	}
        
	public final void showYesNo(String text, String title, Displayable returnScreen, boolean blocking, Object obj) {
		if (form == null && blocking)
		{
			Form form = new Form(title, new Item[] {new StringItem(null, text)});
			this.returnScreen = returnScreen;
			this.form = form;
			form.setCommandListener(this);
			form.addCommand(yesCommand);
			form.addCommand(noCommand);
			display.setCurrent(form);
			pendingData = obj;
			currentMessage = text;
			currentTitle = title;
		}
		else {
			// yesNo true makes showNextPending replay this request as a Yes/No prompt.
			DialogRequest req = new DialogRequest(this, title, text, true, false, obj, false);
			pending.addElement(req);
		}
		updateTitle();
	}
	
	public final void showReplyPrompt(String text, String title, Displayable returnScreen, boolean blocking, boolean copyable) {
		if (form == null && blocking)
		{
			Form form = new Form(title, new Item[] {new StringItem(null, text)});
			this.returnScreen = returnScreen;
			this.form = form;
			form.setCommandListener(this);
			form.addCommand(okCommand);
			if (copyable) form.addCommand(copyCommand);
			form.addCommand(replyCommand);
			display.setCurrent(form);
			pendingData = null;
			currentMessage = text;
			currentTitle = title;
		}
		else {
			// reply true makes showNextPending replay this request as a reply prompt.
			DialogRequest req = new DialogRequest(this, title, text, false, true, null, copyable);
			pending.addElement(req);
		}
		updateTitle();
	}

	
	public final void commandAction(Command c, Displayable d) {
		if (c == copyCommand)
		{
			// Copy keeps the form open and stores the text in SharedState under mode 2.
			SharedState.setState(2, currentMessage);
			return;
		}
		display.setCurrent(returnScreen);
		if (c == okCommand || c == yesCommand)
		{
			callback.Command(true, pendingData);
		}
		else if (c == cancelCommand || c == noCommand)
		{
			callback.Command(false, pendingData);
		} else if (c == replyCommand)
		{
			callback.Reply(currentTitle);
			// After Reply the queue is not advanced; the next request waits for a later
			// showNextPending call.
			form = null;
			return;
		}
		form = null;
		showNextPending(returnScreen);
	}
	
	public final void showNextPending(Displayable returnScreen)
	{
		// An open dialog is just brought back to the front.
		if (form != null)
		{
			display.setCurrent(form);
			return;
		}
		if (pending.isEmpty()) return;
		DialogRequest req = (DialogRequest)(pending.elementAt(0));
		// Removed before display, and replayed with blocking true while no form is open, so it
		// shows at once instead of being queued again.
		pending.removeElementAt(0);
		if (req.yesNo)
			showYesNo(req.message, req.title, returnScreen, true, req.attachment);
		else if (req.reply)
			showReplyPrompt(req.message, req.title, returnScreen, true, req.copyable);
		else
			showMessage(req.message, req.title, returnScreen, true, req.attachment, req.copyable);
	}
}
