/*
 * List screen that shows each file transfer as its file name and percent done. It is rebuilt from
 * ChatClient.getFileTransfers() on each transfer event, so a row's index matches its index in
 * items, and the listener can map a selection to a transfer. Stop is the select command and stays
 * only while there are rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

public final class FileTransferList extends List {
	Command stopCommand = new Command("Stop", Command.ITEM, 0);
	Command backCommand = new Command("Back", Command.BACK, 0);
	private ChatClient transfers;
	/**
	 * The last vector read from ChatClient, in display order.
	 */
	Vector items = new Vector();
	
	public FileTransferList(ChatClient transfers, CommandListener listener) {
		super("File transfers", List.IMPLICIT);
		this.transfers = transfers;
		
		addCommand(backCommand);
		
		// Stop is the implicit select action. refreshList removes it whenever the list is empty.
		setSelectCommand(stopCommand);
		setCommandListener(listener);
	}
	
	public final void onTransferStarted() {
		refreshList();
	}
	
	public final void onTransferUpdated() {
		refreshList();
	}
	
	public final void onTransferFinished() {
		refreshList();
	}
	
	public final void onTransferAborted() {
		refreshList();
	}
	
	private void refreshList() {
		// Every row is dropped and re-added, so repeated events never duplicate rows.
		this.deleteAll();
		items = transfers.getFileTransfers();
		for (int i = 0; i < items.size(); i++) {
			ContactInfo transfer = (ContactInfo) items.elementAt(i);
			// Percent is position*100/size, e.g. 30 of 120 gives 25; a zero size shows 0 so nothing
			// is divided by zero.
			append((transfer.fileName + " " + (transfer.size == 0 ? 0 : transfer.position * 100 / transfer.size) + "%"), null);
		}
		if (items.size() > 0) {
			addCommand(stopCommand);
		} else {
			removeCommand(stopCommand);
		}
	}
}
