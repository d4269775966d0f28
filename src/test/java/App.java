import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The server stand-in and CallOver in MicroEmulator's headless mode with the settings of the start
 * command (pom.xml's argLine and the hosts file written here), and what a user does on its screens:
 * reads the screen shown, fills fields, presses commands.
 */
final class App
{
    static final File HOME = new File(System.getProperty("user.home"));
    /** The file root "files/" of MicroEmulator's FileConnection. */
    static final File FILES = new File(HOME, ".microemulator/filesystem/files");
    static MessengerServer server;
    static CallOver midlet;
    private static int names;

    /** Starts the server once per test JVM and the MIDlet afresh, on its Sign in screen. */
    static synchronized void start() throws Exception
    {
        if (server == null) {
            // The JDK resolves names from the file named by jdk.net.hosts.file, so both the
            // server's name and this machine's own name lead to loopback.
            String host = new BufferedReader(new InputStreamReader(new ProcessBuilder("hostname").start().getInputStream())).readLine();
            write(new File(System.getProperty("jdk.net.hosts.file")), ("127.0.0.1 messenger.example " + host + "\n").getBytes());
            // Stored records and files are cleared only once per JVM, so later tests share what
            // earlier ones stored.
            delete(new File(HOME, ".microemulator"));
            FILES.mkdirs();
            server = new MessengerServer("1.0", "1.0");
            server.start();
        }
        // These are reset every time because a test may change the versions the server reports.
        server.protocolVersion = "1.0";
        server.applicationVersion = "1.0";
        // The old MIDlet is ended first so that only one instance talks to the server.
        exit();
        launch();
        waitFor("the Sign in screen", new Check() {
            public boolean ok() throws Exception { return current() instanceof LoginForm && dialog() == null; }
        });
    }

    /** Starts CallOver as the start command does; returns once it shows a screen. */
    static void launch() throws Exception
    {
        // Remembered so the wait below can't end on the MIDlet that was just exited.
        final Object old = MIDletBridge.getCurrentMIDlet();
        final String[] args = { "--appclassloader", "system", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", new File("CallOver.jad").getAbsolutePath(), "CallOver" };
        // The emulator runs on its own thread so this one can go on polling.
        new Thread(new Runnable() {
            public void run() { Headless.main(args); }
        }).start();
        waitFor("CallOver started", new Check() {
            public boolean ok() throws Exception { return MIDletBridge.getCurrentMIDlet() instanceof CallOver && MIDletBridge.getCurrentMIDlet() != old; }
        });
        midlet = (CallOver) MIDletBridge.getCurrentMIDlet();
        waitFor("a screen", new Check() {
            // A stored sign-in lands on the contact List instead of LoginForm, and a dialog may
            // come up first.
            public boolean ok() throws Exception { return current() instanceof LoginForm || dialog() != null || current() instanceof List; }
        });
    }

    /** Ends the running MIDlet, as its Exit command does. */
    static void exit() throws Exception
    {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            // Stops the link so the server sees this client leave.
            if (midlet.connection != null) midlet.connection.stop();
            midlet.notifyDestroyed();
        }
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check check) throws Exception
    {
        // 30 s, which leaves room for the app's 20 s reconnect wait.
        long end = System.currentTimeMillis() + 30000;
        while (!settled(check)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(current()));
            Thread.sleep(50);
        }
    }

    /** A list read while the app changes it on another thread may throw; that counts as not yet. */
    private static boolean settled(Check check) throws Exception
    {
        try {
            return check.ok();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    static void waitForTitle(final String title) throws Exception
    {
        waitFor("a screen titled " + title, new Check() {
            public boolean ok() throws Exception { return current() != null && title.equals(current().getTitle()); }
        });
    }

    /** Waits for a dialog with this title and returns its text. */
    static String waitForDialog(final String title) throws Exception
    {
        waitFor("a dialog titled " + title, new Check() {
            // Matches by prefix so titles with a suffix, such as "Add contact *", still count.
            public boolean ok() throws Exception { return dialog() != null && current() == dialog() && dialog().getTitle().startsWith(title)
                // the text is stored after the data that Yes or OK answers with
                && text(dialog()).equals(get(get(midlet, "dialogs"), "currentMessage")); }
        });
        return text(dialog());
    }

    /** The screen shown, on the Display that the app took in startApp. */
    static Displayable current()
    {
        try {
            Display display = (Display) get(midlet, "display");
            return display == null ? null : display.getCurrent();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The open dialog of MessageScreenController, or null. */
    static Form dialog()
    {
        try {
            return ((MessageScreenController) get(midlet, "dialogs")).form;
        } catch (Exception ex) {
            return null;
        }
    }

    static String describe(Displayable d)
    {
        return d == null ? "none" : d.getClass().getName() + " '" + d.getTitle() + "' " + (d instanceof Form ? text((Form) d) : "");
    }

    static String text(Form form)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem) s.append(((StringItem) form.get(i)).getText());
        return s.toString();
    }

    /** Waits for a screen of this kind and returns it. */
    static <T> T screen(final Class<T> type) throws Exception
    {
        waitFor("a " + type.getName(), new Check() {
            public boolean ok() throws Exception { return type.isInstance(current()); }
        });
        return type.cast(current());
    }

    /** Presses the command with this label on the screen shown, as its soft key or menu does. */
    static void press(String label) throws Exception
    {
        // Keeps looking for up to 20 s, because the command may appear only once the next screen
        // is up.
        long end = System.currentTimeMillis() + 20000;
        do {
            Displayable d = current();
            // getCommands is not public in the lcdui API, so it is called by reflection.
            Vector commands = d == null ? new Vector() : (Vector) call(d, Displayable.class, "getCommands");
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (c.getLabel().equals(label)) {
                    // Calls the listener on the test thread, with the same command and screen that
                    // a key press would pass.
                    listener(d).commandAction(c, d);
                    return;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no command " + label + " on " + describe(current()));
    }

    /** Picks an entry of the list shown with the select key. */
    static void choose(final String entry) throws Exception
    {
        waitFor(entry + " on a list", new Check() {
            public boolean ok() throws Exception { return current() instanceof List && find((List) current(), entry) != -1; }
        });
        List list = (List) current();
        list.setSelectedIndex(index(list, entry), true);
        // selCommand is the List's own select command, the one the select key sends.
        listener(list).commandAction((Command) get(list, List.class, "selCommand"), list);
    }

    static void waitForEntry(final List list, final String entry) throws Exception
    {
        waitFor(entry + " in " + list.getTitle(), new Check() {
            public boolean ok() throws Exception { return find(list, entry) != -1; }
        });
    }

    static int index(List list, String entry)
    {
        int i = find(list, entry);
        if (i == -1) throw new AssertionError("no entry " + entry + " in " + list.getTitle());
        return i;
    }

    static int find(List list, String entry)
    {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) return i;
        return -1;
    }

    static CommandListener listener(Displayable d) throws Exception
    {
        return (CommandListener) call(d, Displayable.class, "getCommandListener");
    }

    /** Reads a field the code keeps private, such as a screen or an image the app compares by identity. */
    static Object get(Object owner, String name) throws Exception
    {
        // getDeclaredField sees only a class's own fields, so the superclasses are tried in turn.
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass())
            try {
                return get(owner, type, name);
            } catch (NoSuchFieldException ex) { }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object owner, Class type, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        // Unlike get, this looks only in the owner's own class.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static Object call(Object owner, Class type, String name) throws Exception
    {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    static List contacts() throws Exception
    {
        return (List) get(midlet, "contactList");
    }

    static String name(String prefix)
    {
        // The counter makes every name unique in the JVM, since the server keeps its users across
        // tests.
        return prefix + (++names);
    }

    /** Signs up a new user from the Sign in screen; the user is then signed in on the contact list. */
    static String signUp(String prefix) throws Exception
    {
        String user = name(prefix);
        LoginForm login = screen(LoginForm.class);
        login.usernameField.setString(user);
        login.passwordField.setString("secret");
        press("Sign up");
        ((javax.microedition.lcdui.TextField) get(login, "repeatPasswordField")).setString("secret");
        press("Sign up");
        waitFor("the contact list", new Check() {
            public boolean ok() throws Exception { return current() == contacts() && "Call Over".equals(current().getTitle()); }
        });
        // The server keys users by the lower-cased name.
        final String key = user.toLowerCase();
        // Sign-up counts as done only once the server marks the app as taking connections, which
        // the call tests rely on.
        waitFor("the app's peer port on the server", new Check() {
            public boolean ok() throws Exception { return server.users.get(key).takesConnections; }
        });
        return user;
    }

    static void signIn(String user, String password) throws Exception
    {
        LoginForm login = screen(LoginForm.class);
        login.usernameField.setString(user);
        login.passwordField.setString(password);
        press("Sign in");
    }

    static void write(File file, byte[] data) throws IOException
    {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static void delete(File file)
    {
        // listFiles gives null for a plain file or a missing path, and then only the delete below
        // runs.
        File[] children = file.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++) delete(children[i]);
        file.delete();
    }
}
