import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

//Listens for incoming connections and processes them
public interface SocketListener
{
    /**
     * Receives the listening server socket so the implementation can accept connections on it.
     */
    void handleServer(ServerSocketConnection serverSocket);
    /**
     * Handles one accepted connection and returns a flag to the caller.
     */
    boolean handleStream(StreamConnection streamConnection);
    void shutdown();
}
