/*
 * Drives the running app through its screens while a Wire plays the peer or the server, checking
 * file transfers in both directions and profile editing. Each test signs up a fresh user and then
 * talks to the app in packets whose type carries comma-separated fields such as a transfer id, an
 * offset and a length. Helpers build patterned test bytes, open an authorized peer link, poll the
 * transfers screen until its first row reads a given text, and repeat a server request until its
 * answer ends as expected.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Jobs 10 and 11: file transfers and profiles. */
public class FileTest
{
    /**
     * Runs App.start before each test, so every test begins from what that call sets up rather
     * than from the screens the previous test left.
     */
    @Before
    public void start() throws Exception
    {
        App.start();
    }

    /**
     * Byte i holds i*7 cast to a byte, so the value wraps every 256; for example index 37 gives
     * 259, stored as 3.
     */
    static byte[] data(int size)
    {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
        return data;
    }

    /** bob's peer link to the app, which takes the connections. */
    static Wire link(Wire bob, String user) throws Exception
    {
        // Connects to port 14084 on the local host under bob's name and queues the !authorize
        // packet first, so it goes out ahead of anything the caller later sends on the returned
        // link.
        Wire link = new Wire(bob.name, "127.0.0.1", 14084);
        link.send("!authorize," + bob.name + "," + user);
        return link;
    }

    /**
     * Polls until the first row of the transfers screen equals shown, with an empty list read as
     * "", which is how callers wait for every transfer to be gone; shown is final so the anonymous
     * Check can read it.
     */
    static void waitForTransfers(final String shown) throws Exception
    {
        App.waitFor("the transfers list showing " + shown, new App.Check() {
            public boolean ok() throws Exception {
                // The screen is fetched from the midlet's field on every poll, so the check always
                // looks at the object the field holds at that moment.
                FileTransferList list = (FileTransferList) App.get(App.midlet, "fileTransferScreen");
                return shown.equals(list.size() == 0 ? "" : list.getString(0));
            }
        });
    }

    /**
     * Picking the file makes the app ask for a reverse connection, bob opens the peer link, and
     * the app offers the file with its name as payload and the id and size in the type; bob then
     * pulls chunks by offset and length.
     */
    @Test
    public void sendAFileInChunks() throws Exception
    {
        Wire bob = Wire.user("bob");
        String user = App.signUp("fin");
        ContactsTest.addContact(bob);
        byte[] data = data(25000);
        App.write(new File(App.FILES, "data.bin"), data);
        App.choose(bob.name);
        App.choose("Send File");
        App.choose("files/");
        App.choose("data.bin");
        App.screen(FileTransferList.class);
        // The peer link is opened from bob's side only after this request to connect back arrives.
        bob.expect(">connect_reverse>");
        Wire link = link(bob, user);
        Packet offer = link.expect("file,");
        assertEquals("data.bin", new String(offer.payload, "UTF-8"));
        // The id is chosen by the app; it is the second comma field and every later request for
        // this file reuses it.
        String id = offer.type.split(",")[1];
        assertEquals("file," + id + ",25000", offer.type);

        // Asks for the first 10240 bytes; the answer's type carries the offset just past the
        // chunk, 0 + 10240 = 10240.
        link.send("file_get," + id + ",0,10240");
        Packet chunk = link.expect("file_get_answer,");
        assertEquals("file_get_answer," + id + ",10240", chunk.type);
        assertArrayEquals(Arrays.copyOfRange(data, 0, 10240), chunk.payload);
        waitForTransfers("data.bin 40%");
        // a request past the end is refused
        link.send("file_get," + id + ",20000,10000");
        // 20000 + 10000 = 30000 runs past the 25000-byte size, so the app answers with file_cancel
        // instead of a chunk.
        link.expect("file_cancel," + id);
        // The remainder: 25000 - 10240 = 14760 bytes from offset 10240.
        link.send("file_get," + id + ",10240,14760");
        assertArrayEquals(Arrays.copyOfRange(data, 10240, 25000), link.expect("file_get_answer,").payload);
        // a file cut short since the offer fails its chunk instead of sending what isn't there
        App.write(new File(App.FILES, "data.bin"), Arrays.copyOf(data, 20000));
        // The same range now reaches 25000 while the file on disk holds only 20000 bytes.
        link.send("file_get," + id + ",10240,14760");
        link.expect("file_cancel," + id);
        // file_end closes the transfer from bob's side, after which the transfers list empties.
        link.send("file_end," + id);
        waitForTransfers("");
    }

