/*
 * Tests the contact list, blocking and messages through App's helpers, with other users played by
 * Wire connections whose requests and received lines are checked. Presence is judged by which icon
 * object an entry of the contact list holds, read from the MIDlet's private image fields and
 * compared by identity. Private screens such as the blocked contacts list and the message history
 * are read by reflection, and the message test exits and relaunches the MIDlet to check the
 * history kept for the user.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 to 6: contacts, blocking and messages. */
public class ContactsTest
{
    @Before
    public void start() throws Exception
    {
        App.start();
    }

    static Image icon(String name) throws Exception
    {
        // Reads one of the MIDlet's private images by field name, such as onlineIcon or
        // offlineIcon.
        return (Image) App.get(App.midlet, name);
    }

    static void waitForIcon(final String contact, final String icon) throws Exception
    {
        App.waitFor(contact + " shown with " + icon, new App.Check() {
            public boolean ok() throws Exception {
                int i = App.find(App.contacts(), contact);
                return i != -1 && App.contacts().getImage(i) == icon(icon);
            }
        });
    }

    static void addContact(Wire other) throws Exception
    {
        // Adds through the connection directly, not through the screens, and waits until the entry
        // is listed.
        App.midlet.connection.addContact(other.name, false);
        App.waitForEntry(App.contacts(), other.name);
    }

    @Test
    public void searchAddPresenceAndDelete() throws Exception
    {
        Wire bob = Wire.user("bob");
        Wire gone = Wire.user("gil");
        // gil is closed before the search, so he is listed as a user who is not signed in.
        gone.close();
        String user = App.signUp("cal");
        App.press("Search users");
        // An empty name searches all users; bob, who is signed in, must come before gil.
        App.screen(SearchUserForm.class).usernameField.setString("");
        App.press("Search");
        MatchedUsersList found = App.screen(MatchedUsersList.class);
        App.waitForTitle("Search completed");
        assertTrue(App.index(found, bob.name) < App.index(found, gone.name));
        App.choose(bob.name);
        waitForIcon(bob.name, "onlineIcon");
        // Picking a found user adds him, and bob is told with the user's name and 0 after the
        // colon.
        assertEquals(user + ",0;", bob.expect(">added_to_contacts>").type.split(":")[1]);

        // someone who adds this user is asked about
        Wire eve = Wire.user("eve");
        eve.request("add_contact", user + ",0");
        assertTrue(App.waitForDialog("Add contact").startsWith(eve.name + " has added you"));
        App.press("Yes");
        waitForIcon(eve.name, "onlineIcon");
        // one No each: the question queued behind the first comes up next, then the contact list
        Wire fay = Wire.user("fay");
        Wire gus = Wire.user("gus");
        fay.request("add_contact", user + ",0");
        App.waitForDialog("Add contact");
        gus.request("add_contact", user + ",0");
        // A star in the title shows a second question is queued behind the one on screen.
        App.waitForTitle("Add contact *");
        App.press("No");
        assertTrue(App.waitForDialog("Add contact").startsWith(gus.name + " has added you"));
        App.press("No");
        App.waitFor("the contact list", new App.Check() {
            public boolean ok() throws Exception { return App.current() == App.contacts() && App.dialog() == null; }
        });
        assertEquals(-1, App.find(App.contacts(), fay.name));

        bob.close();
        waitForIcon(bob.name, "offlineIcon");
        // An online contact sorts before an offline one: eve before bob.
        assertTrue(App.index(App.contacts(), eve.name) < App.index(App.contacts(), bob.name));
        Wire back = new Wire(bob.name, "messenger.example", 14081);
        back.send("noone>authorize>server:" + bob.name + ",pw;");
        waitForIcon(bob.name, "onlineIcon");
        back.close();
        waitForIcon(bob.name, "offlineIcon");

        App.choose(bob.name);
        App.choose("Delete Contact");
        // Deleting asks first; the contact goes only after Yes.
        assertEquals("Are you sure, you want to delete " + bob.name + "?", App.waitForDialog("Delete Contact"));
        App.press("Yes");
        App.waitFor(bob.name + " deleted", new App.Check() {
            public boolean ok() throws Exception { return App.find(App.contacts(), bob.name) == -1; }
        });
        assertEquals(-1, App.find(App.contacts(), bob.name));
    }

