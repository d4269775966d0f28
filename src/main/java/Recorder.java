/**
 * Reads voice in chunks. read() commits and closes the current recording, returns its bytes and
 * starts a new recording. On error it clears pendingChunks and returns null.
 */
public final class Recorder extends AudioRecorder
{
	public Recorder(PlayerListener2 listener)
	{
		super(listener);
	}

	public final byte[] read()
	{
		try
		{
			recordControl.commit();
			recorder.stop();
			recorder.close();

			byte[] bytes = recordStream.toByteArray();
			startRecording();
			return bytes;
		}
		
		catch (Exception e)
		{
			pendingChunks.removeAllElements();
			e.printStackTrace();
			return null;
		}
	}
}
