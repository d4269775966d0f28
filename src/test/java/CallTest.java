/*
 * Tests voice calls on CallCanvas: a call placed by the app over a reverse link, a call received
 * over a direct link with a second caller told busy, and a relayed call that is rejected. The
 * other side is played by Wire connections: one signs in as a user and sends requests to the
 * server, the others open the peer link and speak its line protocol. Progress is read from the
 * canvas's private status, detail, label and duration fields, and soft keys are pressed by key
 * code.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 9: calls over a peer link that is direct, reverse or relayed. */
public class CallTest
{
    /**
     * Key codes sent to the canvas as its left and right soft keys.
     */
    static final int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;

    @Before
    public void start() throws Exception
    {
        App.start();
    }

    static void waitForStatus(final String status) throws Exception
    {
        App.waitFor("the call screen saying " + status, new App.Check() {
            public boolean ok() throws Exception {
                // statusText is private, so it is read by reflection from the canvas shown.
                return App.current() instanceof CallCanvas && status.equals(App.get(App.current(), "statusText"));
            }
        });
    }

    static CallCanvas call() throws Exception
    {
        return (CallCanvas) App.current();
    }

    @Test
    public void callAnsweredTalkAndEnd() throws Exception
    {
        Wire bob = Wire.user("bob");
        String user = App.signUp("ann");
        ContactsTest.addContact(bob);
        App.choose(bob.name);
        App.choose("Call");
        waitForStatus("Connecting to " + bob.name + " ...");
        // bob takes no connections, the app does: bob links back to it
        assertTrue(bob.expect(">connect_reverse>").type.endsWith(":" + user + ",127.0.0.1;"));
        // bob opens the link to the app's peer port and names both ends in the first line.
        Wire link = new Wire(bob.name, "127.0.0.1", 14084);
        link.send("!authorize," + bob.name + "," + user);
        link.expect("call");
        link.send("call_accepted");
        waitForStatus("Connected to " + bob.name);
        // After more than a second, the duration has left zero but stays under ten seconds, so it
        // starts with 00:00:0.
        Thread.sleep(1100);
        assertTrue(((String) App.get(call(), "durationText")).startsWith("00:00:0"));

        // Holding the left soft key talks; releasing it restores the Talk label.
        call().keyPressed(LEFT_SOFT_KEY);
        assertEquals("You are talking ...", App.get(call(), "detailText"));
        call().keyReleased(LEFT_SOFT_KEY);
        assertEquals("Talk", App.get(call(), "leftLabel"));

        // The right soft key ends the call, the peer gets call_ended, and a second press returns
        // to the contact list.
        call().keyPressed(RIGHT_SOFT_KEY);
        link.expect("call_ended");
        assertEquals("Disconnected", App.get(call(), "statusText"));
        call().keyPressed(RIGHT_SOFT_KEY);
        App.waitFor("the contact list", new App.Check() {
            public boolean ok() throws Exception { return App.current() == App.contacts(); }
        });
    }

    @Test
    public void incomingCallOverADirectLinkAndBusy() throws Exception
    {
        Wire bob = Wire.user("bob");
        String user = App.signUp("bea");
        // bob asks the server to connect to the user; the answer names the app's address for a
        // direct link.
        bob.request("connect", user);
        assertTrue(bob.expect(">connect_direct>").type.endsWith(":" + user + ",127.0.0.1;"));
        Wire link = new Wire(bob.name, "127.0.0.1", 14084);
        link.send("!authorize," + bob.name + "," + user);
        link.send("call");
        waitForStatus(bob.name + " is calling...");
        // The left soft key answers the ringing call.
        call().keyPressed(LEFT_SOFT_KEY);
        link.expect("call_accepted");
        call().keyReleased(LEFT_SOFT_KEY);
        assertEquals("Connected to " + bob.name, App.get(call(), "statusText"));

        Wire cy = Wire.user("cy");
        Wire busy = new Wire(cy.name, "127.0.0.1", 14084);
        busy.send("!authorize," + cy.name + "," + user);
        // A second caller while a call is up is answered busy.
        busy.send("call");
        busy.expect("busy");
        link.send("call_ended");
        waitForStatus("Disconnected");
    }

    @Test
    public void relayedCallRejected() throws Exception
    {
        Wire bob = Wire.user("bob");
        String user = App.signUp("cat");
        // after failed direct and reverse attempts the server relays both sides
        bob.request("connect_reverse_failed", user);
        assertTrue(bob.expect(">connect_transmitted>").type.endsWith(":" + user + ",127.0.0.1;"));
        // The relay is reached on the server's address; it says !connected once both sides are
        // joined.
        Wire relay = new Wire(bob.name, "127.0.0.1", 14085);
        relay.send("!authorize," + bob.name + "," + user);
        relay.expect("!connected");
        relay.send("call");
        waitForStatus(bob.name + " is calling...");
        // The right soft key on a ringing call rejects it.
        call().keyPressed(RIGHT_SOFT_KEY);
        relay.expect("call_rejected");
        assertEquals("Disconnected", App.get(call(), "statusText"));
    }
}
