/*
 * Stand-in for the messenger's server, which can't be had: the chat server (port 14081), the
 * relay for peer links (14085) and the version check over HTTP (80), all on this machine's
 * loopback. Users, contacts, rooms, profiles and images are kept in memory while it runs.
 *
 *   java stubs/server/MessengerServer.java [protocolVersion [applicationVersion]]
 *
 * The versions it reports default to what the app ships (CallOver.jad).
 */
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs three loopback listeners, and each accepted socket gets its own thread: chat sessions, a
 * peer relay and a version query answered over HTTP. Chat and relay traffic share one framing, a
 * length-prefixed header string plus a byte payload, and chat headers read as from>action>to:args;
 * with commas between arguments. Client.run parses each packet and calls handle under the server's
 * lock, so only one session at a time changes users, contacts and rooms. A session must sign in
 * before any action other than ping, authorize and create_user. The relay holds the first socket
 * of a named pair until its counterpart arrives, then copies bytes both ways.
 */
public class MessengerServer
{
    static final int CHAT_PORT = 14081;
    static final int RELAY_PORT = 14085;
    static final int HTTP_PORT = 80;

    String protocolVersion;
    String applicationVersion;
    // keyed by lower-case name, as the app keys its peers
    final Map<String, User> users = new HashMap<String, User>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    final List<String> feedback = new ArrayList<String>();
    final Map<String, Socket> relayWaiting = new HashMap<String, Socket>();
    private final List<Closeable> open = new ArrayList<Closeable>();

    public static void main(String[] args) throws IOException
    {
        new MessengerServer(args.length > 0 ? args[0] : "1.0", args.length > 1 ? args[1] : "1.0").start();
        System.out.println("Server stand-in listening on 127.0.0.1 ports " + CHAT_PORT + ", " + RELAY_PORT + " and " + HTTP_PORT);
    }

    public MessengerServer(String protocolVersion, String applicationVersion)
    {
        this.protocolVersion = protocolVersion;
        this.applicationVersion = applicationVersion;
    }

    public synchronized void start() throws IOException
    {
        listen(CHAT_PORT, new Accepted() {
            public void run(Socket socket) throws IOException { new Client(socket).run(); }
        });
        listen(RELAY_PORT, new Accepted() {
            public void run(Socket socket) throws IOException { relay(socket); }
        });
        listen(HTTP_PORT, new Accepted() {
            public void run(Socket socket) throws IOException { http(socket); }
        });
    }

    /** Closes every socket, as a lost network would; what is stored stays for the next start. */
    public synchronized void stop()
    {
        for (Closeable c : open)
            try { c.close(); } catch (IOException ignored) { }
        open.clear();
        relayWaiting.clear();
    }

    interface Accepted { void run(Socket socket) throws IOException; }