    /**
     * bob offers three files in turn over one peer link: one received to the end, one stopped from
     * the transfers list after its first request, and one refused at the prompt.
     */
    @Test
    public void receiveAFileStopAndRefuse() throws Exception
    {
        Wire bob = Wire.user("bob");
        String user = App.signUp("gus");
        Wire link = link(bob, user);
        byte[] data = data(25000);
        // Id 77 and size 25000 travel in the type, the file name in the payload.
        link.send("file,77,25000", "photo.bin".getBytes());
        assertTrue(App.waitForDialog("File Income").startsWith(bob.name + " wants to send you a file named photo.bin with 25000 bytes"));
        App.press("Yes");
        App.choose("files/");
        App.press("Save");
        // After the folder is picked, the TextBox proposes the offered name, which OK accepts.
        assertEquals("photo.bin", App.screen(TextBox.class).getString());
        App.press("OK");
        // chunks of the package size setting, 10 KB
        for (int at = 0; at < 25000; at += 10240) {
            // The requests expected are offsets 0, 10240 and 20480 with lengths 10240, 10240 and
            // 4760, the last capped by 25000 - 20480.
            int length = Math.min(10240, 25000 - at);
            assertEquals("file_get,77," + at + "," + length, link.expect("file_get,").type);
            // Each answer's type carries the end offset of its chunk, as the app produced when
            // sending in the test above.
            link.send("file_get_answer,77," + (at + length), Arrays.copyOfRange(data, at, at + length));
            // Checked after the first answer only: 10240 of 25000 bytes reads as 40%.
            if (at == 0) waitForTransfers("photo.bin 40%");
        }
        // After the last chunk the receiving app ends the transfer itself, and the saved file must
        // equal the sent bytes.
        link.expect("file_end,77");
        assertArrayEquals(data, Files.readAllBytes(new File(App.FILES, "photo.bin").toPath()));
        waitForTransfers("");

        // stopped from the transfers list
        link.send("file,78,5000", "more.bin".getBytes());
        App.waitForDialog("File Income");
        App.press("Yes");
        App.choose("files/");
        App.press("Save");
        App.screen(TextBox.class);
        App.press("OK");
        // 5000 is below the 10240 chunk size, so a single request covers the whole file.
        link.expect("file_get,78,0,5000");
        App.screen(FileTransferList.class);
        // Choosing the row opens the stop prompt; Yes sends file_cancel and removes the row.
        App.choose("more.bin 0%");
        App.waitForDialog("Stop Transfer");
        App.press("Yes");
        link.expect("file_cancel,78");
        waitForTransfers("");
        // a chunk and a cancel still on their way after the stop leave the link up
        link.send("file_get_answer,78,5000", new byte[5000]);
        link.send("file_cancel,78");

        // refused
        link.send("file,79,10", "no.bin".getBytes());
        // No answers the offer for id 79 with file_cancel.
        App.waitForDialog("File Income");
        App.press("No");
        link.expect("file_cancel,79");
    }

