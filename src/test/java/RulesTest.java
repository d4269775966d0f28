/*
 * Checks the building blocks the flow tests rely on by calling them directly instead of through
 * screens: splitting and replacing text, header name checks, the packet wire format and its
 * writer, UTF-8 coding, line wrapping, profile parsing, image scaling, list ordering, dialog
 * queueing, key mapping and the call clock. The app starts once for the whole class, so tests that
 * fill a shared list empty it when they finish.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: text and wire formats, list orders, dialogs, keys and the call clock. */
public class RulesTest
{
    /**
     * Unlike the flow tests, the app starts only once here, so state left on the midlet carries
     * over from one test to the next.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        App.start();
    }

    @Test
    public void splitKeepsEmptyPieces()
    {
        // Empty pieces between separators are kept and an empty input yields one empty piece; a
        // two-character separator matches only as a whole, so "a::b:c" splits once.
        assertArrayEquals(new String[] { "a", "", "b" }, ChatClient.split("a,,b", ","));
        assertArrayEquals(new String[] { "" }, ChatClient.split("", ","));
        assertArrayEquals(new String[] { "a", "b:c" }, ChatClient.split("a::b:c", "::"));
    }

    @Test
    public void replaceAllAndLastIndexOfFrom()
    {
        // Each CRLF pair becomes a lone CR.
        assertEquals("a\rb\r", ChatClient.replaceAll("a\r\nb\r\n", "\r\n", "\r"));
        // inserted text is not matched again
        assertEquals("aaaa", ChatClient.replaceAll("aa", "a", "aa"));
        // Finds the last match starting at or before the given index: from 3 the match at 2, from
        // 1 the one at 0, and "ba" starts at 1, so from 0 there is none.
        assertEquals(2, ChatClient.lastIndexOfFrom("abab", "ab", 3));
        assertEquals(0, ChatClient.lastIndexOfFrom("abab", "ab", 1));
        assertEquals(-1, ChatClient.lastIndexOfFrom("abab", "ba", 0));
    }

    @Test
    public void namesWithHeaderCharactersAreRejected()
    {
        ChatClient client = new ChatClient();
        // Comma, colon, greater-than and semicolon are the characters that separate parts of a
        // header, as in the types Wire.request builds.
        String[] bad = { "a,b", "a:b", "a>b", "a;b" };
        for (int i = 0; i < bad.length; i++) {
            try {
                client.addContact(bad[i], false);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) { }
        }
        try {
            // A name of one space is refused with the same message as an empty one.
            client.createUser(" ", "pw");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Username can't be empty.", expected.getMessage());
        }
    }

    /** Writes packet, closing the writer once it is sent, while next, if any, waits in the queue. */
    static byte[] written(Packet packet, Packet next) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-element array lets the listener, built before the writer exists, call close on it
        // from onPacketSent.
        final PacketWriter[] writer = new PacketWriter[1];
        writer[0] = new PacketWriter(new StatusListener() {
            public void onPacketReceived(Packet p) { }
            public void onPacketSent(Packet p) { writer[0].close(); }
            public void onReaderEnded() { }
            public void onLinkError(Exception e) { }
        }, out);
        writer[0].enqueue(packet);
        if (next != null) writer[0].enqueue(next);
        // Runs the writer on its own thread and waits up to 5000 ms for it to end.
        Thread thread = new Thread(writer[0]);
        thread.start();
        thread.join(5000);
        assertFalse("the writer still waits after its close", thread.isAlive());
        return out.toByteArray();
    }

    static Packet read(byte[] bytes) throws IOException
    {
        Packet p = new Packet();
        p.readFrom(new ByteArrayInputStream(bytes));
        return p;
    }

    @Test
    public void packetWireFormat() throws Exception
    {
        // Layout as read: a digit count 2, then "11" as header length, a digit count 1, then "3"
        // as payload length, then the 11 header bytes (the accented letter takes two) and the 3
        // payload bytes.
        byte[] bytes = new byte[] { 2, '1', '1', 1, '3', 'a', '>', 'b', '>', 'c', ':', 'd', ',', (byte) 0xC3, (byte) 0xA9, ';', 7, 8, 9 };
        Packet p = read(bytes);
        assertEquals("a>b>c:d,\u00e9;", p.type);
        assertArrayEquals(new byte[] { 7, 8, 9 }, p.payload);
        // Writing the read packet back gives the same bytes; the queued second packet never
        // appears because the writer closes after the first.
        assertArrayEquals(bytes, written(p, new Packet("unsent")));
        assertArrayEquals(bytes, written(p, null));
        // An empty stream reads as a packet marked end rather than as an error.
        assertTrue(read(new byte[0]).end);
        try {
            // Header length 5 and payload length 0, but only 2 header bytes follow.
            read(new byte[] { 1, '5', 1, '0', 'a', 'b' });
            fail("a header shorter than its length");
        } catch (EOFException expected) { }
        try {
            // A header length written as -1.
            read(new byte[] { 2, '-', '1', 1, '0' });
            fail("a negative length");
        } catch (IOException expected) { }
    }

    @Test
    public void utf8BothWays()
    {
        // The accented e takes two bytes and the euro sign three.
        assertArrayEquals(new byte[] { 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC }, Utf8Codec.encodeUtf8("a\u00e9\u20ac"));
        assertEquals("a\u00e9\u20ac", Utf8Codec.decodeUtf8(new byte[] { 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC }));
        // a stray continuation byte
        assertEquals("?x", Utf8Codec.decodeUtf8(new byte[] { (byte) 0x80, 'x' }));
    }

    @Test
    public void textWrapperBreaks()
    {
        Font font = Fonts.plainFont;
        // The width is exactly that of "hello", used for the two cases after the first.
        int width = font.stringWidth("hello");
        // One pixel short of "hello world" forces the break at the space.
        assertArrayEquals(new String[] { "hello", "world" }, TextWrapper.wrap("hello world", font.stringWidth("hello world") - 1, font).getLines());
        // only CR breaks a line; CRLF counts once and a lone LF is dropped
        assertArrayEquals(new String[] { "a", "bc" }, TextWrapper.wrap("a\r\nb\nc", width, font).getLines());
        // a word wider than the line is broken before the character that overflows
        assertArrayEquals(new String[] { "hello", "hello" }, TextWrapper.wrap("hellohello", width, font).getLines());
    }

    @Test
    public void profileFields()
    {
        // Fields by position: first and last name, a third not checked here, address, phone, birth
        // date in milliseconds, gender, email, about and a closing end.
        CallLogEntry entry = new CallLogEntry(Utf8Codec.encodeUtf8("Ann\tLee\t-1\tMain St\t123\t86400000\t2\tann@example\tabout\tend"));
        assertEquals("Ann", entry.getFirstName());
        assertEquals("Lee", entry.getLastName());
        assertEquals("Main St", entry.getAddress());
        assertEquals("123", entry.getPhone());
        assertEquals(86400000L, entry.getBirthDate().longValue());
        assertEquals(2, entry.getGender().intValue());
        assertEquals("ann@example", entry.getEmail());
        assertEquals("about", entry.getAbout());
        try {
            // With only two fields the parse fails with an array index error.
            new CallLogEntry(Utf8Codec.encodeUtf8("Ann\tLee"));
            fail("too few fields");
        } catch (ArrayIndexOutOfBoundsException expected) { }
    }

    @Test
    public void aProfileImageUnder100PixelsEndsAs100x100() throws Exception
    {
        // 80x60 opaque pixels whose colour is their own index, so each pixel differs from every
        // other.
        int[] rgb = new int[80 * 60];
        for (int i = 0; i < rgb.length; i++) rgb[i] = 0xff000000 | i;
        App.midlet.ImageReady(Image.createRGBImage(rgb, 80, 60, false));
        ProfileForm form = (ProfileForm) App.get(App.midlet, "profileForm");
        Image image = ((ImageItem) form.get(form.size() - 1)).getImage();
        assertEquals(100, image.getWidth());
        assertEquals(100, image.getHeight());
        int[] corner = new int[1];
        // The pixel at (99,99) equals the source's last pixel at (79,59), so the image is scaled
        // up to fill 100x100 with its corner kept, not padded.
        image.getRGB(corner, 0, 1, 99, 99, 1, 1);
        assertEquals(rgb[rgb.length - 1], corner[0]);
    }

    @Test
    public void contactListOrderRoomsOnlineOffline() throws Exception
    {
        // The inserts go into the app's real contacts list, which the test empties at the end for
        // later tests.
        List list = App.contacts();
        Image room = (Image) App.get(App.midlet, "roomIcon");
        Image online = (Image) App.get(App.midlet, "onlineIcon");
        Image offline = (Image) App.get(App.midlet, "offlineIcon");
        App.midlet.InsertAtItsPlace("zed", offline);
        App.midlet.InsertAtItsPlace("bob", online);
        App.midlet.InsertAtItsPlace("lounge", room);
        App.midlet.InsertAtItsPlace("Amy", offline);
        App.midlet.InsertAtItsPlace("al", online);
        App.midlet.InsertAtItsPlace("bar", room);
        // a user and a room may share a name; a user's new presence moves the entry
        App.midlet.InsertAtItsPlace("bob", room);
        App.midlet.InsertAtItsPlace("zed", online);
        // Rooms first, then online users, then offline, each group in name order; bob appears
        // twice, as a room and as a user, and zed's later online insert moves it out of the
        // offline group.
        String[] expected = { "bar", "bob", "lounge", "al", "bob", "zed", "Amy" };
        Image[] icons = { room, room, room, online, online, online, offline };
        assertEquals(expected.length, list.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getString(i));
            assertSame(icons[i], list.getImage(i));
        }
        list.deleteAll();
    }

    @Test
    public void matchedUsersOnlineFirstKeepingTheSelection() throws Exception
    {
        MatchedUsersList list = (MatchedUsersList) App.get(App.midlet, "searchUsersList");
        list.deleteAll();
        list.addUser("dan", 0);
        list.addUser("bea", 1);
        // Status 1 users come first, then status 0, each in name order. Index 1 selects dan in
        // [bea, dan]; after amy and cy arrive dan sits at index 3 and is still selected, so the
        // selection moves with its entry.
        list.setSelectedIndex(1, true);
        list.addUser("amy", 0);
        list.addUser("cy", 1);
        assertEquals("bea", list.getString(0));
        assertEquals("cy", list.getString(1));
        assertEquals("amy", list.getString(2));
        assertEquals("dan", list.getString(3));
        assertEquals("dan", list.getSelectedUser());
        list.deleteAll();
    }

    @Test
    public void dialogsQueueWhileOneIsOpen() throws Exception
    {
        MessageScreenController dialogs = (MessageScreenController) App.get(App.midlet, "dialogs");
        // The second dialog comes while the first is open: the first's title gains " *" and the
        // second shows only after OK closes the first.
        dialogs.showMessage("first", "One", App.current(), true, null, false);
        dialogs.showMessage("second", "Two", App.current(), true, null, false);
        assertEquals("One *", App.dialog().getTitle());
        App.waitForDialog("One");
        App.press("OK");
        assertEquals("second", App.waitForDialog("Two"));
        App.press("OK");
        App.waitFor("no dialog", new App.Check() {
            public boolean ok() throws Exception { return App.dialog() == null; }
        });
    }

    @Test
    public void keyMappings()
    {
        Platform standard = new KeyMapping();
        // The standard mapping turns 10 into -5 and 8 into -8 and passes -6 through; the alternate
        // one below turns 21 into -6 and -22 into -7 and also maps 10 to -5.
        assertEquals(-5, standard.mapKey(10));
        assertEquals(-8, standard.mapKey(8));
        assertEquals(-6, standard.mapKey(-6));
        Platform motorola = new AltKeyMapper();
        assertEquals(-6, motorola.mapKey(21));
        assertEquals(-7, motorola.mapKey(-22));
        assertEquals(-3, motorola.mapKey(-2));
        assertEquals(-5, motorola.mapKey(10));
    }

    @Test
    public void callClock() throws Exception
    {
        CallCanvas canvas = new CallCanvas(null, "bob", App.midlet);
        // the canvas's own ticker stops first, so only the calls below move the clock
        ((java.util.Timer) App.get(canvas, "ticker")).cancel();
        // State 4 lets the clock run; 3724 seconds is 01:02:04, and the shown 01:02:05 means
        // updateClock adds a second before formatting.
        App.set(canvas, "callState", Integer.valueOf(4));
        App.set(canvas, "elapsedSeconds", Integer.valueOf(3724));
        CallCanvas.updateClock(canvas);
        assertEquals("01:02:05", App.get(canvas, "durationText"));
        // the clock runs only while connected or talking
        App.set(canvas, "callState", Integer.valueOf(5));
        CallCanvas.updateClock(canvas);
        assertEquals("01:02:05", App.get(canvas, "durationText"));
    }
}
