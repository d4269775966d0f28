import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the version check over HTTP at start, then the Sign in screen. */
public class StartTest
{
    @Before
    public void start() throws Exception
    {
        App.start();
    }

    @Test
    public void currentVersionsLeadToSignIn() throws Exception
    {
        // App.start waited for the Sign in screen with no dialog; the application check comes next
        Thread.sleep(500);
        assertNull(App.dialog());
        assertEquals("Sign in", App.current().getTitle());
    }

    @Test
    public void newerApplicationAsksAndNoGoesOn() throws Exception
    {
        // An application version newer than the app's offers an update the user may decline.
        App.server.applicationVersion = "1.1";
        App.exit();
        App.launch();
        assertTrue(App.waitForDialog("Update").startsWith("New version of Call Over is available"));
        App.press("No");
        App.waitForTitle("Loading");
        App.press("Cancel");
        App.waitForTitle("Sign in");
    }

    @Test
    public void newerProtocolForcesUpdate() throws Exception
    {
        // A newer protocol version forces the update, and pressing OK ends the app.
        App.server.protocolVersion = "2.0";
        App.server.applicationVersion = "3.0";
        App.exit();
        App.launch();
        assertTrue(App.waitForDialog("Update").startsWith("Call Over requires critical update"));
        App.press("OK");
        App.waitFor("the app to end", new App.Check() {
            public boolean ok() throws Exception { return MIDletBridge.getCurrentMIDlet() != App.midlet; }
        });
    }

    @Test
    public void failedCheckSaysSoAndGoesOn() throws Exception
    {
        // a version without a minor part fails the compare like a failed fetch
        App.midlet.Result("1".getBytes(), null, "ProtocolVersion");
        assertTrue(App.waitForDialog("Error").startsWith("Call Over couldn't check for updates"));
        App.press("OK");
        // A failed fetch arrives as null data with an error text. After both errors the app still
        // reaches Sign in.
        App.midlet.Result(null, "Timeout Expired", "ApplicationVersion");
        App.waitForDialog("Error");
        App.press("OK");
        App.waitFor("the Sign in screen", new App.Check() {
            public boolean ok() throws Exception { return App.current() instanceof LoginForm && App.dialog() == null; }
        });
    }
}