    /**
     * bob stores a profile and a 2x2 image before the new user exists, the app must show both,
     * then the user edits its own profile and image and bob reads them back from the server.
     */
    @Test
    public void editAndViewProfiles() throws Exception
    {
        Wire bob = Wire.user("bob");
        // Ten tab-separated fields ending in "end", in the same field order the get_profile check
        // further down expects.
        bob.send(bob.name + ">update_profile>server:;", "Bob\t\t-1\t\t\t0\t0\t\tfriendly\tend".getBytes());
        // 16 payload bytes for a 2 by 2 image, 4 bytes per pixel, the same ratio as the 40000
        // bytes checked for 100 by 100.
        bob.send(bob.name + ">set_image>server:2,2;", new byte[16]);
        bob.expect(">set_image_answer>");
        String user = App.signUp("liv");
        ContactsTest.addContact(bob);
        App.choose(bob.name);
        App.choose("View Profile");
        final BlankProfileForm view = App.screen(BlankProfileForm.class);
        assertEquals("Name:\nBob \n\nAbout:\nfriendly\n\n", App.text(view));
        // The image comes after the text, appended as the fifth item of the view.
        App.waitFor("bob's image", new App.Check() {
            public boolean ok() throws Exception { return view.size() == 5 && view.get(4) instanceof ImageItem; }
        });
        App.press("Back");

        // The 640x480 picture is larger than the 100-pixel width the form shows, so it has to be
        // scaled down.
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(picture, "png", new File(App.FILES, "face.png"));
        App.press("Edit profile");
        ProfileForm form = App.screen(ProfileForm.class);
        form.firstName.setString("Liv");
        form.lastName.setString("Lee");
        form.birthDate.setDate(new Date(86400000L * 365));
        form.address.setString("Main St 1");
        form.email.setString("liv@example");
        form.phone.setString("123");
        form.gender.setSelectedIndex(2, true);
        form.about.setString("hi");
        App.press("Set image from file");
        App.choose("files/");
        App.choose("face.png");
        App.waitFor("the image on the form", new App.Check() {
            public boolean ok() throws Exception { return App.screen(ProfileForm.class).isImageShown(); }
        });
        assertEquals(100, ((ImageItem) form.get(form.size() - 1)).getImage().getWidth());
        App.press("Save");
        // 100*100 pixels at 4 bytes each gives the 40000-byte payload; polling is needed because
        // the save reaches the server after Save returns.
        Packet image = ask(bob, "get_image", user, ",Found,100,100;");
        assertEquals(40000, image.payload.length);
        bob.request("get_profile", user);
        // The birth date goes on the wire as milliseconds, 86400000 * 365, and gender as the
        // selected index 2.
        assertEquals("Liv\tLee\t-1\tMain St 1\t123\t" + (86400000L * 365) + "\t2\tliv@example\thi\tend",
                new String(bob.expect(">get_profile_answer>").payload, "UTF-8"));

        final ProfileForm shown = form;
        // Keeps the item shown now, so the wait below can tell when reopening the form has put a
        // newly loaded image in its place.
        final Object before = form.get(form.size() - 1);
        App.press("Edit profile");
        App.waitFor("the saved image loaded again", new App.Check() {
            public boolean ok() throws Exception { return shown.get(shown.size() - 1) != before && shown.get(shown.size() - 1) instanceof ImageItem; }
        });
        assertEquals("Liv", form.firstName.getString());
        App.press("Remove image");
        App.press("Save");
        // Removing the image and saving leaves the server reporting 0,0.
        ask(bob, "get_image", user, ",Found,0,0;");
    }

    /** bob asks until the answer ends as given, once the app's save has reached the server. */
    static Packet ask(final Wire bob, final String action, final String args, final String end) throws Exception
    {
        // A one-element array lets the anonymous Check hand the last answer back to the caller.
        final Packet[] answer = new Packet[1];
        App.waitFor(action + " answered with " + end, new App.Check() {
            public boolean ok() throws Exception {
                // A fresh request goes out on every poll, because an answer sent before the save
                // arrived would still carry the old values.
                bob.request(action, args);
                answer[0] = bob.expect(">" + action + "_answer>");
                return answer[0].type.endsWith(end);
            }
        });
        return answer[0];
    }
}