    private void listen(int port, final Accepted handler) throws IOException
    {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        open.add(server);
        thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        synchronized (MessengerServer.this) { open.add(socket); }
                        thread(new Runnable() {
                            public void run() {
                                try { handler.run(socket); } catch (IOException ignored) { }
                            }
                        });
                    } catch (IOException ignored) { }
                }
            }
        });
    }

    static void thread(Runnable r)
    {
        new Thread(r).start();
    }

    // ---- wire format: digit count, digits of the header length, the same for the payload, header, payload

    static Object[] readPacket(InputStream in) throws IOException
    {
        int count = in.read();
        if (count == -1) return null;
        DataInputStream data = new DataInputStream(in);
        int headerLength = Integer.parseInt(ascii(data, count));
        int payloadLength = Integer.parseInt(ascii(data, data.readUnsignedByte()));
        byte[] header = new byte[headerLength];
        data.readFully(header);
        byte[] payload = new byte[payloadLength];
        data.readFully(payload);
        return new Object[] { new String(header, StandardCharsets.UTF_8), payload };
    }

    private static String ascii(DataInputStream in, int count) throws IOException
    {
        byte[] digits = new byte[count];
        in.readFully(digits);
        return new String(digits, StandardCharsets.US_ASCII);
    }

    static byte[] packet(String header, byte[] payload)
    {
        byte[] h = header.getBytes(StandardCharsets.UTF_8);
        String hl = Integer.toString(h.length), pl = Integer.toString(payload.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(hl.length());
        out.write(hl.getBytes(StandardCharsets.US_ASCII), 0, hl.length());
        out.write(pl.length());
        out.write(pl.getBytes(StandardCharsets.US_ASCII), 0, pl.length());
        out.write(h, 0, h.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    // ---- the chat server

    static final class User
    {
        String name;
        String password;
        // contact name (lower case) -> blocked
        final Map<String, Boolean> contacts = new LinkedHashMap<String, Boolean>();
        Client client;
        byte[] profile;
        byte[] image = new byte[0];
        int imageWidth, imageHeight;
        String address = "";
        boolean takesConnections;
    }

    static final class Room
    {
        String name;
        String password;
        int capacity;
        final List<User> members = new ArrayList<User>();
    }

    User user(String name)
    {
        return name == null ? null : users.get(name.toLowerCase());
    }

    boolean online(User u)
    {
        return u != null && u.client != null;
    }

    final class Client
    {
        final Socket socket;
        final OutputStream out;
        User user;

        Client(Socket socket) throws IOException
        {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void run()
        {
            try {
                InputStream in = socket.getInputStream();
                for (Object[] p; (p = readPacket(in)) != null; ) {
                    synchronized (MessengerServer.this) {
                        handle(this, (String) p[0], (byte[]) p[1]);
                    }
                }
            } catch (Exception ex) {
                // a closed or broken link ends the session like a clean close
            } finally {
                try { socket.close(); } catch (IOException ignored) { }
                synchronized (MessengerServer.this) { signedOut(this); }
            }
        }

        void send(String from, String action, String args, byte[] payload)
        {
            String to = user == null ? "noone" : user.name;
            byte[] bytes = packet(from + ">" + action + ">" + to + ":" + args + ";", payload);
            try {
                synchronized (out) { out.write(bytes); out.flush(); }
            } catch (IOException ex) {
                try { socket.close(); } catch (IOException ignored) { }
            }
        }

        void answer(String action, String args)
        {
            send("server", action, args, new byte[0]);
        }
    }

    void handle(Client c, String header, byte[] payload)
    {
        System.out.println((c.user == null ? "-" : c.user.name) + " < " + header);
        int colon = header.indexOf(':');
        String[] route = (colon == -1 ? header : header.substring(0, colon)).split(">", -1);
        String argText = colon == -1 ? "" : header.substring(colon + 1);
        if (argText.endsWith(";")) argText = argText.substring(0, argText.length() - 1);
        String[] args = argText.split(",", -1);
        String action = route.length > 1 ? route[1] : "";
        String to = route.length > 2 ? route[2] : "";

        if (action.equals("ping")) {
            c.answer("ping_ok", "");
        } else if (action.equals("authorize")) {
            authorize(c, args[0], args.length > 1 ? args[1] : "");
        } else if (action.equals("create_user")) {
            String name = args[0].trim();
            if (name.equals("") || name.equalsIgnoreCase("noone") || name.equalsIgnoreCase("server"))
                c.answer("create_user_answer", "This username can't be used");
            else if (user(name) != null)
                c.answer("create_user_answer", "Username is already taken");
            else {
                User u = new User();
                u.name = name;
                u.password = args.length > 1 ? args[1] : "";
                users.put(name.toLowerCase(), u);
                c.answer("create_user_answer", "OK");
            }
        } else if (c.user != null) {
            request(c, c.user, action, to, args, payload);
        }
    }

    void authorize(Client c, String name, String password)
    {
        if (name.equals("noone")) return; // the app's name before any sign-in: no answer
        User u = user(name);
        if (u == null || !u.password.equals(password)) {
            c.answer("authorize_answer", "No");
            return;
        }
        Client older = u.client;
        c.user = u;
        u.client = c;
        c.answer("authorize_answer", "Yes");
        if (older != null && older != c) older.answer("logout", "");
        else presence(u);
    }

    void signedOut(Client c)
    {
        open.remove(c.socket);
        User u = c.user;
        if (u == null || u.client != c) return;
        u.client = null;
        u.takesConnections = false;
        for (Room room : rooms.values())
            if (room.members.remove(u))
                for (User m : room.members)
                    if (online(m)) m.client.send(u.name, "room_left", room.name, new byte[0]);
        presence(u);
    }

    /** Tells everyone who has u as a contact whether u is online. */
    void presence(User u)
    {
        for (User other : users.values()) {
            Boolean blocked = other.contacts.get(u.name.toLowerCase());
            if (blocked != null && online(other))
                other.client.answer("get_all_contacts_answer", u.name + "," + (online(u) ? 1 : 0) + "," + (blocked ? 1 : 0));
        }
    }

    void request(Client c, User u, String action, String to, String[] args, byte[] payload)
    {
        if (action.equals("get_all_contacts")) {
            for (Map.Entry<String, Boolean> e : u.contacts.entrySet()) {
                User contact = user(e.getKey());
                c.answer("get_all_contacts_answer", contact.name + "," + (online(contact) ? 1 : 0) + "," + (e.getValue() ? 1 : 0));
            }
        } else if (action.equals("add_contact")) {
            User other = user(args[0]);
            boolean block = args.length > 1 && args[1].equals("1");
            if (other == null)
                c.answer("add_contact_answer", args[0] + ",No such user,0,0");
            else if (other == u)
                c.answer("add_contact_answer", args[0] + ",You can't add yourself,0,0");
            else {
                u.contacts.put(other.name.toLowerCase(), Boolean.valueOf(block));
                c.answer("add_contact_answer", other.name + ",Added," + (online(other) ? 1 : 0) + "," + (block ? 1 : 0));
                if (!block && online(other))
                    other.client.answer("added_to_contacts", u.name + "," + (other.contacts.containsKey(u.name.toLowerCase()) ? 1 : 0));
            }
        } else if (action.equals("delete_contact")) {
            User other = user(args[0]);
            if (other == null || u.contacts.remove(other.name.toLowerCase()) == null)
                c.answer("delete_contact_answer", "No such contact");
            else {
                c.answer("delete_contact_answer", "Deleted," + other.name);
                if (online(other)) other.client.answer("deleted_from_contacts", u.name + ",0");
            }
        } else if (action.equals("message")) {
            User other = user(to);
            if (!online(other))
                c.answer("error", "1,User is offline," + to);
            else if (Boolean.TRUE.equals(other.contacts.get(u.name.toLowerCase())))
                c.answer("error", "2,User doesn't accept your messages," + to);
            else
                other.client.send(u.name, "message", "", payload);
        } else if (action.equals("create_room")) {
            String name = args[0];
            if (name.trim().equals(""))
                c.answer("create_room_answer", name + ",Room name can't be empty");
            else if (rooms.containsKey(name.toLowerCase()))
                c.answer("create_room_answer", name + ",Room already exists");
            else {
                Room room = new Room();
                room.name = name;
                room.capacity = parse(args.length > 1 ? args[1] : "0");
                room.password = args.length > 2 ? args[2] : "";
                room.members.add(u);
                rooms.put(name.toLowerCase(), room);
                c.answer("create_room_answer", name + ",Created");
            }
        } else if (action.equals("enter_room")) {
            enterRoom(c, u, args[0], args.length > 1 ? args[1] : "");
        } else if (action.equals("leave_room")) {
            Room room = rooms.get(args[0].toLowerCase());
            if (room == null || !room.members.remove(u))
                c.answer("leave_room_answer", args[0] + ",You are not in this room");
            else {
                c.answer("leave_room_answer", room.name + ",Left");
                for (User m : room.members)
                    if (online(m)) m.client.send(u.name, "room_left", room.name, new byte[0]);
            }
        } else if (action.equals("room_message")) {
            Room room = rooms.get(args[0].toLowerCase());
            if (room != null && room.members.contains(u))
                for (User m : room.members)
                    if (m != u && online(m)) m.client.send(u.name, "room_message", room.name, payload);
        } else if (action.equals("search_users")) {
            for (User other : users.values())
                if (other.name.toLowerCase().indexOf(args[0].toLowerCase()) != -1)
                    c.answer("search_users_answer", other.name + "," + (online(other) ? 1 : 0));
            c.answer("search_users_end", "");
        } else if (action.equals("search_chatrooms")) {
            for (Room room : rooms.values())
                if (room.name.toLowerCase().indexOf(args[0].toLowerCase()) != -1)
                    c.answer("search_chatrooms_answer", room.name + "," + room.members.size());
            c.answer("search_chatrooms_end", "");
        } else if (action.equals("update_profile")) {
            u.profile = payload;
        } else if (action.equals("get_profile")) {
            User other = user(args[0]);
            if (other == null)
                c.answer("get_profile_answer", args[0] + ",No such user");
            else
                c.send("server", "get_profile_answer", other.name + ",Found",
                        other.profile != null ? other.profile : "\t\t-1\t\t\t0\t0\t\t".getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("set_image")) {
            u.image = payload;
            u.imageWidth = payload.length == 0 ? 0 : parse(args[0]);
            u.imageHeight = payload.length == 0 ? 0 : parse(args[1]);
            c.answer("set_image_answer", "Done");
        } else if (action.equals("get_image")) {
            User other = user(args[0]);
            if (other == null)
                c.answer("get_image_answer", args[0] + ",No such user");
            else
                c.send("server", "get_image_answer", other.name + ",Found," + other.imageWidth + "," + other.imageHeight, other.image);
        } else if (action.equals("change_password")) {
            if (!u.password.equals(args[0]))
                c.answer("change_password_answer", "Old password is wrong");
            else {
                u.password = args[1];
                c.answer("change_password_answer", "Changed");
            }
        } else if (action.equals("add_feedback")) {
            String text = new String(payload, StandardCharsets.UTF_8);
            feedback.add(u.name + ": " + text);
            System.out.println("Feedback from " + u.name + ": " + text);
        } else if (action.equals("set_server_info")) {
            // peers only ever connect to loopback addresses
            u.address = args[0];
            u.takesConnections = args.length > 1 && args[1].equals("1") && args[0].startsWith("127.");
        } else if (action.equals("connect")) {
            User peer = user(args[0]);
            if (!online(peer))
                c.answer("connection_failed", args[0]);
            else if (peer.takesConnections)
                c.answer("connect_direct", peer.name + "," + peer.address);
            else
                reverseOrRelay(u, peer);
        } else if (action.equals("connect_direct_failed")) {
            User peer = user(args[0]);
            if (online(peer)) reverseOrRelay(u, peer);
        } else if (action.equals("connect_reverse_failed")) {
            User peer = user(args[0]);
            if (online(peer)) relay(u, peer);
        }
    }

    void enterRoom(Client c, User u, String name, String password)
    {
        Room room = rooms.get(name.toLowerCase());
        if (name.equals("")) {
            // some room the user may enter
            for (Room r : rooms.values())
                if (r.password.equals("") && !r.members.contains(u) && (r.capacity == 0 || r.members.size() < r.capacity)) {
                    room = r;
                    break;
                }
        }
        if (room == null)
            c.answer("enter_room_answer", name + ",No such room");
        else if (!room.password.equals(password) && !room.members.contains(u))
            c.answer("enter_room_answer", name + ",Wrong password");
        else if (room.capacity != 0 && room.members.size() >= room.capacity && !room.members.contains(u))
            c.answer("enter_room_answer", name + ",Room is full");
        else {
            if (!room.members.contains(u)) room.members.add(u);
            c.answer("enter_room_answer", room.name + ",Entered");
            for (User m : room.members) {
                if (online(m)) m.client.send(u.name, "room_entered", room.name, new byte[0]);
                if (m != u) c.send(m.name, "room_entered", room.name, new byte[0]);
            }
        }
    }

    void reverseOrRelay(User asker, User peer)
    {
        if (asker.takesConnections)
            peer.client.answer("connect_reverse", asker.name + "," + asker.address);
        else
            relay(asker, peer);
    }

    void relay(User a, User b)
    {
        a.client.answer("connect_transmitted", b.name + "," + a.client.socket.getLocalAddress().getHostAddress());
        b.client.answer("connect_transmitted", a.name + "," + b.client.socket.getLocalAddress().getHostAddress());
    }

    static int parse(String number)
    {
        try { return Integer.parseInt(number.trim()); } catch (NumberFormatException ex) { return 0; }
    }

    // ---- the relay: pairs the two sides of a peer link, then copies bytes both ways

    void relay(Socket socket) throws IOException
    {
        Object[] first = readPacket(socket.getInputStream());
        if (first == null) { socket.close(); return; }
        String[] auth = ((String) first[0]).split(",", -1); // !authorize,ownName,peerName
        if (auth.length < 3 || !auth[0].equals("!authorize")) { socket.close(); return; }
        Socket other;
        synchronized (this) {
            other = relayWaiting.remove(auth[2].toLowerCase() + ">" + auth[1].toLowerCase());
            if (other == null) {
                relayWaiting.put(auth[1].toLowerCase() + ">" + auth[2].toLowerCase(), socket);
                return;
            }
        }
        byte[] connected = packet("!connected", new byte[0]);
        socket.getOutputStream().write(connected);
        other.getOutputStream().write(connected);
        pipe(socket, other);
        pipe(other, socket);
    }

    static void pipe(final Socket from, final Socket to)
    {
        thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    try { from.close(); to.close(); } catch (IOException ignored) { }
                }
            }
        });
    }

    // ---- the version check: GET /GetLatestVersion.php?...&attribute=protocol|application

    void http(Socket socket) throws IOException
    {
        InputStream in = socket.getInputStream();
        String requestLine = line(in);
        for (String l = requestLine; l != null && !l.equals(""); l = line(in)) { }
        String body = null;
        if (requestLine != null && requestLine.startsWith("GET /GetLatestVersion.php?")) {
            String query = requestLine.split(" ")[1];
            if (query.contains("attribute=protocol")) body = protocolVersion;
            else if (query.contains("attribute=application")) body = applicationVersion;
        }
        String status = body == null ? "404 Not Found" : "200 OK";
        if (body == null) body = "";
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
        out.flush();
        socket.close();
    }

    private static String line(InputStream in) throws IOException
    {
        StringBuilder s = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; )
            if (b != '\r') s.append((char) b);
        return s.toString();
    }
}
