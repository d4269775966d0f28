/**
 * Plain holder for a stored message: the contact's name, the message text, whether it came in,
 * and its record ID.
 */
public final class DialogMessage
{
	String contact;
	String message;
	boolean incoming;
	int recordId;
	
	public DialogMessage(String contact, String message, boolean incoming, int recordId)
	{
		this.contact = contact;
		this.message = message;
		this.incoming = incoming;
		this.recordId = recordId;
	}
}
