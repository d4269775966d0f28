import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Job 16: keep-alive and reconnecting after the server link is lost. */
public class ConnectionTest
{
    @Before
    public void start() throws Exception
    {
        App.start();
    }

    static MessengerServer.User onServer(String user)
    {
        // Users on the server are keyed by the lower-cased name.
        return App.server.users.get(user.toLowerCase());
    }

    static void waitForSignIn(final MessengerServer.Client old, final String user) throws Exception
    {
        App.waitFor(user + " signed in again", new App.Check() {
            public boolean ok() throws Exception {
                // A new Client object on the server, together with the app's authorized flag,
                // shows a fresh sign-in and not the old one.
                return onServer(user).client != null && onServer(user).client != old && App.midlet.connection.authorized;
            }
        });
    }

    @Test
    public void reconnectsAtOnceAndEntersItsRoomsAgain() throws Exception
    {
        Wire bob = Wire.user("bob");
        final String user = App.signUp("ned");
        ContactsTest.addContact(bob);
        final String room = App.name("room");
        RoomsTest.create(room, "");
        bob.request("enter_room", room + ",");
        bob.expect(">enter_room_answer>");
        // network losses: the link is reset, so the app's reader ends with an exception; each time
        // the attempt made at once, not the one 20 s later, brings it back
        for (int drop = 0; drop < 3; drop++) {
            MessengerServer.Client old = onServer(user).client;
            old.socket.setSoLinger(true, 0);
            old.socket.close();
            long lost = System.currentTimeMillis();
            waitForSignIn(old, user);
            App.waitFor(room + " entered again", new App.Check() {
                public boolean ok() throws Exception { return App.server.rooms.get(room).members.contains(onServer(user)); }
            });
            // Under 10 s shows the attempt made at once succeeded, not the retry 20 s later.
            assertTrue(System.currentTimeMillis() - lost < 10000);
        }
        assertEquals("Call Over", App.contacts().getTitle());
        ContactsTest.waitForIcon(bob.name, "onlineIcon");
        // bob's entry shown again stars the room
        ContactsTest.waitForIcon(room, "roomNewIcon");

        App.choose(room);
        App.press("Write");
        App.screen(TextBox.class).setString("back");
        App.press("OK");
        // The room text goes out as a UTF-8 payload.
        assertEquals("back", new String(bob.expect(">room_message>").payload, "UTF-8"));
        // one sign-in, so one re-entry, for each loss, after the one bob saw on his own entry
        assertEquals(4, Collections.frequency(new ArrayList(bob.seen), user + ">room_entered>" + bob.name + ":" + room + ";"));
    }

    @Test
    public void keepAlivePing() throws Exception
    {
        String user = App.signUp("kai");
        final ChatClient client = App.midlet.connection;
        // traffic within the last minute: no ping, so no answer either
        Thread.sleep(300);
        // Traffic from the sign-up happened under a second ago, so this refresh must not ping.
        long last = client.lastReceivedTime;
        new SessionTimeoutChecker(client).refresh();
        Thread.sleep(300);
        assertEquals(last, client.lastReceivedTime);
        // Setting the last receipt back by 61 s puts it past the one-minute limit, so the next
        // refresh pings.
        client.lastReceivedTime -= 61000;
        final long sent = System.currentTimeMillis();
        new SessionTimeoutChecker(client).refresh();
        App.waitFor("the ping answered", new App.Check() {
            public boolean ok() throws Exception { return client.lastReceivedTime >= sent; }
        });
        // a ping left without answer for 10 s drops the link, and the app signs in again
        MessengerServer.Client old = onServer(user).client;
        // Marks the ping as still without an answer.
        client.pingReady = false;
        new Utf8Codec(client).refresh();
        waitForSignIn(old, user);
    }

    @Test
    public void retriesEvery20SecondsAndWarnsAfter15() throws Exception
    {
        String user = App.signUp("tom");
        MessengerServer.Client old = onServer(user).client;
        App.server.stop();
        // the attempt made at once fails; the next one waits 20 s
        App.waitFor("a failed attempt", new App.Check() {
            public boolean ok() throws Exception { return ((Integer) App.get(App.midlet, "reconnectAttempts")).intValue() == 2; }
        });
        // Timing starts at the failure, so the check below shows that the next attempt waited
        // instead of coming at once.
        long failed = System.currentTimeMillis();
        App.server.start();
        waitForSignIn(old, user);
        assertTrue(System.currentTimeMillis() - failed > 15000);
        // A successful sign-in resets the attempt count.
        assertEquals(0, ((Integer) App.get(App.midlet, "reconnectAttempts")).intValue());

        // With the count at 14, one more lost-link report reaches the 15 after which the app warns
        // and schedules no further retry.
        App.set(App.midlet, "reconnectAttempts", Integer.valueOf(14));
        App.midlet.ConnectionStatusChanged(2);
        assertTrue(App.waitForDialog("Connection error").startsWith("There is a connection problem to server."));
        assertFalse(App.midlet.reconnectScheduled);
    }
}
