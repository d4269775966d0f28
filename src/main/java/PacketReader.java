import java.io.InputStream;
import java.io.InterruptedIOException;

public final class PacketReader implements Runnable {
	private InputStream input;
	private StatusListener listener;

	public PacketReader(StatusListener sl, InputStream i) {
		this.input = i;
		this.listener = sl;
	}

	/**
	 * Reads packets until one is marked end. A read timeout ends quietly; any other error is also
	 * reported. onReaderEnded runs on every exit path.
	 */
	public final void run() {
		try {
			do {
				Packet p = new Packet();
				p.readFrom(input);
				if (p.end) {
					break;
				}
				listener.onPacketReceived(p);
			} while (true);

			listener.onReaderEnded();
			return;
		} catch (InterruptedIOException ei) {
			listener.onReaderEnded();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			listener.onReaderEnded();
			listener.onLinkError(e);
			return;
		}
	}
}
