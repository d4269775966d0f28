/**
 * A voice transport that can be connected as server or client and reads or writes audio chunks.
 */
public abstract interface VoiceChannel
{
	abstract void start();
	abstract void write(byte[] chunk);
	abstract void close();
	abstract byte[] read();
	abstract boolean isOpen();
	abstract void connect(String host, boolean server);
	abstract void flush();
	abstract void reset();
}
