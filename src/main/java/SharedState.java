/**
 * Process-wide mode number and payload, replaced together by setState; mode starts at 1.
 */
public final class SharedState
{
	private static int mode = 1;
	private static Object payload = null;
	
	public static Object getPayload()
	{
		return payload;
	}
	
	public static int getMode()
	{
		return mode;
	}
	
	public static void setState(int m, Object p)
	{
		mode = m;
		payload = p;
	}
}
