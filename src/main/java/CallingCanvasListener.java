public interface CallingCanvasListener
{
	/**
	 * Called when the calling screen is dismissed.
	 */
	void CallingCanvasClose();
	/**
	 * accepted tells whether the incoming call is accepted or rejected.
	 */
	void CallingCanvasAnswer(boolean accepted);
}
