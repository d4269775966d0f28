/*
 * Tests signing up, signing in, the password, settings, feedback, help and about by driving
 * CallOver through App's helpers: each test fills fields, presses commands by label and waits for
 * titles, dialogs or server state. Users get a numbered name from App.name or App.signUp because
 * the server started by App.start keeps its accounts for the whole JVM while the MIDlet is
 * relaunched per test. Tests that check stored state press Exit and call App.launch, then look at
 * what the new MIDlet shows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 3 and 12 to 15: signing up and in, password, settings, feedback, help and about. */
public class AccountTest
{
    @Before
    public void start() throws Exception
    {
        // Only the first start in a JVM clears the emulator's storage and starts the server, so
        // accounts and stored settings from earlier tests remain.
        App.start();
    }

    @Test
    public void signUpChecksTheRepeatedPasswordThenSignsIn() throws Exception
    {
        LoginForm login = App.screen(LoginForm.class);
        String user = App.name("sue");
        login.usernameField.setString(user);
        login.passwordField.setString("secret");
        // The first press only opens the repeat field on a form titled Sign up; the second press
        // submits.
        App.press("Sign up");
        // The repeat field is private, so it is read by reflection.
        TextField repeat = (TextField) App.get(login, "repeatPasswordField");
        repeat.setString("other");
        App.press("Sign up");
        // The mismatch is refused in a dialog titled Call Over, and OK goes back to the Sign up
        // form.
        assertEquals("Passwords doesn't match", App.waitForDialog("Call Over"));
        App.press("OK");
        App.waitForTitle("Sign up");
        repeat.setString("secret");
        App.press("Sign up");
        App.waitForTitle("Call Over");
        Thread.sleep(1000);
        // one connection, still signed in
        assertSame(App.contacts(), App.current());
        assertTrue(App.midlet.connection.authorized);
    }

    @Test
    public void signUpWithATakenNameSaysSo() throws Exception
    {
        Wire taken = Wire.user("tim");
        LoginForm login = App.screen(LoginForm.class);
        login.usernameField.setString(taken.name);
        App.press("Sign up");
        // The second press submits with the repeat field untouched; the name is refused in a
        // dialog.
        App.press("Sign up");
        assertEquals("Username is already taken", App.waitForDialog("Call Over"));
        App.press("OK");
        App.waitForTitle("Sign up");
    }

    @Test
    public void signInShowsContactsAndHistory() throws Exception
    {
        Wire amy = Wire.user("amy");
        String user = App.signUp("una");
        App.midlet.connection.addContact(amy.name, false);
        App.waitForEntry(App.contacts(), amy.name);
        // The type string reads sender>message>receiver:; and the bytes are the payload; the app
        // shows it as a dialog titled with the sender's name.
        amy.send(amy.name + ">message>" + user + ":;", "hello".getBytes());
        App.waitForDialog(amy.name);
        App.press("OK");
        App.press("Sign out");
        App.screen(LoginForm.class);

        App.signIn(user, "wrong");
        // A wrong password gives a dialog whose text begins with this sentence.
        assertTrue(App.waitForDialog("Call Over").startsWith("Invalid Username, or Password."));
        App.press("OK");
        App.signIn(user, "secret");
        App.waitForEntry(App.contacts(), amy.name);
        // amy is the only contact, so entry 0 is hers, and its image must be the very onlineIcon
        // object, compared by identity.
        assertSame(App.get(App.midlet, "onlineIcon"), App.contacts().getImage(0));
        MessageList messages = (MessageList) App.get(App.midlet, "messagesScreen");
        // The message received before signing out is loaded back: one entry, under amy's name,
        // holding its text.
        assertEquals(1, messages.size());
        assertEquals(amy.name, messages.getString(0));
        assertEquals("hello", messages.getSelectedMessageText());
    }

    @Test
    public void rememberMeSignsInOnTheNextStartUntilSignOut() throws Exception
    {
        String user = App.signUp("rex");
        App.press("Sign out");
        App.screen(LoginForm.class);
        LoginForm login = App.screen(LoginForm.class);
        ((ChoiceGroup) App.get(login, "rememberChoice")).setSelectedIndex(0, true);
        App.signIn(user, "secret");
        App.waitForTitle("Call Over");
        App.press("Exit");
        // With Remember me the app signs in by itself, so the test waits for the contact list
        // rather than the Sign in screen.
        App.launch();
        App.waitFor("the contact list", new App.Check() {
            public boolean ok() throws Exception { return App.current() == App.contacts(); }
        });
        assertEquals(user, App.midlet.connection.username);
        App.press("Sign out");
        App.screen(LoginForm.class);
        App.press("Exit");
        App.launch();
        // After Sign out no automatic sign-in may follow: after a second, the Sign in screen must
        // still be shown.
        Thread.sleep(1000);
        assertTrue(App.current() instanceof LoginForm);
    }

