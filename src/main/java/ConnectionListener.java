/*
 * Callbacks for a connection attempt: either the opened socket with its username, or the error.
 */
import javax.microedition.io.SocketConnection;

public interface ConnectionListener {
	void onConnected(String username, SocketConnection socket);
	void onError(Exception exc);
}
