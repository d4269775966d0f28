import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Represents a socket stream connection to remote host.
 */
public final class ChatConnection
    implements StatusListener, ConnectionListener
{
    String userName;
    private String ownName;
    private InputStream input;
    private OutputStream output;
    private StreamConnection connection;

    private ChatClient listener;
    /**
     * States used here: 0 disconnected, 1 connected, 3 waiting with queued packets, 4 and 5
     * repeated errors after waiting, 6 and 7 a second waiting path, and 8 ready, which flushes the
     * queue.
     */
    int state = 0;
    private int bufferSize = 10 * 1024;

    // Queue of outgoing packets
    PacketWriter writer;
    Vector pendingPackets = new Vector();

    /**
     * Creates authorized connection, waiting to be established
     */
    public ChatConnection(String userName, String ownName, ChatClient listener)
    {
        this.userName = userName;
        this.ownName = ownName;
        this.listener = listener;
    }

    /**
     * Creates authorized connection from existing socket
     * @param connection the connection to use
     */
    public ChatConnection(String userName, String ownName, StreamConnection connection,
                          ChatClient listener)
        throws IOException
    {
        this.userName = userName;
        this.ownName = ownName;
        this.listener = listener;
        this.connection = connection;

        this.input = this.connection.openInputStream();
        this.output = this.connection.openOutputStream();

        this.state = 1;

        //
        // Prepare input stream to get packets from server
        //
        Runnable reader = new PacketReader(this, input);

        createThread("Reader", reader).start();

        //
        // Prepare output stream to send packets to server
        //
        writer = new PacketWriter(this, output);

        createThread("Writer", writer).start();
    }

    /**
     * Enqueues specified packet to be sent to server.
     * @param packet the outgoing packet
     */
    public final void send(Packet packet)
    {
        // Append packet to the queue if connection is being established
        if (writer == null)
        {
            pendingPackets.addElement(packet);
            setState(3);
        }
        else
        {
            writer.enqueue(packet);
        }
    }

    /**
     * Sets current connection state.
     * @param state the new state to set
     */
    private void setState(int state)
    {
        // Take action only if state has ben actually changed
        if (this.state != state)
        {
            this.state = state;
            // Entering 8 sends the queued packets once: they move out of pendingPackets first, so
            // a later entry doesn't send them again, and one that send() queues again while no
            // writer exists yet waits in the new vector.
            if (state == 8)
            {
                Vector queued = pendingPackets;
                pendingPackets = new Vector();
                sendAll(queued);
            }

            // The listener is notified only on a real change of state.
            listener.onUserStatusChanged(this);
        }
    }

    /**
     * Connects to the remote host.
     * @param address the remote host address
     * @param port on which to connect
     */
    public final void connect(String address, int port)
    {
        // Uses the user name as the message echoed to onConnected, with a 4 s timeout.
        TimedConnectionOpener.open(address, port, this, userName, 4000);
    }

    /**
     * Closes a socket connection.
     */
    public final void disconnect()
    {
        if (writer != null)
        {
            writer.close();
            // Packets sent from now on wait in pendingPackets for the next link.
            writer = null;
        }

        try
        {
            if (input != null)
            {
                input.close();
                input = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (output != null)
            {
                output.close();
                output = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (connection != null)
            {
                connection.close();
                connection = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The state goes to 0 even if closing any stream failed; each close is tried separately so
        // one failure does not skip the rest.
        setState(0);
    }

    public final void onReaderEnded()
    {
        setState(0);
    }

    public final void onPacketSent(Packet packet)
    {
    }

    public final void onPacketReceived(Packet packet)
    {
        System.out.println(packet.type);

        // Control messages start with '!'
        if (packet.type.startsWith("!"))
        {
            // Control packets are comma-separated; "!authorize" carries the name given by the
            // server in the second field.
            String[] options = ChatClient.split(packet.type, ",");
            if (options[0].equals("!connected"))
            {
                setState(8);
            }
            else if (options[0].equals("!authorize"))
            {
                setState(8);
                String oldName = userName;
                // The name is replaced before the listener is called, and the listener gets the
                // old name.
                userName = options[1];

                listener.onUserAuthorized(this, oldName);
            }
        }
        else
        {
            listener.onUserMessage(this, packet);
        }
    }

    public final void onLinkError(Exception error)
    {
        error.printStackTrace();
        disconnect();
    }

    public final void onConnected(String message, SocketConnection connection)
    {
        try
        {
            // Turns off the send delay and sets 10 KB socket buffers before the streams are
            // opened.
            connection.setSocketOption(SocketConnection.DELAY, 0);
            connection.setSocketOption(SocketConnection.SNDBUF, bufferSize);
            connection.setSocketOption(SocketConnection.RCVBUF, bufferSize);

            System.out.println("Connected to " + message);

            //
            // Prepare output stream to send packets to server
            //
            output = connection.openDataOutputStream();

            //
            // Prepare input stream to get packets from server
            //
            input = connection.openDataInputStream();
            createThread("Reader", new PacketReader(this, input)).start();

            writer = new PacketWriter(this, output);

            createThread("Writer", writer).start();

            // The authorize packet holds this user's name and the peer's as plain comma-separated
            // text, so a comma in either would shift the fields.
            Packet authPacket = new Packet("!authorize," + ownName + "," + userName);
            writer.enqueue(authPacket);

            // Update interface with appropriate connection state
            if (state == 3)
            {
                setState(8);
            }
            else if (state == 6)
            {
                setState(8);
            }
            else
            {
                setState(1);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A link that fails while it is set up is closed, with the output stream it already
            // opened, and counts as a failed connect.
            try
            {
                if (output != null)
                {
                    output.close();
                    output = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                connection.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            onError(ex);
        }
    }

    /**
     * Errors move the state step by step: 3→4→5→0 and 6→7. Any other state stays as it is.
     */
    public final void onError(Exception error)
    {
        if (state == 3)
        {
            setState(4);
        }
        else if (state == 6)
        {
            setState(7);
        }
        else if (state == 4)
        {
            setState(5);
        }
        else if (state == 5)
        {
            setState(0);
        }
    }

    private static Thread createThread(String name, Runnable target)
    {
        return new Thread(target, name);
    }

    /**
     * Sends each packet in the given vector through send(), so they are queued again if no writer
     * exists yet.
     */
    public final void flushPending(Vector pendingPackets)
    {
        sendAll(pendingPackets);
    }

    private void sendAll(Vector sendItems)
    {
        Enumeration e = sendItems.elements();
        while (e.hasMoreElements())
        {
            send((Packet) e.nextElement());
        }
    }

}
