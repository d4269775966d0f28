/**
 * The device's audio: records voice and reads it back in chunks, plays received voice chunks in
 * turn, and plays tones.
 */
public interface VoiceChannel
{
	void stopRecording();
	void write(byte[] chunk);
	void startRecording();
	byte[] read();
	boolean isIdle();
	void playTone(String resource, boolean loop);
	void stopTone();
	void reset();
}
