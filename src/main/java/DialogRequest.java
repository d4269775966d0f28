/**
 * Value holder for one dialog's title, message, yes/no and reply flags, attachment and copyable
 * flag.
 */
final class DialogRequest {
	String title;
	String message;
	boolean yesNo;
	boolean reply;
	Object attachment;
	boolean copyable;
	
	public DialogRequest(MessageScreenController dialogs, String title, String message, boolean yesNo, boolean reply, Object attachment, boolean copyable) {
		this.title = title;
		this.message = message;
		this.yesNo = yesNo;
		this.reply = reply;
		this.attachment = attachment;
		this.copyable = copyable;
	}
}
