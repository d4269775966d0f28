/*
 * Connects to a chat server and exchanges packets whose type header has the form
 * "sender>action>target:args;", sometimes with a byte payload. Replies from the server are parsed
 * in onPacketReceived and passed to a ServerEventListener. Requests made while no link is up wait
 * in pendingPackets while reconnect opens one. onConnected then starts reader and writer threads,
 * queues the authorize packet first and replays the waiting packets after it. Calls, audio buffers
 * and file chunks go to other users through ChatConnection objects in the peers table and come
 * back through onUserMessage. The readerThread and writerThread fields decide which link's ending
 * or error may reset the connection.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The reader, writer, connection opener, acceptor, media engine, file tasks and peer connections
 * all report to this one object through the interfaces listed here. The handlers that change the
 * peer table or call state are synchronized on it.
 */
public class ChatClient implements PlayerListener2, SocketListener, FileCallback, StatusListener, ConnectionListener, Refreshable {

    /**
     * listenPort is used by the acceptor for incoming peer links and as the remote port for direct
     * and reverse peer connects; relayPort is used only for connect_transmitted.
     */
    int listenPort;
    int relayPort;
    int serverPort;

    InputStream inputStream;
    OutputStream outputStream;
    Thread readerThread;
    Thread writerThread;
    PacketReader reader;
    ServerEventListener listener;
    VoiceChannel audio;
    SocketConnection socket;

    /**
     * authorized comes from the last authorize_answer. inCall and callPeer track the one call that
     * can be active. connecting and connected stop reconnect from opening a second link. shutdown
     * makes onReaderEnded and onLinkError skip their reset.
     */
    boolean authorized;
    boolean inCall;
    boolean connecting;
    boolean connected;
    boolean recording;
    boolean shutdown;

    String username;
    String callPeer;
    String serverHost;
    String password;

    /**
     * recordTimer is created anew by each successful startRecording, and refresh reschedules
     * itself on it every recordIntervalMs.
     */
    Timer recordTimer;
    int recordIntervalMs;
    String ringFile;
    String messageFile;
    String roomSoundFile;

    /**
     * peers maps a lowercased user name to its ChatConnection, so "Bob" and "bob" share one link.
     * An inbound link sits under a random numeric key until onUserAuthorized moves it under the
     * real name.
     */
    Hashtable peers;
    /**
     * fileTransfers maps an Integer id to the ContactInfo of both outgoing and incoming transfers;
     * an entry is removed on file_end, on cancel, or when an offer is refused.
     */
    Hashtable fileTransfers;

    Random random;
    /**
     * chunkSize is the byte length asked for in each file_get; the default 10240 is 10 KiB.
     */
    int chunkSize;

    /**
     * pingReady is cleared by sendPing and set again by any received packet, a new link or a
     * reset, so no second ping is sent before one of these happens.
     */
    boolean pingReady;
    ServerSocketListener acceptor;
    Timer keepAliveTimer;
    boolean soundEnabled;
    /**
     * lastReceivedTime holds the clock time in milliseconds of the most recent packet from the
     * server.
     */
    long lastReceivedTime;
    /**
     * connectionStatus is 0 while a link is being opened, 1 once it is open and 2 after a reset or
     * failed connect; each change goes through setConnectionStatus.
     */
    int connectionStatus;
    /**
     * writer belongs to the most recent link and is kept after a reset, so onConnected can move
     * its unsent queue to the next writer.
     */
    PacketWriter writer;
    /**
     * pendingPackets holds packets sent while disconnected; onConnected enqueues them after the
     * old writer's queue and then empties the vector.
     */
    Vector pendingPackets;
    /**
     * newPassword is held until change_password_answer reports "Changed". It then becomes
     * password, so a later reconnect signs in with it.
     */
    String newPassword;

    /**
     * No connection is opened here; the first sendPacket or reconnect opens it. listener must be
     * non-null, because status changes and replies are passed to it without checks. The media
     * engine is created last, with this object as its callback.
     */
    public ChatClient(String serverHost, int serverPort, ServerEventListener listener, String ringFile, String messageFile, String roomSoundFile) {
        listenPort = 14084;
        relayPort = 14085;
        connecting = false;
        connected = false;
        recording = false;
        shutdown = false;
        username = "noone";
        recordIntervalMs = 4000;
        peers = new Hashtable();
        fileTransfers = new Hashtable();
        random = new Random();
        chunkSize = 10240;
        soundEnabled = true;
        pendingPackets = new Vector();
        newPassword = "";
        this.ringFile = ringFile;
        this.messageFile = messageFile;
        this.roomSoundFile = roomSoundFile;
        this.listener = listener;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        audio = MediaEngineFactory.createEngine(this);
    }

    public ChatClient() {
    }

    /**
     * Finds the last occurrence of target that starts at or before offset. It steps back through
     * occurrences of target's first character and accepts the first position where the whole of
     * target matches. Example: source "abab", target "ab", offset 3: lastIndexOf('a', 3) is 2 and
     * indexOf("ab", 2) is 2, so 2 is returned. target must not be empty, since its first character
     * is read.
     */
    public static int lastIndexOfFrom(String source, String target, int offset) {
        char first = target.charAt(0);
        int start = offset;
        int pos;
        while ((pos = source.lastIndexOf(first, start)) != -1) {
            // indexOf may find a later match, so only a result equal to pos counts as a match at
            // this position.
            if (source.indexOf(target, pos) == pos) {
                return pos;
            }
            // Stepping one before the rejected candidate moves the search back; once start is
            // negative, lastIndexOf returns -1 and the loop ends.
            start = pos - 1;
        }
        return -1;
    }

