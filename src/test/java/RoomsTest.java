/*
 * Drives room creation, messaging, membership, switching between rooms and leaving, plus entering
 * without a name and room search, with a Wire named bob as the other member. Rooms appear in the
 * contacts list, and their icon shows whether a line waits unseen: roomNewIcon then, roomIcon once
 * the room is opened. A room's screen is read back through the canvas's private items vector, so
 * the tests compare its exact lines.
 */
import static org.junit.Assert.*;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Jobs 7 and 8: chat rooms and their search. */
public class RoomsTest
{
    @Before
    public void start() throws Exception
    {
        App.start();
    }

    /** What a room's screen shows, one line per item: "author: text" or the text. */
    static String shown(ScrollingCanvas room) throws Exception
    {
        StringBuffer s = new StringBuffer();
        Vector items = (Vector) App.get(room, "items");
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof LabeledTextItem) s.append(App.get(item, "label")).append(": ");
            s.append(App.get(item, "text")).append("\n");
        }
        return s.toString();
    }

    static void waitForIcon(String room, String icon) throws Exception
    {
        ContactsTest.waitForIcon(room, icon);
    }

    /**
     * Sets a member limit of 5 and waits until the room is listed with the plain room icon, so
     * callers know it exists before going on.
     */
    static void create(String room, String password) throws Exception
    {
        App.press("Manage chatrooms");
        CreateRoomForm form = App.screen(CreateRoomForm.class);
        form.roomNameField.setString(room);
        form.passwordField.setString(password);
        form.maxMembersField.setString("5");
        App.press("OK");
        waitForIcon(room, "roomIcon");
    }

    @Test
    public void createWriteMembersAndLeave() throws Exception
    {
        Wire bob = Wire.user("bob");
        App.signUp("ray");
        String room = App.name("room");
        create(room, "pw");
        bob.request("enter_room", room + ",pw,1");
        // An answer ending in the room name and Entered confirms bob is inside.
        assertTrue(bob.expect(">enter_room_answer>").type.endsWith(room + ",Entered;"));
        // bob's entry marks the unopened room with roomNewIcon; opening it below returns the icon
        // to roomIcon.
        waitForIcon(room, "roomNewIcon");

        App.choose(room);
        final ScrollingCanvas tab = App.screen(ScrollingCanvas.class);
        assertEquals(room, tab.getTitle());
        waitForIcon(room, "roomIcon");
        App.press("Write");
        App.screen(TextBox.class).setString("hi all");
        App.press("OK");
        // The app's own line reaches bob as a room_message payload and shows on screen under the
        // label me.
        assertEquals("hi all", new String(bob.expect(">room_message>").payload, "UTF-8"));
        bob.send(bob.name + ">room_message>server:" + room + ";", "hey".getBytes());
        App.waitFor("bob's line", new App.Check() {
            public boolean ok() throws Exception { return shown(tab).endsWith(bob.name + ": hey\n"); }
        });
        // Screen order: bob's entry note, then the app's line, then bob's.
        assertEquals(bob.name + " Entered\nme: hi all\n" + bob.name + ": hey\n", shown(tab));

        App.press("Other members");
        App.choose(bob.name);
        // Choosing a member from Other members lands on the contacts list with that name in it.
        App.waitForEntry(App.contacts(), bob.name);
        App.press("Back");
        App.screen(ScrollingCanvas.class);
        App.press("Clear Messages");
        assertEquals("Messages cleared\n", shown(tab));

        // another room: Next Room goes there, and a line in the room not shown stars it
        App.press("Back");
        String second = App.name("room");
        create(second, "");
        // a name the link refuses shows its error and leaves no blank room behind
        App.press("Manage chatrooms");
        CreateRoomForm form = App.screen(CreateRoomForm.class);
        // Mode index 1 is the mode that enters an existing room, as the blank-name test below
        // shows; the colon is one of the header characters the name checks refuse.
        form.modeChoice.setSelectedIndex(1, true);
        form.roomNameField.setString("a:b");
        App.press("OK");
        assertEquals("Invalid character in parameter.", App.waitForDialog("Error"));
        App.press("OK");
        // After the error is dismissed the app is back on the main list screen.
        assertEquals("Call Over", App.screen(List.class).getTitle());
        App.choose(second);
        // Next Room cycles through the open rooms, from the second to the first and back again.
        App.press("Next Room");
        App.waitForTitle(room);
        App.press("Next Room");
        App.waitForTitle(second);
        bob.send(bob.name + ">room_message>server:" + room + ";", "still here".getBytes());
        waitForIcon(room, "roomNewIcon");

        // Leaving the second room removes its entry and shows the canvas of the room still open.
        App.press("Leave");
        App.waitFor(second + " left", new App.Check() {
            public boolean ok() throws Exception { return App.find(App.contacts(), second) == -1; }
        });
        App.screen(ScrollingCanvas.class);
        App.press("Leave");
        // bob hears through room_left once the app leaves the first room.
        bob.expect(">room_left>");
        App.waitFor(room + " left", new App.Check() {
            public boolean ok() throws Exception { return App.find(App.contacts(), room) == -1; }
        });
        // the room put away stops its scrolling animation
        try {
            ((Timer) App.get(tab, "animationTimer")).schedule(new TimerTask() { public void run() { } }, 0);
            // A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching
            // this fail means the timer was never cancelled.
            fail("the left room's animation timer still runs");
        } catch (IllegalStateException expected) { }
    }

    /**
     * bob creates a room first so at least one exists; since the room entered is whichever the
     * server picks, only a non-empty title that is also in the contacts list is checked.
     */
    @Test
    public void enterWithABlankNameGoesToSomeRoom() throws Exception
    {
        Wire bob = Wire.user("bob");
        String room = App.name("open");
        bob.request("create_room", room + ",0,");
        bob.expect(">create_room_answer>");
        App.signUp("zoe");
        App.press("Manage chatrooms");
        CreateRoomForm form = App.screen(CreateRoomForm.class);
        form.modeChoice.setSelectedIndex(1, true);
        App.press("OK");
        ScrollingCanvas tab = App.screen(ScrollingCanvas.class);
        assertTrue(App.find(App.contacts(), tab.getTitle()) != -1);
        assertFalse(tab.getTitle().equals(""));
    }

    @Test
    public void searchChatroomsAndEnter() throws Exception
    {
        Wire bob = Wire.user("bob");
        String room = App.name("found");
        bob.request("create_room", room + ",0,");
        bob.expect(">create_room_answer>");
        String user = App.signUp("kim");
        App.press("Search chatrooms");
        // With an empty name the search still lists bob's room, marked with the list's altIcon.
        App.screen(SearchChatroomForm.class).nameField.setString("");
        App.press("Search");
        MatchedChatroomsList found = App.screen(MatchedChatroomsList.class);
        App.waitForTitle("Search completed");
        assertSame(found.altIcon, found.getImage(App.index(found, room)));
        App.choose(room);
        App.waitForTitle(room);
        // Entering is announced to bob as room_entered, with a type that starts with the app
        // user's name.
        assertTrue(bob.expect(">room_entered>").type.startsWith(user + ">"));
        waitForIcon(room, "roomIcon");
    }
}
