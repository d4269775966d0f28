final class DialogRequest {
	String title;
	String message;
	boolean blocking;
	boolean cancelable;
	Object attachment;
	boolean dismissable;
	
	/**
	 * The controller argument is not stored; only the flags and attachment are kept.
	 */
	public DialogRequest(MessageScreenController dialogs, String title, String message, boolean blocking, boolean cancelable, Object attacment, boolean dismissable) {
		this.title = title;
		this.message = message;
		this.blocking = blocking;
		this.cancelable = cancelable;
		this.attachment = attacment;
		this.dismissable = dismissable;
	}
}