    /**
     * Matches are found in the unchanged source and replaced from the end backwards. Positions
     * before the current one therefore still match the buffer even when replacement has a
     * different length. Example: "a,b,c" with "," replaced by ";;" edits position 3 and then
     * position 1, giving "a;;b;;c".
     */
    public static String replaceAll(String source, String target, String replacement) {
        int pos = source.length();
        StringBuffer builder = new StringBuffer(source);
        char[] chars = replacement.toCharArray();
        while ((pos = lastIndexOfFrom(source, target, pos - 1)) != -1) {
            builder.delete(pos, pos + target.length());
            builder.insert(pos, chars);
        }
        return builder.toString();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Splits on each occurrence of delimiter and keeps empty fields, including leading and
     * trailing ones. Example: "a,,b," with "," gives "a", "", "b", "". A source without the
     * delimiter, including an empty source, gives a one-element array holding the whole source.
     */
    public static String[] split(String source, String delimiter) {
        Vector parts = new Vector();
        int index = source.indexOf(delimiter, 0);
        int nextIndex;
        if (index == -1) {
            parts.addElement(source.substring(0, source.length()));
        } else {
            parts.addElement(source.substring(0, index));
        }
        while (index != -1) {
            // The next search starts after the whole delimiter, so a multi-character delimiter is
            // not matched inside itself.
            if ((nextIndex = source.indexOf(delimiter, index + delimiter.length())) == -1) {
                parts.addElement(source.substring(index + delimiter.length(), source.length()));
            } else {
                parts.addElement(source.substring(index + delimiter.length(), nextIndex));
            }
            index = nextIndex;
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Shifting left by 10 multiplies by 1024, so 10 gives 10240 bytes.
     */
    public void setChunkSizeKb(Integer kb) {
        chunkSize = kb.intValue() << 10;
    }

    /**
     * shutdown is set before the reset. When closing the streams ends the reader, onReaderEnded
     * then returns without a second reset.
     */
    public void stop() {
        shutdown = true;
        resetConnection();
    }

    /**
     * Tears down the server link and every peer link and reports status 2. pendingPackets and the
     * writer reference stay, so onConnected can resend what was not yet written. connecting is not
     * changed here.
     */
    public void resetConnection() {
        connected = false;
        inCall = false;
        authorized = false;
        // A ping may be sent again once a new link is up.
        pingReady = true;
        // The closed link's reader and writer are no longer the current ones, so their ending
        // does not reset the next connection.
        readerThread = null;
        writerThread = null;
        if (writer != null) {
            writer.close();
        }
        if (acceptor != null) {
            acceptor.stop();
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        // Each peer link is closed and the table is emptied, so the next sendToUser builds a fresh
        // ChatConnection.
        Enumeration elements = peers.elements();
        while (elements.hasMoreElements()) {
            ((ChatConnection) elements.nextElement()).disconnect();
        }
        peers.clear();
        // Each close has its own try, so a failure closing one stream still lets the others and
        // the socket close.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setConnectionStatus(2 /* Disconnected */);
    }

    /**
     * The stored name and password are what onConnected puts into the authorize packet. The ping
     * is queued, which opens a link if none is up. Empty strings pass the check.
     */
    public void login(String user, String pass) {
        if (isValidName(user) && isValidName(pass)) {
            username = user;
            password = pass;
            sendPacket(new Packet(user + ">ping>server:;"));
            return;
        }
        throw new IllegalArgumentException("Invalid character in parameter.");
    }

    /**
     * The timer is a one-shot, run 10000 ms after the ping is sent.
     */
    public void sendPing() {
        if (!pingReady) return;
        pingReady = false;
        sendPacket(new Packet(username + ">ping>server:;"));
        new Timer().schedule(new PollTimerTask(new Utf8Codec(this)), 10000L);
    }

    public void requestContacts() {
        sendPacket(new Packet(username + ">get_all_contacts>server:;"));
    }

    /**
     * When replaceExisting is set, the peer's current link is closed and dropped before the
     * request is sent. The flag travels as "1" or "0".
     */
    public void addContact(String peer, boolean replaceExisting) {
        if (!isValidName(peer)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        ChatConnection connection;
        if (replaceExisting && (connection = (ChatConnection) peers.get(peer.toLowerCase())) != null) {
            connection.disconnect();
            peers.remove(peer.toLowerCase());
        }
        sendPacket(new Packet(username + ">add_contact>server:" + peer + "," + (replaceExisting ? "1" : "0") + ";"));
    }

    public void deleteContact(String peer) {
        if (!isValidName(peer)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        sendPacket(new Packet(username + ">delete_contact>server:" + peer + ";"));
    }

    /**
     * The sender is "noone" because the account does not exist yet. A blank name is rejected
     * before the separator check.
     */
    public void createUser(String user, String pass) {
        if (user.trim().equals("")) {
            throw new IllegalArgumentException("Username can't be empty.");
        }
        if (isValidName(user) && isValidName(pass)) {
            sendPacket(new Packet("noone>create_user>server:" + user + "," + pass + ";"));
            return;
        }
        throw new IllegalArgumentException("Invalid character in parameter.");
    }

    /**
     * The call state is set before the "call" packet goes out. sendToUser creates the peer link if
     * there is none.
     */
    public void startCall(String peer) {
        inCall = true;
        callPeer = peer;
        sendToUser(peer, new Packet("call"));
    }

    /**
     * Recording is stopped first, so the last recorded buffer still goes to callPeer before it is
     * cleared. The listener receives the peer name saved before the clear.
     */
    public void endCall() {
        if (recording) {
            stopRecording();
        }
        inCall = false;
        String peer = callPeer;
        sendToUser(callPeer, new Packet("call_ended"));
        callPeer = "";
        if (audio != null) {
            audio.reset();
            audio.stopTone();
        }
        listener.CallEnded(peer);
    }

    /**
     * Recording starts only when the media engine reports idle. The timer then runs refresh after
     * recordIntervalMs, 4000 ms by default.
     */
    public boolean startRecording() {
        if (audio.isIdle()) {
            audio.startRecording();
            recordTimer = new Timer();
            recordTimer.schedule(new PollTimerTask(this), recordIntervalMs);
            recording = true;
            return true;
        }
        return false;
    }

    /**
     * Must follow a successful startRecording, because recordTimer is used without a null check.
     * Audio recorded since the last refresh is sent before the engine stops.
     */
    public void stopRecording() {
        recording = false;
        // Each start makes a new timer, so this one's thread ends here.
        recordTimer.cancel();
        byte[] data = audio.read();
        if (data != null) {
            sendToUser(callPeer, new Packet("audio_buffer", data));
        }
        audio.stopRecording();
    }

    /**
     * The arguments go in the order name, capacity, topic; only the name is checked for separator
     * characters.
     */
    public void createRoom(String name, String topic, int capacity) {
        if (name.trim().equals("")) {
            throw new IllegalArgumentException("Can't create chatroom with empty name.");
        }
        if (!isValidName(name)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        sendPacket(new Packet(username + ">create_room>server:" + name + "," + capacity + "," + topic + ";"));
    }

    public void enterRoom(String name, String password, boolean hidden) {
        if (!isValidName(name)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        // hidden travels as "1" or "0" after the room name and password.
        sendPacket(new Packet(username + ">enter_room>server:" + name + "," + password + "," + (hidden ? "1" : "0") + ";"));
    }

    public void leaveRoom(String name) {
        if (!isValidName(name)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        sendPacket(new Packet(username + ">leave_room>server:" + name + ";"));
    }

    /**
     * The text travels as a UTF-8 payload, so it may contain separator characters. Only the
     * recipient name goes into the header and needs checking.
     */
    public void sendMessage(String to, String message) {
        if (!isValidName(to)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        sendPacket(new Packet(username + ">message>" + to + ":;", Utf8Codec.encodeUtf8(message)));
    }

    public void sendRoomMessage(String roomName, String message) {
        if (!isValidName(roomName)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        sendPacket(new Packet(username + ">room_message>server:" + roomName + ";", Utf8Codec.encodeUtf8(message)));
    }

    /**
     * The id is random in 0 to 999999. The entry is stored before the FileCheckTask thread starts,
     * so showFileInfo can find it. The file name is the part after the last '/'; with no '/',
     * lastIndexOf gives -1 and the whole path is used.
     */
    public ContactInfo sendFile(String peer, String filePath) {
        Integer id = new Integer(random.nextInt(1000000));
        ContactInfo info = new ContactInfo(id, filePath, peer);
        info.fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
        fileTransfers.put(id, info);
        new Thread(new FileCheckTask(this, id, filePath)).start();
        return info;
    }

    /**
     * On accept, the first request starts at info.position and asks for at most chunkSize bytes.
     * Example: size 25000 and chunk 10240 give a first request for 10240 bytes. On refusal the
     * sender gets file_cancel and the entry is dropped.
     */
    public void answerFileRequest(boolean accept, String peer, Integer id, String savePath) {
        ContactInfo info = (ContactInfo) fileTransfers.get(id);
        if (accept) {
            info.path = savePath;
            int length = chunkSize;
            if (info.size - info.position < chunkSize) {
                length = info.size - info.position;
            }
            sendToUser(peer, new Packet("file_get," + id + "," + info.position + "," + length));
        } else {
            sendToUser(peer, new Packet("file_cancel," + id));
            fileTransfers.remove(id);
        }
    }

    /**
     * The peer, the local table and the listener all learn of the cancel. The id must be present,
     * since info is used without a check.
     */
    public void cancelFile(Integer id) {
        ContactInfo info = (ContactInfo) fileTransfers.get(id);
        sendToUser(info.peer, new Packet("file_cancel," + id));
        fileTransfers.remove(id);
        listener.FileCanceled(id);
    }

    /**
     * Returns a new Vector of the current entries, so later changes to the table do not change the
     * caller's list.
     */
    public Vector getFileTransfers() {
        Vector result = new Vector();
        Enumeration elements = fileTransfers.elements();
        while (elements.hasMoreElements()) {
            result.addElement(elements.nextElement());
        }
        return result;
    }

    /**
     * Status 0 and connecting are set first, so reconnect does not start a second attempt while
     * this one runs. The opener is given this object, the label "server" and a 20000 ms limit; the
     * result arrives in onConnected or onError.
     */
    private synchronized void connectToServer(String host, int port) {
        setConnectionStatus(0);
        connecting = true;
        shutdown = false;
        TimedConnectionOpener.open(host, port, this, "server", 20000);
    }

    /**
     * Opens a new server connection unless one is up or being opened; onConnected then signs in
     * again with the stored name and password.
     */
    public synchronized void reconnect() {
        if (!connected && !connecting) {
            connectToServer(serverHost, serverPort);
        }
    }

    /**
     * Every request method passes through here, so calling one while disconnected both holds the
     * packet and starts a connect.
     */
    private void sendPacket(Packet packet) {
        System.out.println("Sending " + packet.type);
        if (!connected) {
            System.out.println("Adding package");
            pendingPackets.addElement(packet);
            reconnect();
            return;
        }
        writer.enqueue(packet);
    }

    /**
     * Only private messages from this user raise MessageSent; other sent packets are not reported.
     */
    public void onPacketSent(Packet packet) {
        if (packet.type.startsWith(username + ">message>")) {
            listener.MessageSent();
        }
    }

    /**
     * Runs when the opener succeeds. The state flags are set before the streams open, and the
     * reader starts before anything is queued. Any exception is passed to the listener as a
     * ServerException instead of being thrown.
     */
    public void onConnected(String endpoint, SocketConnection connection) {
        try {
            pingReady = true;
            setConnectionStatus(1);
            boolean authorizeExists = false;
            // Setting DELAY to 0 turns off Nagle's algorithm, so short packets go out without
            // waiting to be merged.
            connection.setSocketOption(SocketConnection.DELAY, 0);
            connecting = false;
            connected = true;
            socket = connection;
            inputStream = connection.openInputStream();
            outputStream = connection.openOutputStream();
            reader = new PacketReader(this, inputStream);
            readerThread = newNamedThread("Reader", reader);
            readerThread.start();
            // The authorize header is built from the current username and password, with "noone"
            // as sender, and is compared as an exact string.
            String authorizeType = "noone>authorize>server:" + username + "," + password + ";";
            if (writer != null) {
                // The old writer's queue is read before the new writer replaces it. If it already
                // holds the same authorize packet, that copy is the one resent and no second one
                // is added.
                Vector queue = writer.getQueue();
                Enumeration elements = queue.elements();
                while (elements.hasMoreElements()) {
                    if (((Packet) elements.nextElement()).type.equals(authorizeType)) {
                        authorizeExists = true;
                        break;
                    }
                }
                // The new writer gets authorize before the carried-over packets, so the server
                // sees the sign-in ahead of other requests.
                writer = new PacketWriter(this, outputStream);
                writerThread = newNamedThread("Writer", writer);
                writerThread.start();
                if (!authorizeExists) {
                    writer.enqueue(new Packet(authorizeType));
                }
                Enumeration queued = queue.elements();
                while (queued.hasMoreElements()) {
                    writer.enqueue((Packet) queued.nextElement());
                }
            } else {
                writer = new PacketWriter(this, outputStream);
                writerThread = newNamedThread("Writer", writer);
                writerThread.start();
                writer.enqueue(new Packet(authorizeType));
            }
            // Held packets go after the carried-over queue and are then cleared, so the next
            // connect does not replay them.
            Enumeration pending = pendingPackets.elements();
            while (pending.hasMoreElements()) {
                writer.enqueue((Packet) pending.nextElement());
            }
            pendingPackets.removeAllElements();
        } catch (Exception ex) {
            listener.ServerException(new Exception("Connected To Server Exception: " + ex.getMessage()));
        }
    }

    /**
     * Sends the acceptor's local address to the server with flag 1; if the address can't be read,
     * an empty address with flag 0 is sent instead.
     */
    public void handleServer(ServerSocketConnection serverConnection) {
        try {
            sendPacket(new Packet(username + ">set_server_info>server:" + serverConnection.getLocalAddress() + ",1;"));
        } catch (IOException ex) {
            sendPacket(new Packet(username + ">set_server_info>server:,0;"));
        }
    }

    /**
     * Rejects the four characters that split the header into sender, action, target and arguments.
     * An empty string passes, and null throws NullPointerException at indexOf.
     */
    private static boolean isValidName(String str) {
        if (str.indexOf(",") == -1 && str.indexOf(":") == -1 && str.indexOf(">") == -1 && str.indexOf(";") == -1) {
            return true;
        }
        return false;
    }

    /**
     * The ringtone stops in every case. Acceptance or refusal is sent only while inCall is set; on
     * refusal callPeer keeps its value.
     */
    public void answerCall(boolean accept) {
        audio.stopTone();
        if (inCall) {
            if (accept) {
                sendToUser(callPeer, new Packet("call_accepted"));
            } else {
                inCall = false;
                sendToUser(callPeer, new Packet("call_rejected"));
                listener.CallEnded(callPeer);
            }
        }
    }

    /**
     * Timer callback while recording. It sends the buffered audio and schedules itself again on
     * the same timer, so buffers go out every recordIntervalMs until stopRecording cancels the
     * timer.
     */
    public void refresh() {
        if (recording) {
            byte[] data = audio.read();
            if (data != null) {
                sendToUser(callPeer, new Packet("audio_buffer", data));
            }
            recordTimer.schedule(new PollTimerTask(this), recordIntervalMs);
        }
    }

    /**
     * Sends the same empty-address, flag-0 report that handleServer sends on failure; the link
     * stays open.
     */
    public void shutdown() {
        sendPacket(new Packet(username + ">set_server_info>server:,0;"));
    }

    /**
     * A failed connect clears connecting, so the next sendPacket or reconnect can try again;
     * pendingPackets are kept for that attempt.
     */
    public void onError(Exception ex) {
        resetConnection();
        connecting = false;
        connected = false;
        ex.printStackTrace();
        setConnectionStatus(2);
    }

    /**
     * During shutdown the flags are cleared but no second reset is made, since stop already did
     * one.
     */
    public void onLinkError(Exception ex) {
        // Only the current link's reader and writer report here.
        if (Thread.currentThread() != readerThread && Thread.currentThread() != writerThread) {
            return;
        }
        connecting = false;
        inCall = false;
        ex.printStackTrace();
        if (!shutdown) {
            resetConnection();
        }
    }

    /**
     * Creates the peer link on first use and stores it under the lowercased name. The
     * ChatConnection then delivers the packet.
     */
    public void sendToUser(String peer, Packet packet) {
        ChatConnection connection;
        if ((connection = (ChatConnection) peers.get(peer.toLowerCase())) == null) {
            connection = new ChatConnection(peer, username, this);
            peers.put(peer.toLowerCase(), connection);
        }
        connection.send(packet);
    }

    /**
     * The remote user's name is not known yet, so the inbound link is stored under a random number
     * until onUserAuthorized re-keys it. Returns true even when creating the link fails.
     */
    public synchronized boolean handleStream(StreamConnection connection) {
        try {
            String endpoint = new Integer(random.nextInt(1000000)).toString();
            ChatConnection peer = new ChatConnection(endpoint, username, connection, this);
            peers.put(endpoint.toLowerCase(), peer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public void onFileExists(Integer id) {
        System.out.println("File deleted " + id);
    }

    /**
     * Called once the file has been checked. A missing or unreadable file is reported and its
     * entry dropped. Otherwise the size is stored and the offer "file,id,length" is sent with the
     * full path as UTF-8 payload; the receiver stores that payload as fileName.
     */
    public void showFileInfo(Integer id, String filePath, int length, boolean exists, boolean readable) {
        if (!exists || !readable) {
            listener.ServerException(new Exception("Can't read file " + filePath));
            fileTransfers.remove(id);
            return;
        }
        ContactInfo info = (ContactInfo) fileTransfers.get(id);
        info.size = length;
        sendToUser(info.peer, new Packet("file," + id + "," + length, Utf8Codec.encodeUtf8(filePath)));
    }

    /**
     * Sender side: after the requested chunk is read, nextPosition is the offset after it, and it
     * travels in the answer header together with the bytes.
     */
    public void onBytesRead(Integer id, int nextPosition, byte[] bytes) {
        ContactInfo info = (ContactInfo) fileTransfers.get(id);
        info.position = nextPosition;
        sendToUser(info.peer, new Packet("file_get_answer," + id + "," + nextPosition, bytes));
        listener.FileProgress(id);
    }

    /**
     * Receiver side, after a chunk is saved. When position reaches size, file_end is sent and the
     * entry dropped; otherwise the next chunk is requested. Example: size 25000 and chunk 10240
     * give requests of 10240, 10240 and then 4520 bytes, and after the third write position equals
     * 25000.
     */
    public void onBytesWritten(Integer id, int position) {
        ContactInfo info = (ContactInfo) fileTransfers.get(id);
        info.position = position;
        if (info.position == info.size) {
            sendToUser(info.peer, new Packet("file_end," + id));
            fileTransfers.remove(id);
            listener.FileEnd(id);
            return;
        }
        int length = chunkSize;
        if (info.size - info.position < chunkSize) {
            length = info.size - info.position;
        }
        sendToUser(info.peer, new Packet("file_get," + id + "," + info.position + "," + length));
        listener.FileProgress(id);
    }

    /**
     * Tells the peer to stop the transfer with this id.
     */
    public void onFailure(Integer id) {
        ContactInfo info = (ContactInfo) fileTransfers.get(id);
        sendToUser(info.peer, new Packet("file_cancel," + id));
    }

    /**
     * The new password is stored here but does not replace password until the server answers
     * "Changed".
     */
    public void changePassword(String oldPassword, String newPassword) {
        if (!isValidName(oldPassword) || !isValidName(newPassword)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        this.newPassword = newPassword;
        sendPacket(new Packet(username + ">change_password>server:" + oldPassword + "," + newPassword + ";"));
    }

    public void addFeedback(String text) {
        sendPacket(new Packet(username + ">add_feedback>server:;", Utf8Codec.encodeUtf8(text)));
    }

    public void searchUsers(String text) {
        sendPacket(new Packet(username + ">search_users>server:" + text + ";"));
    }

    /**
     * Profile fields go in fixed order, separated by tabs and followed by "end". Tabs inside text
     * become spaces, so the field count never changes. Missing text becomes "", and missing
     * numeric values become "-1" or "0".
     */
    public void updateProfile(CallLogEntry entry) {
        String header = username + ">update_profile>server:;";
        sendPacket(new Packet(header, Utf8Codec.encodeUtf8((new StringBuffer())
                .append((entry.firstName == null) ? "" : entry.firstName.replace('\t', ' ')).append("\t")
                .append((entry.lastName == null) ? "" : entry.lastName.replace('\t', ' ')).append("\t")
                .append((entry.callType == null) ? "-1" : entry.callType.toString()).append("\t")
                .append((entry.address == null) ? "" : entry.address.replace('\t', ' ')).append("\t")
                .append((entry.phone == null) ? "" : entry.phone.replace('\t', ' ')).append("\t")
                .append((entry.birthDate == null) ? "0" : entry.birthDate.toString()).append("\t")
                .append((entry.gender == null) ? "-1" : entry.gender.toString()).append("\t")
                .append((entry.email == null) ? "" : entry.email.replace('\t', ' ')).append("\t")
                .append((entry.about == null) ? "" : entry.about.replace('\t', ' '))
                .append("\t").append("end")
                .toString())));
    }

    public void getProfile(String userName) {
        if (!isValidName(userName)) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        sendPacket(new Packet(username + ">get_profile>server:" + userName + ";"));
    }

    /**
     * The image bytes go as the payload, with width and height in the header. clearImage sends the
     * same action with no arguments and an empty payload.
     */
    public void setImage(byte[] imageData, int width, int height) {
        sendPacket(new Packet(username + ">set_image>server:" + width + "," + height + ";", imageData));
    }

    public void getImage(String userName) {
        sendPacket(new Packet(username + ">get_image>server:" + userName + ";"));
    }

    public void clearImage() {
        sendPacket(new Packet(username + ">set_image>server:;", new byte[0]));
    }

    /**
     * Every packet refreshes lastReceivedTime and pingReady. The header splits at ':' and its
     * first part splits at '>' into sender and action. Example: "server>authorize_answer>bob:Yes;"
     * gives from "server", action "authorize_answer" and args ["Yes"]. Actions answering this
     * client's requests are ignored unless the sender is "server". A parse error, such as missing
     * arguments, reaches the listener as a ServerException.
     */
    public void onPacketReceived(Packet packet) {
        try {
            System.out.println(packet.type);
            lastReceivedTime = new Date().getTime();
            pingReady = true;
            String[] sections = split(packet.type, ":");
            String[] parts = split(sections[0], ">");
            // An ill-formed header is only logged; parsing continues.
            if (sections.length == 0 || !packet.type.endsWith(";")) {
                System.err.println("Invalid request from " + parts[0]);
            }
            String from = parts[0];
            String action = parts[1];
            // Without ':' there is one section and no arguments; otherwise the trailing ';' is cut
            // off and the rest split at ','.
            String[] args = (sections.length == 1) ? new String[0] : split(sections[1].substring(0, sections[1].length() - 1), ",");
            if (action.equals("authorize_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                // Only "Yes" counts. The acceptor and keep-alive timer are stopped before new ones
                // start, so repeated authorizations never leave two running. The keep-alive first
                // runs after 60000 ms and then every 60000 ms.
                authorized = args[0].equals("Yes");
                if (authorized) {
                    if (acceptor != null) {
                        acceptor.stop();
                    }
                    acceptor = new ServerSocketListener(listenPort, this);
                    newNamedThread("Acceptor", acceptor).start();
                    if (keepAliveTimer != null) {
                        keepAliveTimer.cancel();
                    }
                    keepAliveTimer = new Timer();
                    keepAliveTimer.scheduleAtFixedRate(new PollTimerTask(new SessionTimeoutChecker(this)), 60000L, 60000L);
                }
                listener.AuthorizeAnswer(authorized, true, null);
            } else if (action.equals("add_contact_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                // Arguments are name, status text, a number and a flag; success is reported only
                // for the status "Added".
                if (args[1].equals("Added")) {
                    listener.AddContactAnswer(args[0], Integer.parseInt(args[2]), args[3].equals("1"), true, args[1]);
                } else {
                    listener.AddContactAnswer(args[0], Integer.parseInt(args[2]), args[3].equals("1"), false, args[1]);
                }
            } else if (action.equals("delete_contact_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                if (args[0].equals("Deleted")) {
                    listener.DeleteContactAnswer(args[1], true, null);
                } else {
                    listener.DeleteContactAnswer(null, false, args[0]);
                }
            } else if (action.equals("get_all_contacts_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                // One contact per packet: name, status number, flag. If the current call partner
                // shows status 0, the call ends and that peer's link is closed.
                if (args[0].equals(callPeer) && Integer.parseInt(args[1]) == 0) {
                    endCall();
                    ChatConnection connection;
                    if ((connection = (ChatConnection) peers.get(args[0].toLowerCase())) != null) {
                        connection.disconnect();
                    }
                }
                listener.GetAllContactsAnswer(args[0], Integer.parseInt(args[1]), args[2].equals("1"));
            } else if (action.equals("create_user_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                if (args[0].equals("OK")) {
                    listener.CreateUserAnswer(true, null);
                } else {
                    listener.CreateUserAnswer(false, args[0]);
                }
            } else if (action.equals("logout")) {
                if (!from.equals("server")) {
                    return;
                }
                inCall = false;
                listener.Logout();
            } else if (action.equals("create_room_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                listener.CreateRoomAnswer(args[0], args[1].equals("Created"), args[1]);
            } else if (action.equals("enter_room_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                listener.EnterRoomAnswer(args[0], args[1].equals("Entered"), args[1]);
            } else if (action.equals("leave_room_answer")) {
                if (!from.equals("server")) {
                    return;
                }
                listener.LeaveRoomAnswer(args[0], args[1].equals("Left"), args[1]);
            } else if (action.equals("room_message")) {
                if (soundEnabled) {
                    audio.playTone(roomSoundFile, false);
                }
                // args[0] is the room name and the payload holds the UTF-8 text.
                listener.RoomMessageReceived(from, args[0], Utf8Codec.decodeUtf8(packet.payload));
            } else if (action.equals("room_entered")) {
                listener.RoomEntered(args[0], from);
            } else if (action.equals("room_left")) {
                listener.RoomLeft(args[0], from);
            } else if (action.equals("message")) {
                listener.MessageReceived(from, Utf8Codec.decodeUtf8(packet.payload));
                if (soundEnabled) {
                    audio.playTone(messageFile, false);
                }
            } else if (action.equals("error")) {
                if (!from.equals("server")) {
                    return;
                }
                ChatConnection connection;
                // args[2] names a peer whose link is closed and dropped; args[1] is the message
                // passed on.
                if ((connection = (ChatConnection) peers.get(args[2].toLowerCase())) != null) {
                    connection.disconnect();
                    peers.remove(args[2].toLowerCase());
                }
                inCall = false;
                listener.ServerException(new Exception(args[1]));
            } else {
                if (action.equals("ping")) {
                    sendPacket(new Packet(username + ">ping_ok>server:;"));
                    return;
                }
                if (action.equals("connect_direct")) {
                    ChatConnection connection;
                    // Acts only on an existing peer entry, connecting to the address in args[1] on
                    // listenPort.
                    if ((connection = (ChatConnection) peers.get(args[0].toLowerCase())) != null) {
                        connection.connect(args[1], listenPort);
                    }
                } else if (action.equals("connect_reverse")) {
                    ChatConnection connection;
                    // Unlike connect_direct, this and connect_transmitted create the entry if
                    // missing. They set the link's state before connecting, with
                    // connect_transmitted using relayPort.
                    if ((connection = (ChatConnection) peers.get(args[0].toLowerCase())) == null) {
                        connection = new ChatConnection(args[0], username, this);
                        peers.put(args[0].toLowerCase(), connection);
                    }
                    connection.state = 6;
                    connection.connect(args[1], listenPort);
                } else if (action.equals("connect_transmitted")) {
                    ChatConnection connection;
                    if ((connection = (ChatConnection) peers.get(args[0].toLowerCase())) == null) {
                        connection = new ChatConnection(args[0], username, this);
                        peers.put(args[0].toLowerCase(), connection);
                    }
                    connection.state = 5;
                    connection.connect(args[1], relayPort);
                } else if (action.equals("connection_failed")) {
                    ChatConnection connection;
                    // Entries in state 0 or 3 are left alone; any other entry is set to 5 and
                    // disconnected.
                    if ((connection = (ChatConnection) peers.get(args[0].toLowerCase())) != null && connection.state != 0 && connection.state != 3) {
                        connection.state = 5;
                        connection.disconnect();
                    }
                } else if (action.equals("change_password_answer")) {
                    if (args[0].equals("Changed")) {
                        // The stored password now matches the server's, so the next authorize
                        // after a reconnect uses it.
                        password = newPassword;
                        listener.ChangePasswordAnswer(true, null);
                    } else {
                        listener.ChangePasswordAnswer(false, args[0]);
                    }
                } else if (action.equals("search_users_answer")) {
                    listener.SearchUsersAnswer(args[0], Integer.parseInt(args[1]));
                } else if (action.equals("search_users_end")) {
                    listener.EndOfUsersSearch();
                } else if (action.equals("get_profile_answer")) {
                    if (args[1].equals("Found")) {
                        // The payload is parsed into a CallLogEntry only when the answer is
                        // "Found".
                        listener.GetProfileAnswer(args[0], new CallLogEntry(packet.payload), true, null);
                    } else {
                        listener.GetProfileAnswer(args[0], null, false, args[1]);
                    }
                } else if (action.equals("get_image_answer")) {
                    if (args[1].equals("Found")) {
                        // args[2] and args[3] are the image width and height sent with the bytes.
                        listener.GetImageAnswer(true, null, args[0], packet.payload, Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                    } else {
                        listener.GetImageAnswer(false, args[1], args[0], new byte[0], 0, 0);
                    }
                } else if (action.equals("set_image_answer")) {
                    if (args[0].equals("Done")) {
                        listener.SetImageAnswer(true, null);
                    } else {
                        listener.SetImageAnswer(false, args[0]);
                    }
                } else if (action.equals("search_chatrooms_answer")) {
                    listener.SearchChatroomsAnswer(args[0], Integer.parseInt(args[1]));
                } else if (action.equals("search_chatrooms_end")) {
                    listener.EndOfChatroomsSearch();
                } else if (action.equals("added_to_contacts")) {
                    listener.AddedToContacts(args[0], args[1].equals("1"));
                } else if (action.equals("deleted_from_contacts")) {
                    listener.DeletedFromContacts(args[0], args[1].equals("1"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.ServerException(new Exception("Package Received Exception: " + ex.getMessage()));
        }
    }

    /**
     * Ignored during shutdown and from the reader of a link already closed; otherwise the link is
     * torn down, which reports it as disconnected and so starts the reconnect. The reset also
     * makes this reader's onLinkError that may follow skip, so it can't close the new link.
     */
    public synchronized void onReaderEnded() {
        if (shutdown || Thread.currentThread() != readerThread) {
            return;
        }
        resetConnection();
        System.out.println("Disconnected");
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Each change goes to the listener on the thread that made it.
     */
    public void setConnectionStatus(int status) {
        this.connectionStatus = status;
        listener.ConnectionStatusChanged(status);
    }

    public void searchChatrooms(String text) {
        if (!isValidName(text)) {
            throw new IllegalArgumentException("Invalid character in parameter.");
        }
        sendPacket(new Packet(username + ">search_chatrooms>server:" + text + ";"));
    }

    /**
     * True only when the peer's entry exists and its state is 8.
     */
    public boolean isDirectlyConnected(String peer) {
        if (peers.containsKey(peer.toLowerCase())) {
            if (((ChatConnection) peers.get(peer.toLowerCase())).state == 8) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The media engine's report on whether recording is possible goes straight to the listener.
     */
    public void onStateChanged(boolean canRecord) {
        listener.CanRecordAudio(canRecord);
    }

    private static Thread newNamedThread(String name, Runnable target) {
        return new Thread(target, name);
    }

    /**
     * Packets from peers. The call handlers compare the sender with callPeer, and a call-related
     * packet from anyone else gets "busy". Example: while in a call with A, a "call" from B is
     * answered "busy" and the current call is unchanged.
     */
    public synchronized void onUserMessage(ChatConnection connection, Packet packet) {
        System.out.println(packet.type);
        if (packet.type.equals("call")) {
            if (!inCall) {
                inCall = true;
                callPeer = connection.userName;
                if (soundEnabled) {
                    audio.playTone(ringFile, true);
                }
                listener.Calling(connection.userName);
                return;
            }
            sendToUser(connection.userName, new Packet("busy"));
        } else if (packet.type.equals("call_accepted")) {
            if (inCall && callPeer.equals(connection.userName)) {
                audio.stopTone();
                listener.CallAnswer(true, connection.userName);
                return;
            }
            sendToUser(connection.userName, new Packet("busy"));
        } else if (packet.type.equals("call_rejected")) {
            if (inCall && callPeer.equals(connection.userName)) {
                inCall = false;
                callPeer = "";
                listener.CallAnswer(false, "Rejected");
                audio.stopTone();
                return;
            }
            sendToUser(connection.userName, new Packet("busy"));
        } else if (packet.type.equals("call_ended")) {
            if (inCall && callPeer.equals(connection.userName)) {
                audio.stopTone();
                inCall = false;
                callPeer = "";
                listener.CallEnded(connection.userName);
                return;
            }
            sendToUser(connection.userName, new Packet("busy"));
        } else if (packet.type.equals("audio_buffer")) {
            // The listener hears of every audio buffer, even one then refused with "busy".
            listener.AudioBufferReceived();
            if (inCall && callPeer.equals(connection.userName)) {
                audio.write(packet.payload);
                return;
            }
            sendToUser(connection.userName, new Packet("busy"));
        } else if (packet.type.equals("busy")) {
            if (inCall) {
                listener.CallAnswer(false, "User phone is busy.");
                inCall = false;
            }
        } else if (packet.type.startsWith("file,")) {
            // The offer header is "file,id,size". The entry gets an empty path until
            // answerFileRequest sets the save location.
            String[] parts = split(packet.type, ",");
            ContactInfo info = new ContactInfo(new Integer(Integer.parseInt(parts[1])), "", connection.userName);
            info.size = Integer.parseInt(parts[2]);
            info.fileName = Utf8Codec.decodeUtf8(packet.payload);
            fileTransfers.put(info.id, info);
            if (soundEnabled) {
                audio.playTone(messageFile, false);
            }
            listener.FileIncome(connection.userName, info.fileName, info.size, info.id);
        } else if (packet.type.startsWith("file_get,")) {
            String[] parts = split(packet.type, ",");
            ContactInfo info;
            if ((info = (ContactInfo) fileTransfers.get(new Integer(Integer.parseInt(parts[1])))) == null) {
                // An unknown id is answered with file_cancel so the requester stops.
                sendToUser(connection.userName, new Packet("file_cancel," + Integer.parseInt(parts[1])));
                return;
            }
            Integer id = info.id;
            int position = Integer.parseInt(parts[2]);
            int length = Integer.parseInt(parts[3]);
            // Rejects requests outside the file. Example: size 25000 and position 20480 allow a
            // length up to 4520, so 5000 is cancelled. Comparing with size - position, which is
            // never negative after the position check, keeps the test from overflowing the way
            // position + length could.
            if (position < 0 || length < 0 || position > info.size || length > info.size - position) {
                sendToUser(connection.userName, new Packet("file_cancel," + id));
                return;
            }
            new Thread(new FileChunkReader(id, position, length, info.path, this)).start();
        } else if (packet.type.startsWith("file_get_answer,")) {
            String[] parts = split(packet.type, ",");
            ContactInfo info;
            // A chunk that arrives after the transfer was stopped is dropped.
            if ((info = (ContactInfo) fileTransfers.get(new Integer(Integer.parseInt(parts[1])))) == null) {
                return;
            }
            // The chunk is written at the locally tracked position, not at an offset taken from
            // the header.
            new Thread(new FileSaveTask(info.id, packet.payload, info.position, info.path, this)).start();
        } else if (packet.type.startsWith("file_end,")) {
            String[] parts = split(packet.type, ",");
            // The sender finished the transfer, so the entry is dropped and the end reported.
            fileTransfers.remove(new Integer(Integer.parseInt(parts[1])));
            listener.FileEnd(new Integer(Integer.parseInt(parts[1])));
        } else if (packet.type.startsWith("file_cancel,")) {
            String[] parts = split(packet.type, ",");
            ContactInfo info = (ContactInfo) fileTransfers.get(new Integer(Integer.parseInt(parts[1])));
            // A transfer stopped here already is not cancelled twice.
            if (info == null) {
                return;
            }
            // The entry is removed before the listener is told, so a repeated file_cancel for this
            // id returns early.
            fileTransfers.remove(info.id);
            listener.FileCanceled(info.id);
            new Thread(new FileExistsTask(info.id, info.path, this)).start();
        }
    }

    /**
     * Reports every peer-link state to the listener and sends the matching server request. State 3
     * asks the server to broker a connect. States 7, 5 and 4 report failed reverse or direct
     * attempts. State 0 ends a call with that peer and asks for a relayed link, unless the server
     * link is down or the client is shutting down; the link is then dropped from the table.
     */
    public synchronized void onUserStatusChanged(ChatConnection connection) {
        listener.UserConnectionChanged(connection.userName, connection.state);
        if (connection.state == 3) {
            sendPacket(new Packet(username + ">connect>server:" + connection.userName + ";"));
        } else if (connection.state == 7) {
            sendPacket(new Packet(username + ">connect_reverse_failed>server:" + connection.userName + ";"));
        } else if (connection.state == 5) {
            sendPacket(new Packet(username + ">connect_direct_failed>server:" + connection.userName + ";"));
        } else if (connection.state == 4) {
            sendPacket(new Packet(username + ">connect_direct_failed>server:" + connection.userName + ";"));
        } else if (connection.state == 0 && getConnectionStatus() != 2 && !shutdown) {
            if (connection.userName.equalsIgnoreCase(callPeer)) {
                inCall = false;
                listener.CallEnded(connection.userName);
            }
            sendPacket(new Packet(username + ">connect_transmitted_failed>server:" + connection.userName + ";"));
            connection.disconnect();
            if (peers.containsKey(connection.userName.toLowerCase())) {
                peers.remove(connection.userName.toLowerCase());
            }
        }
    }

    /**
     * An inbound link stored under the random key oldName has authorized as connection.userName.
     * If an entry for that name already exists, its unsent packets go to the inbound link. These
     * come from its writer queue when it has a writer and nothing pending, and from its pending
     * list otherwise. The old entry is then replaced, and the inbound link takes the real name.
     */
    public synchronized void onUserAuthorized(ChatConnection connection, String oldName) {
        ChatConnection previous = (ChatConnection) peers.get(connection.userName.toLowerCase());
        ChatConnection incoming = (ChatConnection) peers.get(oldName.toLowerCase());
        System.out.println("User authorized " + connection.userName);
        if (previous != null) {
            Vector queue;
            if (previous.writer != null && previous.pendingPackets.isEmpty()) {
                queue = previous.writer.getQueue();
            } else {
                queue = previous.pendingPackets;
            }
            incoming.flushPending(queue);
            peers.remove(connection.userName.toLowerCase());
        }
        peers.remove(oldName.toLowerCase());
        peers.put(connection.userName.toLowerCase(), incoming);
    }
}