    @Test
    public void blockFromTheMenuAndOnTheBlockedScreen() throws Exception
    {
        final Wire bob = Wire.user("bob");
        Wire other = Wire.user("oli");
        String user = App.signUp("dee");
        addContact(bob);
        App.choose(bob.name);
        App.choose("Block Contact");
        App.waitForDialog("Block Contact");
        App.press("Yes");
        final BlockedContactsList blocked = (BlockedContactsList) App.get(App.midlet, "blockedContactsScreen");
        App.waitForEntry(blocked, bob.name);
        // A blocked contact leaves the contact list and his messages are refused by the server.
        assertEquals(-1, App.find(App.contacts(), bob.name));
        bob.send(bob.name + ">message>" + user + ":;", "hi".getBytes());
        assertTrue(bob.expect(">error>").type.indexOf("User doesn't accept your messages") != -1);

        App.press("Blocked contacts");
        App.screen(BlockedContactsList.class);
        // Blocks by name from the blocked screen's own Add command.
        App.press("Add");
        App.screen(TextBox.class).setString(other.name);
        App.press("Add");
        App.waitForEntry(blocked, other.name);

        App.screen(BlockedContactsList.class).setSelectedIndex(App.index(blocked, bob.name), true);
        App.press("Remove block");
        App.waitFor(bob.name + " unblocked", new App.Check() {
            public boolean ok() throws Exception { return App.find(blocked, bob.name) == -1; }
        });
        // Only oli stays blocked.
        assertEquals(1, blocked.size());
    }

    @Test
    public void messagesAndTheirHistory() throws Exception
    {
        Wire bob = Wire.user("bob");
        String user = App.signUp("ida");
        addContact(bob);
        App.choose(bob.name);
        App.choose("Send Message");
        TextBox box = App.screen(TextBox.class);
        assertEquals(bob.name, box.getTitle());
        box.setString("see you");
        // Copy keeps the text through clearing the box, and Paste puts it back.
        App.press("Copy");
        box.setString("");
        App.press("Paste");
        assertEquals("see you", box.getString());
        App.press("Send");
        App.waitForTitle("Message sent");
        assertEquals("see you", new String(bob.expect(">message>" + bob.name).payload, "UTF-8"));

        bob.send(bob.name + ">message>" + user + ":;", "hello".getBytes());
        assertEquals("hello", App.waitForDialog(bob.name));
        App.press("Reply");
        assertEquals(bob.name, App.screen(TextBox.class).getTitle());
        App.press("Cancel");

        App.press("Messages");
        MessageList messages = App.screen(MessageList.class);
        assertEquals(2, messages.size());
        // Index 0 is the newest entry, bob's hello, marked with the down arrow; deleting it leaves
        // the sent "see you".
        assertSame(messages.arrowDownImage, messages.getImage(0));
        App.choose(bob.name);
        assertEquals("hello", App.waitForDialog(bob.name));
        App.press("OK");
        App.screen(MessageList.class).setSelectedIndex(0, true);
        App.press("Delete");
        assertEquals(1, messages.size());
        assertEquals("see you", messages.getSelectedMessageText());

        // kept for this user across a restart
        App.press("Back");
        App.press("Exit");
        App.launch();
        App.signIn(user, "secret");
        App.waitForTitle("Call Over");
        messages = (MessageList) App.get(App.midlet, "messagesScreen");
        assertEquals(1, messages.size());
        // After the restart only the sent message is left, marked with the up arrow.
        assertSame(messages.arrowUpImage, messages.getImage(0));
        App.press("Messages");
        App.screen(MessageList.class);
        App.press("Clear All");
        assertEquals(0, messages.size());
        // Clear All also empties what loadMessages reads back.
        assertEquals(0, messages.loadMessages().size());
    }
}
