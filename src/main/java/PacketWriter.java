import java.io.OutputStream;
import java.util.Vector;

public final class PacketWriter implements Runnable {
	private final Vector queue;
	private boolean closed;
	private OutputStream output;
	private StatusListener listener;

	public PacketWriter(StatusListener sl, OutputStream o) {
		queue = new Vector();
		this.output = o;
		this.listener = sl;
	}

	/**
	 * Each packet goes out as: length of the type-length digits, the type length as decimal ASCII,
	 * the same pair for the payload length, then the type bytes and the payload. A single write()
	 * sends only the low byte, so each digit string must stay under 256 chars.
	 */
	public final void run() {
		try {
			for (Packet packet; (packet = dequeue()) != null;) {
				byte[] typeBytes = Utf8Codec.encodeUtf8(packet.type);
				byte[] typeLengthBytes = String.valueOf(typeBytes.length).getBytes();
				byte[] payloadLengthBytes = String.valueOf(packet.payload.length).getBytes();
				output.write(typeLengthBytes.length);
				output.write(typeLengthBytes);
				output.write(payloadLengthBytes.length);
				output.write(payloadLengthBytes);
				output.write(typeBytes);
				output.write(packet.payload);
				output.flush();
				// The listener is told only after the flush succeeds. Any I/O error ends the
				// thread and the rest of the queue stays unsent.
				listener.onPacketSent(packet);
			}
		} catch (Exception e) {
			listener.onLinkError(e);
		}
	}

	public final void enqueue(Packet packet) {
		synchronized (queue) {
			queue.addElement(packet);
			queue.notify();
		}
	}

	/**
	 * Blocks while the queue is empty and returns null once close() has been called, even if
	 * packets are still queued. A close() made while a packet was being sent is seen here too.
	 */
	private Packet dequeue() throws InterruptedException {
		synchronized (queue) {
			while (queue.isEmpty() && !closed) {
				queue.wait();
			}
			if (closed) {
				return null;
			} else {
				Packet packet = (Packet) queue.elementAt(0);
				queue.removeElementAt(0);
				return packet;
			}
		}
	}

	public final Vector getQueue() {
		return queue;
	}
	
	public final void close()
	{
		synchronized (queue)
		{
			closed = true;
			queue.notify();
		}
	}
}
