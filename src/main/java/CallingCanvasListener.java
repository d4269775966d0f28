public interface CallingCanvasListener
{
	/**
	 * Called when the calling screen is dismissed.
	 */
	void CallingCanvasClose();
	/**
	 * video tells whether the call is answered with video.
	 */
	void CallingCanvasAnswer(boolean video);
}
