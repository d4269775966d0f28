/*
 * Listens for incoming socket connections on a port on its own thread. run opens the server
 * socket, passes it to the listener, then loops forever handing each accepted connection to the
 * listener. The loop ends only by an exception; stop closes the socket to end it without calling
 * the listener's shutdown.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

public final class ServerSocketListener
    implements Runnable
{
    private int port;
    private SocketListener listener;
    private boolean stopped = false;

    private ServerSocketConnection serverConnection;

    public ServerSocketListener(int port, SocketListener listener)
    {
        this.port = port;
        this.listener = listener;
    }

    public final void run()
    {
        try
        {
            String connectionString = "socket://:" + port;

            serverConnection = (ServerSocketConnection) Connector.open(connectionString);

            listener.handleServer(serverConnection);

            // acceptAndOpen blocks until a peer connects; closing the server socket in stop makes
            // it throw.
            for ( ;; )
            {
                StreamConnection dc = serverConnection.acceptAndOpen();
                listener.handleStream(dc);
            }
        }
        catch (Exception ex)
        {
            //exception or close
            if (!stopped)
            {
                // Open or accept failures not caused by stop are reported through shutdown.
                listener.shutdown();
            }
        }
    }

    public final synchronized void stop()
    {
        try
        {
            if (serverConnection != null)
            {
                // The flag is set before closing, so the exception the close raises in run is
                // taken as a stop and not a failure.
                stopped = true;
                serverConnection.close();
                serverConnection = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
