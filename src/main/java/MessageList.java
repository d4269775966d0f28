import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Messages are kept newest first, so list index i matches messages element i.
 */
public final class MessageList extends List {
	Command openCommand = new Command("Open", Command.ITEM, 0);
	Command deleteCommand = new Command("Delete", Command.ITEM, 2);
	Command clearCommand = new Command("Clear All", Command.ITEM, 3);
	Command backCommand = new Command("Back", Command.BACK, 0);
	Image arrowUpImage, arrowDownImage;
	Vector messages = new Vector();
	String username;
	
	public MessageList(CommandListener listener) {
		super("Messages", List.IMPLICIT);
		
		try {
			arrowUpImage = Image.createImage(this.getClass().getResourceAsStream("/arrowUp.png"));
			arrowDownImage = Image.createImage(this.getClass().getResourceAsStream("/arrowDown.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		addCommand(deleteCommand);
		addCommand(clearCommand);
		addCommand(backCommand);
		addCommand(openCommand);
		
		setSelectCommand(openCommand);
		setCommandListener(listener);
	}
	
	public final void addMessage(String contact, String message, boolean incoming) {
		// Newest message goes to the top and is selected.
		insert(0, contact, incoming ? arrowDownImage : arrowUpImage);
		setSelectedIndex(0, true);
		final DialogMessage msg = new DialogMessage(contact, message, incoming, -1);
		try {
			// Each user has a separate store; username must be set before this call.
			RecordStore recordStore = RecordStore.openRecordStore((username.toLowerCase() + "CallOverMessages"), true);
			try {
				// The record is a flag character, the contact's name, a comma, then the message. The
				// name holds no comma, so it ends at the first comma on load and the message may
				// hold commas.
				final byte[] encoded = Utf8Codec.encodeUtf8((msg.incoming ? "1" : "0") + msg.contact + "," + msg.message);
				// The returned record ID is kept so the message can later be deleted.
				msg.recordId = recordStore.addRecord(encoded, 0, encoded.length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		messages.insertElementAt(msg, 0);
	}
	
	/**
	 * Shows the stored messages of the given user. Record IDs grow as messages are added, so a
	 * higher ID is newer and goes nearer the top.
	 */
	public final void LoadMessages(String username) {
		this.username = username;
		deleteAll();
		messages.removeAllElements();
		Vector stored = loadMessages();
		for (int i = 0; i < stored.size(); i++) {
			DialogMessage msg = (DialogMessage)stored.elementAt(i);
			int index = 0;
			while (index < messages.size() && ((DialogMessage)messages.elementAt(index)).recordId > msg.recordId) index++;
			messages.insertElementAt(msg, index);
			insert(index, msg.contact, msg.incoming ? arrowDownImage : arrowUpImage);
		}
	}
	
	/**
	 * Removes every message from the list and the user's record store.
	 */
	public final void clear() {
		deleteAll();
		messages.removeAllElements();
		try {
			RecordStore.deleteRecordStore(username.toLowerCase() + "CallOverMessages");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the selected message from the list and from the store, by its record ID.
	 */
	public final void delete() {
		int index = getSelectedIndex();
		DialogMessage msg = (DialogMessage)messages.elementAt(index);
		delete(index);
		messages.removeElementAt(index);
		try {
			RecordStore recordStore = RecordStore.openRecordStore((username.toLowerCase() + "CallOverMessages"), true);
			recordStore.deleteRecord(msg.recordId);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final String getSelectedMessageText() {
		String message = "";
		if (getSelectedIndex() != -1) {
			message = ((DialogMessage)messages.elementAt(getSelectedIndex())).message;
		}
		return message;
	}
	
	/**
	 * Uses a second enumeration over the same store only to read IDs, moving it in step with the
	 * data.
	 */
	public final Vector loadMessages() {
		final Vector msgs = new Vector();
		String tmpString;
		int commaIndex;
		try {
			RecordStore recordStore = RecordStore.openRecordStore((username.toLowerCase() + "CallOverMessages"), true);
			RecordEnumeration enum1 = recordStore.enumerateRecords(null, null, false);
			RecordEnumeration enum2 = recordStore.enumerateRecords(null, null, false);
			while (enum1.hasNextElement()) {
				final byte[] data = enum1.nextRecord();
				final int id = enum2.nextRecordId();
				tmpString = Utf8Codec.decodeUtf8(data);
				commaIndex = tmpString.indexOf(',');
				// Turns the stored record back into a message: the flag comes from the first
				// character, the contact's name up to the first comma and the message after it.
				msgs.addElement(new DialogMessage(tmpString.substring(1, commaIndex), tmpString.substring(commaIndex + 1, tmpString.length()), tmpString.charAt(0) == '1', id));
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msgs;
	}
}