    @Test
    public void changePassword() throws Exception
    {
        String user = App.signUp("pat");
        App.press("Sign out");
        LoginForm login = App.screen(LoginForm.class);
        ((ChoiceGroup) App.get(login, "rememberChoice")).setSelectedIndex(0, true);
        App.signIn(user, "secret");
        App.waitForTitle("Call Over");
        // The contact list's command reads "Change password" and the form's reads "Change
        // Password"; press compares labels exactly, case included.
        App.press("Change password");
        ChangePasswordForm form = App.screen(ChangePasswordForm.class);
        form.oldPasswordField.setString("secret");
        form.newPasswordField.setString("new");
        form.repeatPasswordField.setString("other");
        App.press("Change Password");
        assertEquals("Passwords doesn't match.", App.waitForDialog("Change password"));
        App.press("OK");
        form.oldPasswordField.setString("wrong");
        form.repeatPasswordField.setString("new");
        App.press("Change Password");
        // A wrong old password is refused in a dialog titled Password.
        assertEquals("Old password is wrong", App.waitForDialog("Password"));
        App.press("OK");
        // Reopens the form through the contact list's command; the fields are then set on the form
        // read before.
        App.press("Change password");
        // a character that frames the request is refused before it goes out
        form.oldPasswordField.setString("secret");
        form.newPasswordField.setString("a,b");
        form.repeatPasswordField.setString("a,b");
        App.press("Change Password");
        assertEquals("Invalid character in parameter.", App.waitForDialog("Error"));
        App.press("OK");
        form.oldPasswordField.setString("secret");
        form.newPasswordField.setString("new");
        form.repeatPasswordField.setString("new");
        App.press("Change Password");
        assertEquals("Password has changed.", App.waitForDialog("Password"));
        App.press("OK");
        // "Remember me" signs in with the new password on the next start
        App.press("Exit");
        App.launch();
        App.waitFor("the contact list", new App.Check() {
            public boolean ok() throws Exception { return App.current() == App.contacts(); }
        });
        App.press("Sign out");
        App.screen(LoginForm.class);
        App.signIn(user, "new");
        App.waitForTitle("Call Over");
    }

    @Test
    public void settingsApplyAtOnceAndStay() throws Exception
    {
        App.signUp("sam");
        App.press("Settings");
        SettingsForm settings = App.screen(SettingsForm.class);
        // A package size of 4 becomes a chunk size of 4 × 1024 = 4096, applied at once by Save.
        settings.packageSizeField.setString("4");
        // Clearing entry 0 turns sound off.
        settings.soundChoice.setSelectedIndex(0, false);
        App.press("Save");
        assertEquals(4096, App.midlet.connection.chunkSize);
        assertFalse(App.midlet.connection.soundEnabled);
        App.waitForTitle("Call Over");
        App.press("Exit");
        App.launch();
        App.screen(LoginForm.class);
        // After the restart the saved values are already in the settings form, before anyone signs
        // in.
        settings = (SettingsForm) App.get(App.midlet, "settingsScreen");
        assertEquals("4", settings.packageSizeField.getString());
        assertFalse(settings.soundChoice.isSelected(0));
        // Puts back a size of 10 and sound on and saves them, because stored settings outlast this
        // test.
        settings.packageSizeField.setString("10");
        settings.soundChoice.setSelectedIndex(0, true);
        App.signUp("sid");
        App.press("Settings");
        App.press("Save");
    }

    @Test
    public void sendFeedback() throws Exception
    {
        final String user = App.signUp("fay");
        App.press("Send feedback");
        App.screen(javax.microedition.lcdui.TextBox.class).setString("Nice app");
        App.press("Send feedback");
        App.waitForTitle("Feedback has added");
        App.waitFor("the feedback on the server", new App.Check() {
            // The server records feedback as "user: text".
            public boolean ok() throws Exception { return App.server.feedback.contains(user + ": Nice app"); }
        });
    }

    @Test
    public void helpAndAbout() throws Exception
    {
        App.press("About");
        // About works from the Sign in screen, before any sign-in.
        assertEquals("Example Studio LLC (c) 2010", App.waitForDialog("Call Over"));
        App.press("OK");
        App.screen(LoginForm.class);
        App.signUp("hal");
        App.press("Help");
        assertTrue(App.waitForDialog("Help").indexOf("How to call:") != -1);
        App.press("OK");
        App.waitForTitle("Call Over");
    }
}
