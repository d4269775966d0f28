import java.io.IOException;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other side of a job: a link to the server, the relay or the app's peer port, speaking the wire
 * protocol with the project's own Packet, PacketReader and PacketWriter.
 */
final class Wire implements StatusListener
{
    final String name;
    final Socket socket;
    private final PacketWriter writer;
    /**
     * The reader thread fills this queue and expect drains it.
     */
    private final LinkedBlockingQueue received = new LinkedBlockingQueue();
    /** The types of all packets received, in order. */
    final Vector seen = new Vector();

    Wire(String name, String host, int port) throws IOException
    {
        this.name = name;
        socket = new Socket(host, port);
        new Thread(new PacketReader(this, socket.getInputStream())).start();
        writer = new PacketWriter(this, socket.getOutputStream());
        new Thread(writer).start();
    }

    /** A new user, signed up and signed in on the chat server. */
    static Wire user(String prefix) throws Exception
    {
        // App.name gives each run its own user name on the chat server's port 14081.
        Wire w = new Wire(App.name(prefix), "messenger.example", 14081);
        // Before the account exists, the sender is written as "noone".
        w.send("noone>create_user>server:" + w.name + ",pw;");
        w.expect(">create_user_answer>");
        w.send("noone>authorize>server:" + w.name + ",pw;");
        w.expect(">authorize_answer>");
        return w;
    }

    void send(String type)
    {
        send(type, new byte[0]);
    }

    void send(String type, byte[] payload)
    {
        writer.enqueue(new Packet(type, payload));
    }

    /** Sends a request to the server as this user, e.g. request("add_contact", "bob,0"). */
    void request(String action, String args)
    {
        send(name + ">" + action + ">server:" + args + ";");
    }

    /** Waits for the next packet whose type holds the text, passing over the others. */
    Packet expect(String part) throws InterruptedException
    {
        // The 20 s deadline covers the whole wait, not each packet. Packets that do not match are
        // removed from the queue and are lost to later calls.
        long end = System.currentTimeMillis() + 20000;
        for (Packet p; (p = (Packet) received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (p.type.indexOf(part) != -1) return p;
        throw new AssertionError(name + " got no packet with " + part);
    }

    void close() throws IOException
    {
        writer.close();
        socket.close();
    }

    public void onPacketReceived(Packet packet)
    {
        // seen keeps every type, including packets that expect passes over.
        seen.addElement(packet.type);
        received.add(packet);
    }

    public void onPacketSent(Packet packet) { }

    public void onReaderEnded() { }

    public void onLinkError(Exception error) { }
}
