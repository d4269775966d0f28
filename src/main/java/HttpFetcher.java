/*
 * Downloads a URL on its own thread and reports the bytes or an error once through a callback,
 * tagged with the caller's tag. A timer started in the constructor calls refresh when it expires.
 * The fetch and the timer race through finish, and only the first caller delivers a result.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches remote content with specified URL.
 */
public final class HttpFetcher
    implements Runnable, Refreshable
{
    private ResultCallback callback;
    private HttpConnection connection;
    private String url;
    private boolean done = false;
    private String tag;
    private Timer timer = new Timer();

    private HttpFetcher(ResultCallback callback, String url, int timeout, String tag)
    {
        this.callback = callback;
        this.url = url;
        this.tag = tag;

        // PollTimerTask calls refresh when the delay runs out, unless finish has cancelled the
        // timer first.
        timer.schedule(new PollTimerTask(this), timeout);
    }

    /**
     * True only for the first of success, error and timeout, which also ends the timeout clock;
     * the check and the set are one step, so the fetch and the timer can't both pass.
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
            connection = (HttpConnection) Connector.open(url);

            DataInputStream input = new DataInputStream(connection.openInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int current;
            // Reads byte by byte until end of stream, collecting everything in memory.
            while ( (current = input.read()) != -1)
            {
                baos.write(current);
            }

            input.close();
            connection.close();

            if (finish())
            {
                callback.Result(baos.toByteArray(), null, tag);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            if (finish())
            {
                callback.Result(null, ex.getMessage(), tag);
            }
        }
    }

    public final void refresh()
    {
        if (finish())
        {
            try
            {
                // Closes the connection the fetch thread may still be reading from; the fetch's
                // own result is then dropped by finish.
                connection.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            callback.Result(null, "Timeout Expired", tag);
        }
    }

    public static void fetch(ResultCallback callback, String url, int timeout, String tag)
    {
        // The fetch runs on a new thread with a 45000 ms limit before refresh reports "Timeout
        // Expired".
        HttpFetcher fetcher = new HttpFetcher(callback, url, 45000, tag);
        new Thread(fetcher).start();
    }
}
