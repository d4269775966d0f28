/**
 * Plain holder for dialog text, title, whether it can be dismissed, and a level.
 */
public final class DialogMessage
{
	String text;
	String title;
	boolean dismissable;
	int level;
	
	public DialogMessage(String text, String title, boolean dismissable, int level)
	{
		this.text = text;
		this.title = title;
		this.dismissable = dismissable;
		this.level = level;
	}
}
