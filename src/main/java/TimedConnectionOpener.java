import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Establishes a socket connection with specified timeout.
 */
public final class TimedConnectionOpener
    implements Runnable, Refreshable
{
    private String host;
    private int port;
    private ConnectionListener callback;
    private boolean done = false;
    private String message;
    private Timer timer = new Timer();

    private TimedConnectionOpener(String host, int port, ConnectionListener callback, String message, int timeout)
    {
        this.port = port;
        this.callback = callback;
        this.host = host;
        this.message = message;

        // Starts the timeout clock at construction; when it fires, refresh() reports a timeout
        // unless the connect has already finished.
        timer.schedule(new PollTimerTask(this), timeout);
    }

    /**
     * True only for the first of success, error and timeout, which also ends the timeout clock;
     * the check and the set are one step, so the connect and the timer can't both pass.
     */
    private synchronized boolean finish()
    {
        timer.cancel();
        boolean first = !done;
        done = true;
        return first;
    }

    public final void run()
    {
        try
        {
            SocketConnection socket = (SocketConnection) Connector.open("socket://" + host + ":" + port);

            // The done flag makes exactly one of success, error or timeout reach the callback; a
            // socket that opens after the timeout is closed instead.
            if (finish())
            {
                callback.onConnected(message, socket);
            }
            else
            {
                socket.close();
            }
        }
        catch (Exception e)
        {
            if (finish())
            {
                callback.onError(e);
            }
        }
    }

    public final void refresh()
    {
        if (finish())
        {
            callback.onError(new Exception("Timeout expired"));
        }
    }

    /**
     * Opens on a new thread so the caller never blocks; the timeout is in milliseconds.
     */
    public static void open(String host, int port, ConnectionListener callback, String message, int timeout)
    {
        new Thread(new TimedConnectionOpener(host, port, callback, message, timeout)).start();
    }

}
