/*
 * Runs a messenger client as a MIDlet: it builds the screens, checks the server's protocol and
 * application versions over HTTP, then signs in and reacts to server, dialog, file and call
 * callbacks by updating one contact list and a table of chatroom tabs. Control starts in startApp,
 * passes through Result (version checks) to the login form's auto sign-in, then to Authorize,
 * which creates the ChatClient, and to AuthorizeAnswer, which shows the contact list and requests
 * contacts. After that, server callbacks and commandAction change currentScreen and
 * previousScreen, and InsertAtItsPlace keeps the list ordered. The chatrooms table maps
 * lower-cased room names to their tabs. A pending room enter is parked under the "" key until the
 * server's answer names the room.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements all the listener interfaces so that this single object receives HTTP results, dialog
 * answers, server events, file choices, image loads and call canvas events, and the lists and
 * boxes built here send their commands to it.
 */
public class CallOver extends MIDlet implements ResultCallback, FileChooserListener,
AuthorizeListener, ServerEventListener, ImageLoadListener,
ResponseListener, CommandListener, CallingCanvasListener{
    /**
     * Created anew on each Authorize, so it is null until the first sign-in, and after a sign-out
     * and sign-in it refers to a different client.
     */
    ChatClient connection;
    private Display display;
    private List contactList;
    private MessageScreenController dialogs;
    private LoginForm loginScreen;
    private CreateRoomForm chatroomForm;
    private CallCanvas callScreen;
    private SettingsForm settingsScreen;
    private String username;
    private String password;
    /**
     * Mirrors the screen last passed to display.setCurrent; most callbacks pass it to dialogs as
     * the screen to return to, so it has to be updated together with each setCurrent.
     */
    private Displayable currentScreen;
    /**
     * Holds the room tab that sits under writeBox or a members list, so that their OK, Cancel and
     * Back commands can return to it, and so that SetRoomStared treats a room being written to as
     * being viewed.
     */
    private Displayable previousScreen;
   
    /**
     * Commands of messageBox; Copy and Paste go through SharedState, so text can move between
     * boxes.
     */
    private final Command sendCommand = new Command("Send", Command.ITEM, 2);
    private final Command copyCommand = new Command("Copy", Command.ITEM, 3);
    private final Command pasteCommand = new Command("Paste", Command.ITEM, 4);
    
    /**
     * Contact-list menu; the priority numbers 1 to 13 give the order in which the device lists
     * them, whatever order they are added in.
     */
    private final Command searchUsersCommand=new Command("Search users", Command.ITEM, 1);
    private final Command searchChatroomsCommand=new Command("Search chatrooms", Command.ITEM, 2);
    private final Command manageChatroomsCommand=new Command("Manage chatrooms", Command.ITEM, 3);
    private final Command messagesCommand=new Command("Messages", Command.ITEM, 4);
    private final Command fileTransfersCommand = new Command("File transfers", Command.ITEM, 5);
    private final Command blockedContactsCommand = new Command("Blocked contacts", Command.ITEM, 6);
    private final Command editProfileCommand = new Command("Edit profile", Command.ITEM, 7);
    private final Command changePasswordCommand = new Command("Change password", Command.ITEM, 8);
    private final Command settingsCommand = new Command("Settings", Command.ITEM, 9);
    private final Command sendFeedbackCommand = new Command("Send feedback", Command.ITEM, 10);
    private final Command helpCommand = new Command("Help", Command.ITEM, 11);
    private final Command signOutCommand = new Command("Sign out", Command.ITEM, 12);
    
    private final Command exitCommand= new Command("Exit", Command.ITEM, 13);
    /**
     * Shared by addContactBox, feedbackBox, messageBox and each contact menu; commandAction
     * returns to the list only when currentScreen is one of those screens.
     */
    private final Command cancelCommand=new Command("Cancel", Command.CANCEL, 18);
    /**
     * Select command of contactList, so choosing an entry fires this command and commandAction
     * opens that entry's menu or room.
     */
    private final Command actionCommand=new Command("Action", Command.ITEM, 0);
    /**
     * Select command of each contactMenu built in commandAction; picking a menu line fires it.
     */
    private final Command okCommand=new Command("OK", Command.OK, 0);
    /**
     * Commands added to every room tab by createChatroomScreen; commandAction recognises them when
     * the command comes from a ScrollingCanvas.
     */
    private final Command writeCommand = new Command("Write", Command.ITEM, 0);
    private final Command backCommand = new Command("Back", Command.BACK, 0);
    private final Command nextRoomCommand = new Command("Next Room", Command.ITEM, 3);
    private final Command otherMembersCommand = new Command("Other members", Command.ITEM, 4);
    private final Command clearMessagesCommand = new Command("Clear Messages", Command.ITEM, 5);
    private final Command leaveCommand = new Command("Leave", Command.ITEM, 6);
    /**
     * Text entry for a room message, up to 1024 characters; previousScreen tells which room it
     * goes to.
     */
    private final TextBox writeBox = new TextBox("Write", "", 1024, TextField.ANY);
    private final Command writeCancelCommand = new Command("Cancel", Command.CANCEL, 0);
    private final Command writeCopyCommand = new Command("Copy", Command.ITEM, 1);
    private final Command writePasteCommand = new Command("Paste", Command.ITEM, 2);
    private final Command writeOkCommand = new Command("OK", Command.ITEM, 0);
    /**
     * Commands of the chatroom members list built for Other members.
     */
    private final Command membersBackCommand = new Command("Back", Command.BACK, 0);
    private final Command addToContactsCommand = new Command("Add to contacts", Command.ITEM, 1);
    
    /**
     * Commands added to profileForm in startApp.
     */
    private final Command saveCommand = new Command("Save", Command.OK, 0);
    private final Command profileBackCommand = new Command("Back", Command.CANCEL, 0);
    private final Command setImageCommand = new Command("Set image from file", Command.ITEM, 1);
    private final Command removeImageCommand = new Command("Remove image", Command.ITEM, 2);
    
    private final Command profileViewBackCommand = new Command("Back", Command.CANCEL, 0);
    
    private TextBox addContactBox = new TextBox("Add contact", "", 32, TextField.ANY);
    private TextBox messageBox = new TextBox("Message", "", 1024, TextField.ANY);
    private TextBox feedbackBox=new TextBox("Feedback", "", 1024, TextField.ANY);
    /**
     * The icon instance on an entry of contactList marks its kind: online contact, offline
     * contact, room, or room with unread activity. Code compares these references with ==, so
     * entries must use these exact Image objects.
     */
    private Image onlineIcon;
    private Image offlineIcon;
    private Image roomIcon;
    private Image roomNewIcon;
    /**
     * Keys are lower-cased room names and values the room's ScrollingCanvas; lower-casing makes
     * lookups ignore case. The "" key holds the tab of an enter request that is still waiting for
     * the server to name the room.
     */
    private Hashtable chatrooms = new Hashtable();
    private FileTransferList fileTransferScreen;
    private BlockedContactsList blockedContactsScreen;
    private MessageList messagesScreen;
    private ChangePasswordForm changePasswordForm;
    private SearchUserForm searchUsersForm;
    private SearchChatroomForm searchChatroomsForm;
    private MatchedUsersList searchUsersList;
    private ProfileForm profileForm;
    private BlankProfileForm profileView;
    private MatchedChatroomsList searchChatroomsList;
    /**
     * startApp runs again after each resume, and only the first call builds the screens and starts
     * the version check.
     */
    private boolean firstStart=true;
    /**
     * Set only by AuthorizeAnswer and cleared on failed login or Logout; it gates the ping sent on
     * resume.
     */
    private boolean loggedIn=false;
    private TitleFlasher titleFlasher;
    private TitleFlasher profileTitleFlasher;
    /**
     * Screen that CallingCanvasClose goes back to; set when a call starts from the menu or when
     * one comes in.
     */
    private Displayable callingReturnScreen;
    private List contactMenu=new List("", List.IMPLICIT);
    /**
     * Counts room entries currently shown with the unread icon. It changes only in SetRoomStared
     * and does not go below zero.
     */
    private int newRoomCount = 0;
    /**
     * Counts disconnects in a row; it is reset by Authorize and by a connected status, and at 15
     * reconnecting stops.
     */
    private int reconnectAttempts = 0;
    
    /**
     * True while a reconnect timer is scheduled, so further disconnect reports don't schedule a
     * second one. Package-private so code outside this class can reach it.
     */
    boolean reconnectScheduled=false;
    
    /**
     * Loads the four icons and builds the contact list and text boxes. Display isn't available
     * before startApp, so screens that need it are built there.
     */
    public CallOver() {
        try {
            // One IOException skips the loads after it, and those icons stay null.
            onlineIcon=Image.createImage(getClass().getResourceAsStream("/online.png"));
            offlineIcon=Image.createImage(getClass().getResourceAsStream("/offline.png"));
            roomIcon=Image.createImage(getClass().getResourceAsStream("/room.png"));
            roomNewIcon=Image.createImage(getClass().getResourceAsStream("/roomNew.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        contactList=new List("Call Over", List.IMPLICIT);
        contactList.addCommand(searchUsersCommand);
        contactList.addCommand(exitCommand);
        contactList.addCommand(fileTransfersCommand);
        contactList.addCommand(signOutCommand);
        contactList.addCommand(manageChatroomsCommand);
        contactList.addCommand(blockedContactsCommand);
        contactList.addCommand(messagesCommand);
        contactList.addCommand(editProfileCommand);
        contactList.addCommand(settingsCommand);
        contactList.addCommand(changePasswordCommand);
        contactList.addCommand(sendFeedbackCommand);
        contactList.addCommand(helpCommand);
        contactList.addCommand(searchChatroomsCommand);
        contactList.setCommandListener(this);
        // Makes a plain select on an entry fire actionCommand instead of the list's default select
        // command.
        contactList.setSelectCommand(actionCommand);
        // The box reuses searchUsersCommand, so its confirm goes to the same branch of
        // commandAction as the list's search.
        addContactBox.addCommand(cancelCommand);
        addContactBox.addCommand(searchUsersCommand);
        addContactBox.setCommandListener(this);
        // The same sendFeedbackCommand opens the box from the list and sends from the box;
        // commandAction tells the two apart by currentScreen.
        feedbackBox.addCommand(cancelCommand);
        feedbackBox.addCommand(sendFeedbackCommand);
        feedbackBox.setCommandListener(this);
        messageBox.addCommand(cancelCommand);
        messageBox.addCommand(sendCommand);
        messageBox.addCommand(copyCommand);
        messageBox.addCommand(pasteCommand);
        messageBox.setCommandListener(this);
    }
    
    /**
     * Called by the platform on exit; stops the client's connection when there is one.
     */
    protected void destroyApp(boolean arg0) {
        // No connection exists before the first sign-in.
        if(connection!=null)
            connection.stop();
    }
    
    /**
     * Builds every screen once, then shows the login form under a loading screen while the
     * protocol version is fetched; sign-in starts only after the version answers reach Result.
     */
    protected void startApp() {
        if(firstStart){
            firstStart=false;
            changePasswordForm=new ChangePasswordForm(this);
            // The Display can only be fetched once the MIDlet runs, which is why the screens that
            // depend on it are built here and not in the constructor.
            display=Display.getDisplay(this);
            dialogs=new MessageScreenController(display, this);
            loginScreen=new LoginForm(this, dialogs);
            settingsScreen=new SettingsForm(this);
            searchUsersForm=new SearchUserForm(this);
            searchChatroomsForm=new SearchChatroomForm(this);
            searchUsersList=new MatchedUsersList(this, onlineIcon, offlineIcon);
            searchChatroomsList=new MatchedChatroomsList(this, roomIcon, roomNewIcon);
            writeBox.addCommand(writeCopyCommand);
            writeBox.addCommand(writeCancelCommand);
            writeBox.addCommand(writePasteCommand);
            writeBox.addCommand(writeOkCommand);
            writeBox.setCommandListener(this);
            blockedContactsScreen=new BlockedContactsList(this);
            messagesScreen=new MessageList(this);
            chatroomForm=new CreateRoomForm(this);
            // Flashes status text in the contact list's title and restores "Call Over" afterwards;
            // answers such as AddContactAnswer call restoreTitle.
            titleFlasher=new TitleFlasher(contactList, "Call Over");
            profileForm=new ProfileForm(this);
            profileForm.addCommand(saveCommand);
            profileForm.addCommand(profileBackCommand);
            profileForm.addCommand(setImageCommand);
            profileForm.addCommand(removeImageCommand);
            profileTitleFlasher=new TitleFlasher(profileForm, "Profile");
            profileView=new BlankProfileForm();
            profileView.addCommand(profileViewBackCommand);
            profileView.setCommandListener(this);
            // The loading screen is shown over the login form and hidden by Result; the fetch
            // waits up to 45000 ms, and its answer arrives tagged "ProtocolVersion".
            currentScreen=loginScreen;
            display.setCurrent(currentScreen);
            LoadingScreen.show(display, currentScreen);
            HttpFetcher.fetch(this, "http://messenger.example/GetLatestVersion.php?platform=j2me&attribute=protocol", 45000, "ProtocolVersion");
        }else{
            // On resume after a pause, a ping checks that the signed-in connection is still alive.
            if(loggedIn)
                connection.sendPing();
        }
    }
    
    /**
     * HttpFetcher callback for both version checks; the id says which fetch answered. A protocol
     * check that passes starts the application check, and an application check that passes, or
     * that the user declines, leads to loginScreen.autoSignIn.
     */
    public void Result(byte[] buffer, String error, String id) {
        LoadingScreen.hide();
        if(error!=null){
            // The "CheckVersionError" tag routes the dismissal of this message to Command, which
            // signs in anyway.
            dialogs.showMessage("Call Over couldn't check for updates. It may not work correctly.", "Error", currentScreen, true, "CheckVersionError", false);
            return;
        }
        try{
            if(id.equals("ProtocolVersion")){
                String server=new String(buffer);
                String[] serverVersion=ChatClient.split(server, ".");
                String[] localVersion=ChatClient.split(getAppProperty("CallOver-ProtocolVersion"), ".");
                // Only major and minor are compared, and a newer server version forces an update:
                // a newer major, or a newer minor of the same major. For example, a server version
                // 2.0 against a local 1.5 triggers it, 1.5 against a local 2.0 doesn't. A missing
                // minor part throws an index error, which is caught below.
                if(Integer.parseInt(serverVersion[0])>Integer.parseInt(localVersion[0]) || Integer.parseInt(serverVersion[0])==Integer.parseInt(localVersion[0]) && Integer.parseInt(serverVersion[1])>Integer.parseInt(localVersion[1]))
                    dialogs.showMessage(
                        "Call Over requires critical update. Please, be patient and install newer version.",
                        "Update",
                        currentScreen,
                        true,
                        "ProtocolUpdate", false
                    );
                else
                    HttpFetcher.fetch(this, "http://messenger.example/GetLatestVersion.php?platform=j2me&attribute=application", 45000, "ApplicationVersion");
            }else if(id.equals("ApplicationVersion")){
                String serverVersion=new String(buffer);
                String[] serverVersionSq=ChatClient.split(serverVersion, ".");
                String[] localVersionSq=ChatClient.split(getAppProperty("MIDlet-Version"), ".");
                // The rule is the same as for the protocol, here against MIDlet-Version: a server
                // version of 1.3 against a local 1.2 offers the update, while 1.2.5 against 1.2
                // doesn't, because only the first two parts are read.
                if(Integer.parseInt(serverVersionSq[0])>Integer.parseInt(localVersionSq[0]) || Integer.parseInt(serverVersionSq[0])==Integer.parseInt(localVersionSq[0]) && Integer.parseInt(serverVersionSq[1])>Integer.parseInt(localVersionSq[1]))
                    dialogs.showYesNo(
                        "New version of Call Over is available. Do you wish, to update?",
                        "Update",
                        currentScreen,
                        true,
                        "ApplicationUpdate"
                    );
                else
                    loginScreen.autoSignIn();
            }
        }catch(Exception ex){
            // Parse failures from either check arrive here and are handled like a failed fetch, so
            // sign-in still follows the dismissal.
            ex.printStackTrace();
            dialogs.showMessage("Call Over couldn't check for updates. It may not work correctly.", "Error", currentScreen, true, "CheckVersionError", false);
        }
    }
    
    /**
     * Nothing is released on pause; the connection keeps running, and startApp pings it on resume.
     */
    protected void pauseApp() {
    }
    
    /**
     * done false means the request failed and errorDescription says why; success false means the
     * credentials were refused. On success the list is shown only if the login form is current, so
     * a login after a reconnect doesn't pull the user out of a room or call; then the user's
     * stored messages load and contacts are requested, arriving one by one in
     * GetAllContactsAnswer.
     */
    public void AuthorizeAnswer(boolean success, boolean done, final String errorDescription) {
        LoadingScreen.hide();
        if(!done){
            dialogs.showMessage(errorDescription, "Call Over", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            return;
        }
        if(!success){
            dialogs.showMessage(
                    "Invalid Username, or Password. \n\n" +
                    "If you aren't registered, press \"Sign Up\" button first.",
                    "Call Over",
                    loginScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            loggedIn=false;
            return;
        }
        loggedIn=true;
        if(currentScreen==loginScreen){
            currentScreen=contactList;
            display.setCurrent(currentScreen);
        }
        messagesScreen.LoadMessages(username);
        connection.requestContacts();
    }
    
    /**
     * blocked tells which list the contact ends in: unblocked contacts go into the main list with
     * an icon for their status, and blocked ones leave it and go to the blocked list.
     */
    public void AddContactAnswer(final String contactName, int status, boolean blocked, boolean done, final String errorDescription) {
        titleFlasher.restoreTitle();
        if(!done){
            dialogs.showMessage(errorDescription, "Call Over", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            return;
        }
        if(!blocked){
            // Unblocking: entries with this name in the blocked list are deleted before the
            // contact is placed in the main list.
            for(int i = 0;i < blockedContactsScreen.size(); i++)
                if(blockedContactsScreen.getString(i).equals(contactName))
                    blockedContactsScreen.delete(i);
            // status 0 means offline
            InsertAtItsPlace(contactName, status == 0 ? offlineIcon : onlineIcon);
            titleFlasher.flash("Contact added");
        }else{
            System.out.println("Blocked " + contactName);
            // Blocking: entries with this exact name leave the main list.
            for(int i = 0; i < contactList.size(); i++)
                if(contactList.getString(i).equals(contactName))
                    contactList.delete(i);
            blockedContactsScreen.addContact(contactName);
            titleFlasher.flash("Contact blocked");
        }
    }
    
    
    /**
     * On failure the login form switches to sign-up and the error shows over it. On success the
     * new account's credentials are read from the form, and the connection is reset and logged in,
     * so AuthorizeAnswer follows.
     */
    public void CreateUserAnswer(boolean success, final String errorDescription) {
        if(!success){
            loginScreen.switchToSignUp();
            currentScreen=loginScreen;
            dialogs.showMessage(
                    errorDescription, "Call Over", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
        }else{
            username=loginScreen.usernameField.getString();
            password=loginScreen.passwordField.getString();
            connection.resetConnection();
            connection.login(username, password);
        }
    }
    
    /**
     * An incoming call replaces the current screen with a new CallCanvas and lights the backlight
     * for 60000 ms, until CallingCanvasAnswer turns it off.
     */
    public void Calling(final String callerName) {
        // Return screen: an open dialog form if one is showing, otherwise the current screen, or
        // the contact list when the current screen is already the call screen, so that closing a
        // call doesn't return to the call.
        callingReturnScreen=dialogs.form==null?(currentScreen==callScreen?contactList:currentScreen):dialogs.form;
        callScreen=new CallCanvas(connection, callerName, this);
        callScreen.showIncoming();
        currentScreen=callScreen;
        display.setCurrent(currentScreen);
        display.flashBacklight(60000);
    }
    
    /**
     * Forwards the answer to callScreen, which has to exist from an earlier Call or Calling.
     */
    public void CallAnswer(boolean success, final String errorDescription) {
        callScreen.onResponse(success, errorDescription);
    }
    
    /**
     * Shows the message with a reply prompt and stores it in the message list as incoming (true).
     */
    public void MessageReceived(final String authorName, final String message) {
        dialogs.showReplyPrompt(message, authorName, currentScreen, isMainScreenBackable(), true);
        messagesScreen.addMessage(authorName, message, true);
    }
    
    /**
     * Marks the room as unread first; SetRoomStared leaves a room alone while its tab is being
     * viewed. Messages for a room without a tab are dropped.
     */
    public void RoomMessageReceived(final String authorName, final String roomName, final String message) {
        
        SetRoomStared(roomName, true);
        ScrollingCanvas tab = (ScrollingCanvas)chatrooms.get(roomName.toLowerCase());
        if(tab!=null){
            tab.addMessage(authorName, message, currentTime());
        }
    }
    
    /**
     * Our own entry doesn't mark the room unread. The member is added to the UserGroup tag, which
     * Other members reads.
     */
    public void RoomEntered(final String roomName, final String nick) {
        if(!nick.equals(username))
            SetRoomStared(roomName, true);
        ScrollingCanvas tab = (ScrollingCanvas)chatrooms.get(roomName.toLowerCase());
        if(tab!=null){
            tab.addText(nick+" Entered");
            ((UserGroup)tab.getTag()).addMember(nick);
        }
        
    }
    
    
    /**
     * Mirrors RoomEntered: the leaving member is removed from the tag's member list.
     */
    public void RoomLeft(final String roomName, final String nick) {
        if(!nick.equals(username))
            SetRoomStared(roomName, true);
        ScrollingCanvas tab = (ScrollingCanvas)chatrooms.get(roomName.toLowerCase());
        if(tab!=null){
            tab.addText(nick+" Left");
            ((UserGroup)tab.getTag()).removeMember(nick);
        }
    }
    
    /**
     * A failure while on the call screen ends the call and returns to the list before the error
     * shows, so the dialog doesn't return to a dead call.
     */
    public void ServerException(Exception e) {
        LoadingScreen.hide();
        e.printStackTrace();
        if(currentScreen==callScreen){
            connection.endCall();
            currentScreen=contactList;
            display.setCurrent(currentScreen);
        }
        dialogs.showMessage(
                e.getMessage(),
                "Error",
                currentScreen,
                isMainScreenBackable(),
                null, true);
    }
    
    /**
     * Called by the login form. Each call builds a fresh ChatClient and a FileTransferList bound
     * to it, and applies the stored chunk size and sound setting before any request is sent.
     */
    public void Authorize(int mode, String username, String password) {
        reconnectAttempts=0;
        this.username=username;
        this.password=password;
        connection = new ChatClient(
                "messenger.example", 14081, this,
                "/ring.mid",
                "/messageRing.mid",
                "/chatTone.mid"
        );
        fileTransferScreen=new FileTransferList(connection, this);
        connection.setChunkSizeKb(SettingsForm.loadPackageSize());
        connection.setSoundEnabled(SettingsForm.loadSoundEnabled());
        // 1 signs in, 2 signs up, 0 exits
        if(mode == 1){
            LoadingScreen.show(display, currentScreen);
            connection.login(username, password);
        }else if(mode == 2){
            LoadingScreen.show(display, currentScreen);
            connection.createUser(username, password);
        }else if(mode == 0){
            notifyDestroyed();
        }
    }
    
    /**
     * Called once per contact after requestContacts. A status of 0 shows the offline icon and any
     * other status the online one, but the call screen is told the peer is connected only for
     * status 1.
     */
    public void GetAllContactsAnswer(final String contactName, int status, boolean blocked) {
        if(!blocked){
            
            InsertAtItsPlace(contactName, status==0?offlineIcon:onlineIcon);
            if(callScreen!=null && contactName.equalsIgnoreCase(callScreen.getPeerName()))
                callScreen.onConnectionChanged(status == 1);
        }else{
            blockedContactsScreen.addContact(contactName);
        }
    }
    
    /**
     * The room's tab was stored under its lower-cased name before the create request went out, so
     * a failure removes it and returns to the room form, and a success adds the room entry to the
     * list.
     */
    public void CreateRoomAnswer(final String roomName, boolean success, final String error) {
        titleFlasher.restoreTitle();
        if(!success){
            currentScreen=chatroomForm;
            dialogs.showMessage(error, "Call Over",
                    currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            chatrooms.remove(roomName.toLowerCase());
        }else
            InsertAtItsPlace(roomName, roomIcon);
    }
    
    /**
     * A failure with a pending "" tab means the user's own enter was refused, and only that tab
     * goes. Otherwise a named room was refused, as when ConnectionStatusChanged re-enters rooms,
     * and its tab and list entry go. On success an unnamed pending tab is stored under the name
     * the server answered with, which is how a room entered with a blank name gets its name.
     */
    public void EnterRoomAnswer(final String roomName, boolean success, final String error) {
        titleFlasher.restoreTitle();
        if(!success){
            if (chatrooms.containsKey("")){
                System.out.println("Deleting empty room");
                chatrooms.remove("");
                dialogs.showMessage(error, "Call Over", currentScreen,
                        isMainScreenBackable(),
                        null,
                        false
                );
                return;
            }
            System.out.println("Deleting " + roomName);
            Displayable room=(Displayable)chatrooms.get(roomName.toLowerCase());
            // previousScreen also counts, since writeBox or a members list may sit on top of the
            // refused room.
            if(currentScreen==room || previousScreen==room){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
            }
            chatrooms.remove(roomName.toLowerCase());
            RemoveRoomFromScreen(roomName);
            return;
        }else{
            boolean enterOurselves=false;
            if(chatrooms.get(roomName.toLowerCase())==null){
                ScrollingCanvas tab = (ScrollingCanvas)chatrooms.get("");
                chatrooms.put(roomName.toLowerCase(), tab);
                tab.setTitle(roomName);
                chatrooms.remove("");
                enterOurselves=true;
            }
            // InsertAtItsPlace first removes a room entry of the same name, so re-entering a room
            // after a reconnect doesn't duplicate it.
            InsertAtItsPlace(roomName, roomIcon);
            ScrollingCanvas tab = (ScrollingCanvas)chatrooms.get(roomName.toLowerCase());
            tab.setTitle(roomName);
            ((UserGroup)tab.getTag()).setName(roomName);
            // Only a tab adopted from the pending "" entry is shown; a re-entered room stays where
            // the user is.
            if(enterOurselves){
                currentScreen=tab;
                previousScreen=tab;
                display.setCurrent(currentScreen);
            }
        }
    }
    
    /**
     * The tab stays in chatrooms until the server confirms, and the leave command has already
     * moved the user elsewhere.
     */
    public void LeaveRoomAnswer(final String roomName, boolean success, final String error) {
        titleFlasher.restoreTitle();
        if(!success){
            dialogs.showMessage(error, "Call Over", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            return;
        }
        chatrooms.remove(roomName.toLowerCase());
        RemoveRoomFromScreen(roomName);
    }
    
    /**
     * Finds room entries showing the plain room icon, comparing names without case, and leaves the
     * room view first if that room's tab is showing.
     */
    public void RemoveRoomFromScreen(final String roomName){
        for(int i=0; i<contactList.size(); i++)
            if(contactList.getImage(i)==roomIcon && contactList.getString(i).equalsIgnoreCase(roomName)){
                if(currentScreen instanceof ScrollingCanvas && ((UserGroup)((ScrollingCanvas)currentScreen).getTag()).getName().equalsIgnoreCase(roomName)){
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                }
                contactList.delete(i);
            }
        
    }
    /**
     * Single command handler for every screen that registers this object. Branches test the
     * command against this class's fields and the fields of other screens, or test disp for
     * screens whose commands are their own fields. Any exception ends up in the catch at the
     * bottom and is shown as an error dialog.
     */
    public void commandAction(Command command, Displayable disp) {
        try {
            // Builds a fresh menu named after the selected entry. Online contacts get Call and
            // Send File on top of the offline set, and a room entry opens its tab directly and
            // clears its unread mark.
            if(contactList.getSelectedIndex()!=-1 && command==actionCommand){
                String user = contactList.getString(contactList.getSelectedIndex());
                contactMenu=new List(user, List.IMPLICIT);
                contactMenu.setCommandListener(this);
                contactMenu.setSelectCommand(okCommand);
                contactMenu.addCommand(cancelCommand);
                if(contactList.getImage(contactList.getSelectedIndex())==onlineIcon){
                    contactMenu.append("Call", null);
                    contactMenu.append("Send Message", null);
                    contactMenu.append("Send File", null);
                    contactMenu.append("View Profile", null);
                    contactMenu.append("Block Contact", null);
                    contactMenu.append("Delete Contact", null);
                }else if(contactList.getImage(contactList.getSelectedIndex())==offlineIcon){
                    contactMenu.append("Send Message", null);
                    contactMenu.append("View Profile", null);
                    contactMenu.append("Block Contact", null);
                    contactMenu.append("Delete Contact", null);
                }else if(contactList.getImage(contactList.getSelectedIndex())==roomIcon || contactList.getImage(contactList.getSelectedIndex())==roomNewIcon){
                    currentScreen=(Displayable)chatrooms.get(contactList.getString(contactList.getSelectedIndex()).toLowerCase());
                    display.setCurrent(currentScreen);
                    SetRoomStared(contactList.getString(contactList.getSelectedIndex()), false);
                    return;
                }
                currentScreen=contactMenu;
                display.setCurrent(currentScreen);
            }else if(command == okCommand){
                String user = contactList.getString(contactList.getSelectedIndex());
                String menuItem=contactMenu.getString(contactMenu.getSelectedIndex());
                if(menuItem.equals("Call")){
                    // An outgoing call returns to the contact list; the canvas is shown before
                    // startCall so its status can appear.
                    callingReturnScreen=contactList;
                    callScreen=new CallCanvas(connection, user, this);
                    currentScreen=callScreen;
                    display.setCurrent(currentScreen);
                    callScreen.startCall();
                }else if(menuItem.equals("Send Message")){
                    // Opening the box again while it is current would clear what was typed.
                    if(currentScreen != messageBox){
                        messageBox.setString("");
                        messageBox.setTitle(contactList.getString(contactList.getSelectedIndex()));
                        currentScreen=messageBox;
                        display.setCurrent(currentScreen);
                    }
                }else if(menuItem.equals("Send File")){
                    // The browser returns through FileChosen with no pending record, which makes
                    // that method send the file to the contact selected in contactList.
                    currentScreen=new FileBrowserList(this, display, "SendFile");
                    display.setCurrent(currentScreen);
                }else if(menuItem.equals("View Profile")){
                    // The profile answer arrives in GetProfileAnswer; the title shows progress
                    // until then.
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                    titleFlasher.flash("Getting profile...");
                    connection.getProfile(
                            contactList.getString(contactList.getSelectedIndex())
                            );
                }else if(menuItem.equals("Delete Contact")){
                    // The tag carries the name after a comma, which Command splits back out:
                    // "Delete Contact,user1" deletes user1.
                    dialogs.showYesNo(
                            "Are you sure, you want to delete " +  user + "?",
                            "Delete Contact",
                            disp,
                            isMainScreenBackable(),
                            "Delete Contact," + user
                            );
                }else if(menuItem.equals("Block Contact")){
                    // Goes back to the list first so the confirmation returns there; Command sends
                    // the block as addContact with blocked set to true.
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                    String contactToBlock=contactList.getString(contactList.getSelectedIndex());
                    dialogs.showYesNo(
                            "Do you realy want, to block " + contactToBlock + "?",
                            "Block Contact",
                            currentScreen,
                            isMainScreenBackable(), "BlockContact," + contactToBlock);
                }
            }
            // messageBox's title holds the recipient, set by Send Message or Reply. The text is
            // stored as outgoing (false), and a dialog that waited for the box to close is shown.
            if (command == sendCommand){
                connection.sendMessage(messageBox.getTitle(), messageBox.getString());
                messagesScreen.addMessage(messageBox.getTitle(), messageBox.getString(), false);
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                dialogs.showNextPending(currentScreen);
                return;
            }else if (command == copyCommand){
                // Mode 2 marks a text payload; paste appends only when the mode is 2, so a state
                // cleared by Logout (mode 1) pastes nothing.
                SharedState.setState(2, messageBox.getString());
                return;
            }else if (command == pasteCommand){
                int mode = SharedState.getMode();
                if(mode == 2)
                    messageBox.setString(messageBox.getString()+SharedState.getPayload());
                return;
            }else if (command == searchUsersCommand){
                searchUsersForm.usernameField.setString("");
                currentScreen=searchUsersForm;
                display.setCurrent(currentScreen);
            }else if (command == exitCommand){
                connection.stop();
                notifyDestroyed();
                return;
            }else if (command == cancelCommand) {
                if(currentScreen==addContactBox || currentScreen==messageBox || currentScreen==contactMenu || currentScreen==feedbackBox) {
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                    dialogs.showNextPending(currentScreen);
                    return;
                }
            }else if (command == fileTransfersCommand){
                currentScreen=fileTransferScreen;
                display.setCurrent(currentScreen);
                return;
            }else if (command == signOutCommand){
                Logout();
                return;
            }else if (command == manageChatroomsCommand){
                chatroomForm=new CreateRoomForm(this);
                currentScreen=chatroomForm;
                display.setCurrent(currentScreen);
                return;
            }else if (command == messagesCommand){
                currentScreen=messagesScreen;
                display.setCurrent(currentScreen);
                return;
            }
            else if (command == messagesScreen.backCommand){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == messagesScreen.clearCommand){
                messagesScreen.clear();
            }else if (command == messagesScreen.deleteCommand){
                if(messagesScreen.getSelectedIndex()!=-1){
                    messagesScreen.delete();
                }
                return;
            }else if (command == messagesScreen.openCommand){
                if(messagesScreen.getSelectedIndex()!=-1){
                    // Entries with arrowUpImage open as a plain message; others open with a reply
                    // prompt.
                    if(messagesScreen.getImage(messagesScreen.getSelectedIndex()) == messagesScreen.arrowUpImage)
                        dialogs.showMessage(messagesScreen.getSelectedMessageText(), messagesScreen.getString(messagesScreen.getSelectedIndex()),
                                currentScreen, isMainScreenBackable(), null, true);
                    else
                        dialogs.showReplyPrompt(messagesScreen.getSelectedMessageText(), messagesScreen.getString(messagesScreen.getSelectedIndex()),
                                currentScreen, isMainScreenBackable(), true);
                }
                return;
            }else if (command == blockedContactsCommand){
                currentScreen=blockedContactsScreen;
                display.setCurrent(currentScreen);
                return;
            }else if (command == blockedContactsScreen.addItemCommand){
                if(currentScreen == blockedContactsScreen){
                    blockedContactsScreen.blockTextBox.setString("");
                    currentScreen=blockedContactsScreen.blockTextBox;
                    display.setCurrent(currentScreen);
                    return;
                }else if(currentScreen ==blockedContactsScreen.blockTextBox){
                    currentScreen=blockedContactsScreen;
                    display.setCurrent(currentScreen);
                    connection.addContact(blockedContactsScreen.blockTextBox.getString(), true);
                    return;
                }
            }else if (command == blockedContactsScreen.backCommand){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == blockedContactsScreen.cancelCommand){
                currentScreen=blockedContactsScreen;
                display.setCurrent(currentScreen);
                return;
            }else if (command == blockedContactsScreen.removeBlockCommand){
                // Unblocking deletes the contact on the server; DeleteContactAnswer then takes it
                // off the blocked list.
                if(blockedContactsScreen.getSelectedIndex()>=0){
                    connection.deleteContact(blockedContactsScreen.getString(blockedContactsScreen.getSelectedIndex()));
                    return;
                }
            }else if (command == fileTransferScreen.backCommand){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == fileTransferScreen.stopCommand){
                // The tag carries the transfer id after a comma: an id of 7 gives "StopFile,7",
                // which Command parses back to 7.
                if(fileTransferScreen.getSelectedIndex()!=-1 && !fileTransferScreen.items.isEmpty()){
                    dialogs.showYesNo(
                        "Do you want to stop file transfer?",
                        "Stop Transfer",
                        currentScreen,
                        isMainScreenBackable(),
                        "StopFile,"+((ContactInfo)fileTransferScreen.items.elementAt(fileTransferScreen.getSelectedIndex())).id.toString()
                    );
                    return;
                }
            }else if (command == chatroomForm.okCommand){
                // Choice 0 creates a room; any other choice enters one.
                if(chatroomForm.modeChoice.isSelected(0)){
                    //Create
                    if(chatrooms.get(chatroomForm.roomNameField.getString().toLowerCase())!=null){
                        dialogs.showMessage("Chatroom is already added.", "Chatrooms",
                                currentScreen,
                                isMainScreenBackable(),
                                null,
                                false
                                );
                        return;
                    }
                    // The max-members field is parsed before the tab is stored, so non-numeric
                    // input throws to the outer catch and leaves nothing pending.
                    connection.createRoom(
                            chatroomForm.roomNameField.getString(),
                            chatroomForm.passwordField.getString(),
                            Integer.parseInt(chatroomForm.maxMembersField.getString())
                            );
                    titleFlasher.flash("Creating room...");
                    // The password field becomes the tab's alias, which ConnectionStatusChanged
                    // later sends as the password when it re-enters the room.
                    ScrollingCanvas newChat=createChatroomScreen(chatroomForm.roomNameField.getString(), chatroomForm.passwordField.getString());
                    chatrooms.put(chatroomForm.roomNameField.getString().toLowerCase(), newChat);
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                }else{
                    //Enter room
                    titleFlasher.flash("Entering room...");
                    ScrollingCanvas newChat=createChatroomScreen("", chatroomForm.passwordField.getString());
                    // Only one pending enter can be tracked; a second one before the answer
                    // replaces the "" tab. It is stored before the request goes out, so that even
                    // a quick answer finds it.
                    chatrooms.put("", newChat);
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                    try{
                        connection.enterRoom(chatroomForm.roomNameField.getString(), chatroomForm.passwordField.getString(), true);
                    }catch(IllegalArgumentException e){
                        // A refused name sends nothing, so its pending tab and title go before the
                        // error is shown.
                        chatrooms.remove("");
                        titleFlasher.restoreTitle();
                        throw e;
                    }
                }
                return;
            }else if (command == chatroomForm.cancelCommand){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == settingsCommand){
                currentScreen=settingsScreen;
                display.setCurrent(currentScreen);
                return;
            }else if (command == settingsScreen.cancelCommand){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == settingsScreen.saveCommand){
                // The number is parsed before either store is opened, so bad input saves nothing.
                // Each store keeps one record: the first save adds it and later saves overwrite
                // the first enumerated record.
                Integer packageSize=new Integer(
                        Integer.parseInt(settingsScreen.packageSizeField.getString())
                );
                try{
                    RecordStore rs=RecordStore.openRecordStore("CallOverFilePackageSize", true);
                    if(rs.getNumRecords()==0)
                        rs.addRecord(
                                packageSize.toString().getBytes(),
                                0,
                                packageSize.toString().getBytes().length
                        );
                    else
                        rs.setRecord(
                                rs.enumerateRecords(null, null, false).nextRecordId(),
                                packageSize.toString().getBytes(),
                                0,
                                packageSize.toString().getBytes().length
                        );
                    rs.closeRecordStore();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Choice 0 means sound on, stored as a single byte of 1, otherwise 0.
                boolean soundEnabled=settingsScreen.soundChoice.isSelected(0);
                try{
                    RecordStore rs=RecordStore.openRecordStore("CallOverSoundStatus", true);
                    if(rs.getNumRecords()==0)
                        rs.addRecord(
                                soundEnabled?new byte[]{1}:new byte[]{0},
                                0,
                                1
                        );
                    else
                        rs.setRecord(
                                rs.enumerateRecords(null, null, false).nextRecordId(),
                                soundEnabled?new byte[]{1}:new byte[]{0},
                                0,
                                1
                        );
                    rs.closeRecordStore();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // The values are read back from the stores so the connection uses exactly what was
                // saved, or the defaults if saving failed.
                connection.setChunkSizeKb(SettingsForm.loadPackageSize());
                connection.setSoundEnabled(SettingsForm.loadSoundEnabled());
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == changePasswordCommand){
                changePasswordForm.oldPasswordField.setString("");
                changePasswordForm.newPasswordField.setString("");
                changePasswordForm.repeatPasswordField.setString("");
                currentScreen=changePasswordForm;
                display.setCurrent(currentScreen);
                return;
            }else if (command == changePasswordForm.changeCommand){
                if(!changePasswordForm.repeatPasswordField.getString().equals(changePasswordForm.newPasswordField.getString())){
                    dialogs.showMessage("Passwords doesn't match.", "Change password", currentScreen,
                            isMainScreenBackable(),
                            null,
                            false
                    );
                    return;
                }
                connection.changePassword(changePasswordForm.oldPasswordField.getString(), changePasswordForm.newPasswordField.getString());
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == changePasswordForm.cancelCommand){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if (command == helpCommand){
                dialogs.showMessage(
                        "About Call Over:\n"+
                        "Call Over is a fast-grown, free messenger with many useful features " +
                        "like calling, messaging and sending files.\n" +
                        "\nHow to call:\n" +
                        "First, you have to select online (green) contact in your list. Then press Action->Call button and " +
                        "wait for callee. When connection will be made, you can start/stop voice recording by pressing and " +
                        "releasing Talk button. Remember, Call Over delays playing received voice messages until you are " +
                        "recording sound.\n"+
                        "\nHow to chat:\n" +
                        "You can use simple messaging interface in an Action menu, command - Send Message, but there is a " +
                        "better way to do this by chatrooms. If you do not have an idea, where to enter, open Chatrooms, " +
                        "select Enter Room and leave chatroom name field blank. Then press OK and server will put you to some " +
                        "random place. You can also seach chatrooms in a Search Catroom menu.\n"+
                        "\nHow to send files:\n" +
                        "To send files is quite simple. Select online contact, press Action->Send File and choose file to send. File Sending is an " +
                        "background process and you can do any job at the same time.\n"+
                        "\nHelp for help:\n" +
                        "We need your help too. As we are active users of this software, we know most requirements, but you are much more " +
                        "and your eyes can see more possibilities than ours. So, please, feel free and send us your feedback. \n" +
                        "\n(c) 2010 Example Software\n" +
                        "http://messenger.example \n" +
                        "\nThanks to http://wapup.mobi for supporting.",
                        "Help",
                        currentScreen,
                        isMainScreenBackable(),
                        null,
                        false
                );
                return;
            }else if (command == sendFeedbackCommand){
                // From the box this sends and returns to the list; from the list it opens an empty
                // box.
                if(currentScreen==feedbackBox){
                    connection.addFeedback(feedbackBox.getString());
                    currentScreen=contactList;
                    titleFlasher.flash("Feedback has added");
                }else{
                    feedbackBox.setString("");
                    currentScreen=feedbackBox;
                }
                display.setCurrent(currentScreen);
                return;
            }else if (disp==searchUsersForm){
                if (command == searchUsersForm.searchCommand){
                    searchUsersList.deleteAll();
                    currentScreen=searchUsersList;
                    display.setCurrent(currentScreen);
                    searchUsersList.titleFlasher.flash("Search started...");
                    connection.searchUsers(searchUsersForm.usernameField.getString());
                }else if (command == searchUsersForm.cancelCommand){
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                    dialogs.showNextPending(contactList);
                    return;
                }
            }else if (disp==searchUsersList){
                // Adding returns to the list; AddContactAnswer places the new contact.
                if (command == searchUsersList.addContactCommand){
                    String user=searchUsersList.getSelectedUser();
                    if(user!=null){
                        connection.addContact(user, false);
                        currentScreen=contactList;
                        display.setCurrent(currentScreen);
                    }
                }
                if (command == searchUsersList.backCommand){
                    currentScreen=searchUsersForm;
                    display.setCurrent(currentScreen);
                    return;
                }
            }else if(disp instanceof ScrollingCanvas){
                ScrollingCanvas gui = (ScrollingCanvas)disp;
                if (command == backCommand){
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                }else if (command == nextRoomCommand){
                    NextRoom(((UserGroup)gui.getTag()).getName());
                }else if (command == otherMembersCommand){
                    // The members list is built fresh from the tag each time; previousScreen keeps
                    // the tab for membersBackCommand.
                    UserGroup tabInfo=(UserGroup)gui.getTag();
                    List members=new List("Chatroom members", List.IMPLICIT);
                    Enumeration membersList = tabInfo.getMembers().elements();
                    while(membersList.hasMoreElements())
                        members.append((String)membersList.nextElement(), null);
                    members.setCommandListener(this);
                    members.addCommand(membersBackCommand);
                    members.addCommand(addToContactsCommand);
                    members.setSelectCommand(addToContactsCommand);
                    previousScreen=currentScreen;
                    currentScreen=members;
                    display.setCurrent(currentScreen);
                }else if (command == leaveCommand){
                    // The leave request goes out first; with more than one tab, the count
                    // including the room being left, the next tab is shown, otherwise the contact
                    // list.
                    String roomName=((UserGroup)gui.getTag()).getName();
                    connection.leaveRoom(roomName);
                    titleFlasher.flash("Leaving room...");
                    if(chatrooms.size()>1)
                        NextRoom(roomName);
                    else{
                        currentScreen=contactList;
                        display.setCurrent(currentScreen);
                    }
                }else if (command == writeCommand){
                    // previousScreen records which room writeBox writes to.
                    writeBox.setString("");
                    previousScreen=currentScreen;
                    currentScreen=writeBox;
                    display.setCurrent(currentScreen);
                }else if (command == clearMessagesCommand){
                    // Clears the room shown in disp.
                    gui.clear();
                    gui.addText("Messages cleared");
                }
            }else if(disp==writeBox){
                // Empty text sends nothing. Other text shows at once in the tab as "me", with the
                // local time, and then goes to the server.
                if (command == writeOkCommand){
                    if(!writeBox.getString().equals("")){
                        ScrollingCanvas gui=(ScrollingCanvas)previousScreen;
                        gui.addMessage("me", writeBox.getString(), currentTime());
                        UserGroup tabInfo=(UserGroup)gui.getTag();
                        connection.sendRoomMessage(tabInfo.getName(), writeBox.getString());
                    }
                    currentScreen=previousScreen;
                    display.setCurrent(currentScreen);
                }
                else if (command == writeCancelCommand){
                    currentScreen=previousScreen;
                    display.setCurrent(currentScreen);
                }
                // Any command from writeBox ends here, after which a waiting dialog may show over
                // the room.
                dialogs.showNextPending(currentScreen);
                return;
            }else if(command == membersBackCommand){
                currentScreen=previousScreen;
                display.setCurrent(currentScreen);
                return;
            }else if(command == addToContactsCommand){
                List list=(List)disp;
                int index=list.getSelectedIndex();
                if(index!=-1){
                    connection.addContact(list.getString(index), false);
                    TitleFlasher membersTitleFlasher=new TitleFlasher(disp, "Chatroom members");
                    membersTitleFlasher.flash("Adding to contacts...");
                }
                return;
            }else if(command == editProfileCommand){
                titleFlasher.flash("Getting profile...");
                connection.getProfile(username);
                return;
            }else if(disp==profileForm){
                // A birth date left blank is sent as 0, and gender as the chosen index. A shown
                // image is taken from the form's last item and sent encoded with its size, and a
                // removed image is cleared on the server.
                if(command==saveCommand) {
                    ProfileForm form=profileForm;
                    CallLogEntry profile=new CallLogEntry();
                    profile.setFirstName(form.firstName.getString());
                    profile.setLastName(form.lastName.getString());
                    profile.setAbout(form.about.getString());
                    profile.setBirthDate(new Long((form.birthDate.getDate()!=null)?form.birthDate.getDate().getTime():0));
                    profile.setGender(new Integer(form.gender.getSelectedIndex()));
                    profile.setPhone(form.phone.getString());
                    profile.setEmail(form.email.getString());
                    profile.setAddress(form.address.getString());
                    connection.updateProfile(profile);
                    if(form.isImageShown()){
                        Image image=null;
                        if(form.get(form.size()-1) instanceof ImageItem)
                            image=((ImageItem)form.get(form.size()-1)).getImage();
                        connection.setImage(ImageCodec.encodeImage(image), image.getWidth(), image.getHeight());
                    }else if(form.isImageRemoved())
                        connection.clearImage();
                    titleFlasher.flash("Updating information...");
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                    return;
                }else if(command==profileBackCommand){
                    currentScreen=contactList;
                    display.setCurrent(currentScreen);
                    return;
                }else if(command==setImageCommand){
                    // The browser returns through FileChosen with "SetImage", which loads the file
                    // on a separate thread.
                    currentScreen=new FileBrowserList(this, display, "SetImage");
                    display.setCurrent(currentScreen);
                    return;
                }else if(command==removeImageCommand){
                    profileForm.removeImage();
                    return;
                }
            }else if(command == profileViewBackCommand){
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if(command==searchChatroomsCommand){
                searchChatroomsForm.nameField.setString("");
                currentScreen=searchChatroomsForm;
                display.setCurrent(currentScreen);
                return;
            }else if(disp==searchChatroomsForm){
                if(command==searchChatroomsForm.searchCommand){
                    searchChatroomsList.deleteAll();
                    currentScreen=searchChatroomsList;
                    display.setCurrent(currentScreen);
                    searchChatroomsList.titleFlasher.flash("Search started...");
                    connection.searchChatrooms(searchChatroomsForm.nameField.getString());
                }else if (command == searchChatroomsForm.cancelCommand){
                    currentScreen = contactList;
                    display.setCurrent(currentScreen);
                    dialogs.showNextPending(contactList);
                    return;
                }
            }else if(disp==searchChatroomsList){
                // Entering from search parks the tab under "" like a manual enter, so
                // EnterRoomAnswer names it; an empty password is sent.
                if(command==searchChatroomsList.enterCommand){
                    String room=searchChatroomsList.getSelectedIndex()==-1?null:searchChatroomsList.getString(searchChatroomsList.getSelectedIndex());
                    if(room!=null){
                        titleFlasher.flash("Entering room...");
                        ScrollingCanvas newChat=createChatroomScreen("", chatroomForm.passwordField.getString());
                        chatrooms.put("", newChat);
                        currentScreen=contactList;
                        display.setCurrent(currentScreen);
                        connection.enterRoom(room, "", true);
                    }
                }
                if(command==searchChatroomsList.backCommand){
                    currentScreen=searchChatroomsForm;
                    display.setCurrent(currentScreen);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            dialogs.showMessage(
                    e.getMessage(),
                    "Error",
                    currentScreen,
                    isMainScreenBackable(),
                    null, true);
        }
    }
    
    /**
     * Receives dialog answers, chosen by the type of params: a PendingRecord for file offers, a
     * String tag of the form prefix,argument, or a String[] of operation and name from
     * AddedToContacts.
     */
    public void Command(boolean yes, Object params) {
        if(params instanceof PendingRecord){
            if(yes){
                // Accepting opens the browser with the offer attached; its FileChosen call answers
                // the request, and declining cancels the transfer.
                currentScreen=new FileBrowserList(this, ((PendingRecord)params).fileName, display, params, "SendFile");
                display.setCurrent(currentScreen);
            }else{
                connection.cancelFile(((PendingRecord)params).id);
            }
            return;
        }
        if (params instanceof String){
            if(((String)params).startsWith("Delete Contact")) {
                if(yes)
                    connection.deleteContact(ChatClient.split((String)params, ",")[1]);
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }else if(((String)params).startsWith("ProtocolUpdate")){
                try{
                    System.out.println("Updating version");
                    platformRequest("http://messenger.example/Downloads/Call_Over_Mobile.jad");
                    notifyDestroyed();
                    return;
                }catch(Exception ex){ex.printStackTrace();}
            }else if(((String)params).startsWith("ApplicationUpdate")){
                if(yes){
                    try{
                        System.out.println("Updating version");
                        platformRequest("http://messenger.example/Downloads/Call_Over_Mobile.jad");
                        notifyDestroyed();
                        return;
                    }catch(Exception ex){ex.printStackTrace();}
                }else{
                    // Declining the optional update goes on to sign in under a loading screen.
                    LoadingScreen.show(display, currentScreen);
                    loginScreen.autoSignIn();
                }
            }else if(((String)params).startsWith("CheckVersionError")){
                // Dismissing a failed version check signs in anyway.
                loginScreen.autoSignIn();
            }else if(((String)params).startsWith("StopFile")){
                if(yes)
                    connection.cancelFile(new Integer(Integer.parseInt(ChatClient.split((String)params, ",")[1])));
                return;
            }
            else if(((String)params).startsWith("BlockContact")){
                if(yes)
                    connection.addContact(ChatClient.split((String)params, ",")[1], true);
                return;
            }
        } else if(params instanceof String[]){
            if(yes){
                String[] op = (String[]) params;
                if (op[0].equals("AddContact")){
                    connection.addContact(op[1], false);
                } else if (op[0].equals("DeleteContact")){
                    connection.deleteContact(op[1]);
                }
            }else{
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                return;
            }
        }
    }
    
    /**
     * The first main-list entry with the name is deleted and the method returns; the blocked list
     * is searched only if no main-list entry matched.
     */
    public void DeleteContactAnswer(final String contactName,boolean success,final String error) {
        if(!success){
            dialogs.showMessage(error, "Call Over", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            return;
        }
        for(int i = 0; i < contactList.size(); i++)
            if(contactList.getString(i).equals(contactName)){
                contactList.delete(i);
                return;
            }
        for(int i=0; i < blockedContactsScreen.size(); i++)
            if(blockedContactsScreen.getString(i).equals(contactName))
                blockedContactsScreen.delete(i);
    }
    
    /**
     * The canvas stays on screen showing the disconnect; CallingCanvasClose leaves it.
     */
    public void CallEnded(String callerName) {
        callScreen.showDisconnected();
    }
    
    /**
     * Clears the rooms, lists, shared clipboard and auto sign-in, shows the login form, and stops
     * the connection last. Clearing loggedIn stops startApp from pinging the stopped connection.
     */
    public void Logout(){
        loggedIn=false;
        chatrooms.clear();
        contactList.deleteAll();
        messagesScreen.deleteAll();
        SharedState.setState(1, null);
        loginScreen.saveAutoLogin(false);
        currentScreen=loginScreen;
        display.setCurrent(currentScreen);
        connection.stop();
    }
    
    public void BackToContacts(String fromContact){
        currentScreen=contactList;
        display.setCurrent(currentScreen);
    }
    
    /**
     * Shows the tab after the named room, wrapping to the first. keys() and elements() advance in
     * step, relying on both visiting entries in the same order, so the key read after a match
     * names the shown tab. The order is the table's order, not alphabetical.
     */
    public void NextRoom(String roomName){
        Enumeration tabs=chatrooms.elements();
        Enumeration names=chatrooms.keys();
        ScrollingCanvas tab=((ScrollingCanvas)chatrooms.get(roomName.toLowerCase()));
        for(int i=0; i<chatrooms.size(); i++){
            names.nextElement();
            Object nextTab=tabs.nextElement();
            if(nextTab.equals(tab)&&tabs.hasMoreElements()){
                currentScreen = (ScrollingCanvas)tabs.nextElement();
                SetRoomStared((String)names.nextElement(), false);
                display.setCurrent(currentScreen);
                return;
            }
        }
        // The room was last in the table or not found, so the first entry is shown.
        currentScreen = (ScrollingCanvas)chatrooms.elements().nextElement();
        SetRoomStared((String)chatrooms.keys().nextElement(), false);
        display.setCurrent(currentScreen);
    }
    
    /**
     * Switches a room's list entry between the plain and unread icon. Marking is skipped when the
     * room's tab is showing, or sits under writeBox; clearing always runs. For example, a message
     * in an unviewed room changes its icon to roomNewIcon and raises newRoomCount from 0 to 1;
     * opening the room changes it back and the count returns to 0.
     */
    public void SetRoomStared(final String roomName, boolean stared){
        Displayable current=(currentScreen==writeBox?previousScreen:currentScreen);
        if(!stared || chatrooms.get(roomName.toLowerCase())!=current)
            for(int i=0; i<contactList.size(); i++)
                if((contactList.getImage(i)==roomIcon || contactList.getImage(i)==roomNewIcon) && contactList.getString(i).equalsIgnoreCase(roomName)){
                    // The count changes only on a real switch, so repeated marks of an already
                    // unread room don't count twice.
                    if(stared && contactList.getImage(i)!=roomNewIcon)
                        newRoomCount++;
                    else if(!stared && contactList.getImage(i)!=roomIcon){
                        if(newRoomCount>0)
                            newRoomCount--;
                    }
                    InsertAtItsPlace(contactList.getString(i), stared?roomNewIcon:roomIcon);
                    break;
                }
    }
    
    /**
     * Keeps contactList in three blocks: rooms, then online contacts, then offline ones, each
     * sorted by case-sensitive compareTo, so "Zed" sorts before "ann". An entry of the same kind
     * and exact name is removed first, so a contact and a room may share a name. Example: in [room
     * a, online bob, offline carl], inserting online "ann" skips the room, stops at "bob", and
     * gives [a, ann, bob, carl].
     */
    public void InsertAtItsPlace(String what, Image type){
        // The selection is remembered by name, because the delete and insert below shift indices;
        // "" stands for no selection.
        String curselected=contactList.getSelectedIndex()==-1?"":contactList.getString(contactList.getSelectedIndex());
        
        for(int i=0; i<contactList.size(); i++){
            if(((type==roomIcon || type==roomNewIcon) && (contactList.getImage(i)==roomIcon || contactList.getImage(i)==roomNewIcon)) ||
                    ((type==onlineIcon || type==offlineIcon) && (contactList.getImage(i)==onlineIcon || contactList.getImage(i)==offlineIcon)))
                if(what.equals(contactList.getString(i))){
                    contactList.delete(i);
                    break;
                }
        }
        // A room goes before the first entry that isn't a room, or before the first room that
        // sorts after it, and otherwise at the end.
        if(type==roomIcon || type==roomNewIcon){
            boolean inserted=false;
            for(int i=0; i<contactList.size(); i++){
                if((contactList.getImage(i)==roomIcon || contactList.getImage(i)==roomNewIcon)){
                    if(what.compareTo(contactList.getString(i))<0){
                        contactList.insert(i, what, type);
                        inserted=true;
                        break;
                    }
                } else {
                    contactList.insert(i, what, type);
                    inserted=true;
                    break;
                }
            }
            if(!inserted)
                contactList.append(what, type);
        }else if(type==onlineIcon){
            // Rooms are skipped; an online contact goes before the first offline entry or the
            // first online one that sorts after it.
            boolean inserted=false;
            for(int i=0; i<contactList.size(); i++){
                if(!(contactList.getImage(i)==roomIcon || contactList.getImage(i)==roomNewIcon)){
                    if(contactList.getImage(i)!=onlineIcon){
                        contactList.insert(i, what, type);
                        inserted=true;
                        break;
                    }else if(what.compareTo(contactList.getString(i))<0){
                        contactList.insert(i, what, type);
                        inserted=true;
                        break;
                    }
                }
            }
            if(!inserted)
                contactList.append(what, type);
        }else if(type==offlineIcon){
            // Rooms and online entries are skipped; an offline contact goes before the first
            // later-sorting offline entry or at the end.
            boolean inserted=false;
            for(int i=0; i<contactList.size(); i++){
                if(!(contactList.getImage(i)==roomIcon || contactList.getImage(i)==roomNewIcon || contactList.getImage(i)==onlineIcon)){
                    if(contactList.getImage(i)!=offlineIcon){
                        contactList.insert(i, what, type);
                        inserted=true;
                        break;
                    }else if(what.compareTo(contactList.getString(i))<0){
                        contactList.insert(i, what, type);
                        inserted=true;
                        break;
                    }
                }
            }
            if(!inserted)
                contactList.append(what, type);
        }
        // Restores the selection by name; only entries of the kind just inserted are searched.
        for(int i=0; i<contactList.size(); i++){
            if(((type==roomIcon || type==roomNewIcon) && (contactList.getImage(i)==roomIcon || contactList.getImage(i)==roomNewIcon)) ||
                    ((type==onlineIcon || type==offlineIcon) && (contactList.getImage(i)==onlineIcon || contactList.getImage(i)==offlineIcon)))
                if(curselected.equals(contactList.getString(i))){
                    contactList.setSelectedIndex(i, true);
                    break;
                }
        }
    }
    
    /**
     * The PendingRecord carries sender, file name, id and size to Command when the user answers.
     */
    public void FileIncome(String sender, String filename, int size, Integer id){
        dialogs.showYesNo(
                sender+" wants to send you a file named "+filename+" with "+size+" bytes in size. do you want to get it?",
                "File Income",
                currentScreen,
                isMainScreenBackable(),
                new PendingRecord(this, sender, filename, id, size));
    }
    
    /**
     * An empty path means the browser was cancelled. For "SendFile" a null data means our own send
     * to the selected contact, while a PendingRecord means an incoming offer: it is accepted with
     * the chosen path, or declined when cancelled. For "SetImage" the file is decoded on a new
     * thread, which reports to ImageReady or ImageFromFileException.
     */
    public void FileChosen(String filepath, Object data, String returnResult){
        if(returnResult.equals("SendFile")){
            if(filepath.equals("")){
                if(data!=null)
                    connection.answerFileRequest(false, ((PendingRecord)data).sender, ((PendingRecord)data).id, filepath);
                currentScreen=contactList;
                display.setCurrent(currentScreen);
                dialogs.showNextPending(currentScreen);
                return;
            }
            currentScreen=fileTransferScreen;
            display.setCurrent(currentScreen);
            if(data==null){
                connection.sendFile(contactList.getString(contactList.getSelectedIndex()), filepath);
                fileTransferScreen.onTransferStarted();
            }else{
                PendingRecord pending=(PendingRecord)data;
                connection.answerFileRequest(true, pending.sender, pending.id, filepath);
                fileTransferScreen.onTransferStarted();
                dialogs.showNextPending(currentScreen);
            }
        }else if(returnResult.equals("SetImage")){
            if(filepath.equals("")){
                currentScreen=profileForm;
                display.setCurrent(currentScreen);
                return;
            }try{
                FileImageLoader loader=new FileImageLoader(this, filepath);
                Thread loaderThread=new Thread(loader);
                loaderThread.start();
                currentScreen=profileForm;
                display.setCurrent(currentScreen);
                profileTitleFlasher.flash("Generating image...");
            }catch(Exception ex){ex.printStackTrace();}
        }
    }
    
    /**
     * The transfer callbacks only refresh the transfer screen, which tracks its transfers itself;
     * the id isn't used here.
     */
    public void FileCanceled(Integer id){
        fileTransferScreen.onTransferAborted();
    }
    
    public void FileEnd(Integer id){
        fileTransferScreen.onTransferFinished();
    }
    
    public void FileProgress(Integer id){
        fileTransferScreen.onTransferUpdated();
    }
    
    /**
     * False while a text box, the call screen or a file browser is current; the result is passed
     * as the backable flag of every dialog shown from here.
     */
    private boolean isMainScreenBackable(){
        if(currentScreen==writeBox || currentScreen==feedbackBox ||
                currentScreen==addContactBox ||
                currentScreen==messageBox ||
                currentScreen ==callScreen ||
                currentScreen instanceof FileBrowserList)
            return false;
        return true;
    }
    
    /**
     * Shows a room tab chosen elsewhere and clears its unread mark.
     */
    public void SetCurrent(String roomName, Displayable disp) {
        currentScreen=disp;
        SetRoomStared(roomName, false);
        display.setCurrent(currentScreen);
    }
    
    /**
     * The box's title becomes the recipient that sendCommand reads.
     */
    public void Reply(String fromUser) {
        messageBox.setString("");
        messageBox.setTitle(fromUser);
        currentScreen=messageBox;
        display.setCurrent(currentScreen);
    }
    
    public void ConnectionStatusChanged(int connectionStatus) {
        // 0 connecting, 1 connected, 2 disconnected
        switch(connectionStatus){
            case 0:
                // Status is shown in the list's title rather than in a dialog.
                contactList.setTitle("Connecting...");
                break;
            case 1:
                reconnectAttempts=0;
                contactList.setTitle("Call Over");
                // After a reconnect every open tab is entered again, with its stored alias as the
                // password; EnterRoomAnswer drops tabs the server refuses.
                Enumeration roomKeys=chatrooms.elements();
                while(roomKeys.hasMoreElements()){
                    ScrollingCanvas tab=(ScrollingCanvas)roomKeys.nextElement();
                    connection.enterRoom(((UserGroup)tab.getTag()).getName(),((UserGroup)tab.getTag()).getAlias(), false);
                }
                break;
            case 2:
                // A disconnect after stop is ignored, since the connection reports itself shut
                // down. The first retry runs at once and later ones wait 20000 ms; the 15th
                // disconnect in a row shows the error and returns, so no more retries are
                // scheduled.
                if(!reconnectScheduled && !connection.isShutdown()){
                    reconnectAttempts++;
                    if(reconnectAttempts>=15){
                        dialogs.showMessage(
                                "There is a connection problem to server. This may caused by your provider, or maintenance operation on server.",
                                "Connection error",
                                currentScreen,
                                isMainScreenBackable(),
                                null, false);
                        return;
                    }
                    // A new Timer is made for each retry and handed to the task along with this
                    // object.
                    Timer timer = new Timer();
                    reconnectScheduled=true;
                    timer.schedule(new CallOverResetTask(this, timer), reconnectAttempts==1?0:20000);
                }
                break;
        }
    }
    
    /**
     * Audio arrival needs no action here.
     */
    public void AudioBufferReceived() {
    }
    
    public void ChangePasswordAnswer(boolean success, String error){
        if(!success){
            dialogs.showMessage(error, "Password", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            return;
        }
        // The stored password is what "Remember me" signs in with on the next start.
        LoginForm.savePassword(connection.password);
        dialogs.showMessage("Password has changed.", "Password", currentScreen,
                isMainScreenBackable(),
                null,
                false
        );
    }
    
    /**
     * Confirms each sent direct message in the list's title.
     */
    public void MessageSent(){
        titleFlasher.flash("Message sent");
    }
    
    public void EndOfUsersSearch() {
        searchUsersList.titleFlasher.flash("Search completed");
    }
    
    public void SearchUsersAnswer(String user, int type) {
        searchUsersList.addUser(user, type);
    }
    
    /**
     * Formats the local time as hour:minute in 24-hour form; the minute is padded to two digits
     * and the hour isn't, so 9:05 and 14:30.
     */
    private static String currentTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.HOUR_OF_DAY)+":"+(cal.get(Calendar.MINUTE) < 10 ? ("0" + cal.get(Calendar.MINUTE)) : (new Integer(cal.get(Calendar.MINUTE)).toString()));
    }
    
    /**
     * Every room tab gets the same commands and this object as listener. Its UserGroup tag carries
     * the room name and the alias that re-entry sends as the password; a pending enter has the
     * name "".
     */
    private ScrollingCanvas createChatroomScreen(final String roomName, final String alias){
        ScrollingCanvas newChat = new ScrollingCanvas();
        newChat.addCommand(writeCommand);
        newChat.addCommand(backCommand);
        newChat.addCommand(clearMessagesCommand);
        newChat.addCommand(leaveCommand);
        newChat.addCommand(otherMembersCommand);
        newChat.addCommand(nextRoomCommand);
        newChat.setCommandListener(this);
        newChat.setTitle(roomName);
        newChat.setTag(new UserGroup(roomName, alias));
        return newChat;
    }
    
    /**
     * Our own profile fills the editable form. Anyone else's is written as text into profileView,
     * one section per non-empty field: a birth date above 0, and a gender of 1 as Male and of any
     * other non-zero value as Female. The image is requested afterwards and appended by
     * GetImageAnswer.
     */
    public void GetProfileAnswer(String user, CallLogEntry profile, boolean success, String error) {
        titleFlasher.restoreTitle();
        if(!success){
            dialogs.showMessage(error, "Profile", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            return;
        }
        if(user.equalsIgnoreCase(username)){
            ProfileForm form=profileForm;
            
            form.firstName.setString(profile.getFirstName());
            form.lastName.setString(profile.getLastName());
            form.about.setString(profile.getAbout());
            form.birthDate.setDate(new Date(profile.getBirthDate().longValue()));
            form.gender.setSelectedIndex(profile.getGender().intValue(), true);
            form.phone.setString(profile.getPhone());
            form.email.setString(profile.getEmail());
            form.address.setString(profile.getAddress());
            
            currentScreen=profileForm;
            display.setCurrent(currentScreen);
        }else{
            BlankProfileForm form=profileView;
            
            form.deleteAll();
            // Cleared so the image that follows is appended once to this fresh view.
            form.modified=false;
            if(!profile.getFirstName().equals("")){
                form.append("Name:\n");
                form.append(profile.getFirstName()+" "+profile.getLastName()+"\n\n");
            }
            if(profile.getBirthDate().longValue()>0){
                form.append("Birth date:\n");
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(new Date(profile.getBirthDate().longValue()));
                // Calendar months count from 0, hence the +1; nothing is padded, so the 7th of
                // March 1990 shows as 1990.3.7.
                form.append(""+calendar.get(Calendar.YEAR)+"."+(calendar.get(Calendar.MONTH)+1)+"."+calendar.get(Calendar.DAY_OF_MONTH)+"\n\n");
            }
            if(!profile.getAddress().equals("")){
                form.append("Address:\n");
                form.append(profile.getAddress()+"\n\n");
            }
            if(!profile.getEmail().equals("")){
                form.append("Email:\n");
                form.append(profile.getEmail()+"\n\n");
            }
            if(!profile.getPhone().equals("")){
                form.append("Phone number:\n");
                form.append(profile.getPhone()+"\n\n");
            }
            if(profile.getGender().intValue()!=0){
                form.append("Gender:\n");
                form.append((profile.getGender().intValue()==1?"Male":"Female")+"\n\n");
            }
            if(!profile.getAbout().equals("")){
                form.append("About:\n");
                form.append(profile.getAbout()+"\n\n");
            }
            // A profile with no filled fields still shows something.
            if(form.size()==0){
                form.append("No data");
            }
            currentScreen=profileView;
            display.setCurrent(currentScreen);
        }
        connection.getImage(user);
    }
    
    /**
     * Empty data means the user has no image. The modified flag keeps a second answer from adding
     * another image to the same view.
     */
    public void GetImageAnswer(boolean success, String error, String user, byte[] data, int width, int height) {
        if(!success){
            dialogs.showMessage(error, "Getting image", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
            return;
        }
        if(data.length!=0){
            try{
                Image image=ImageCodec.decodeImage(data, width, height);
                if(user.equalsIgnoreCase(username)){
                    profileForm.setImage(image);
                }else{
                    BlankProfileForm form=profileView;
                    if(!form.modified){
                        form.append(image);
                        form.modified=true;
                    }
                }
            }catch(Exception ex){ex.printStackTrace();}
        }
    }
    
    /**
     * Success needs no message; the title flash from the save already showed progress.
     */
    public void SetImageAnswer(boolean success, String error){
        if(!success){
            dialogs.showMessage(error, "Getting image", currentScreen,
                    isMainScreenBackable(),
                    null,
                    false
            );
        }
    }
    
    /**
     * Restores the profile title left flashing by FileChosen before the error shows.
     */
    public void ImageFromFileException(Exception ex){
        profileTitleFlasher.restoreTitle();
        ex.printStackTrace();
        dialogs.showMessage("Can't read file. May be selected file is not an image.",
                "Error",
                currentScreen,
                isMainScreenBackable(),
                null, false);
    }
    
    /**
     * Scales the loaded picture to 100×100 by picking one source column and one row per target
     * pixel. dx and dy are the whole-number steps, and each step is lengthened by one while there
     * is width to spare and shortened by one if it would pass the edge. For a 250-pixel width dx
     * is 2: the first 45 columns step by 3 (0, 3, … 132), then by 2 from 135 up to 243.
     */
    public void ImageReady(Image image) {
        profileTitleFlasher.restoreTitle();
        ProfileForm form=profileForm;
        final int NEW_WIDTH = 100;
        final int NEW_HEIGHT = 100;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // columns are stepped by dx and rows by dy
        int dx = imageWidth/NEW_WIDTH;
        int dy = imageHeight/NEW_HEIGHT;
        int[] toModifyLine = new int[imageWidth];
        int totalCount = (NEW_WIDTH)*(NEW_HEIGHT);
        int[] modifiedDataArray = new int[totalCount];

        // source column for each target column, nudged so the steps spread over the width
        int[] skippedColumns=new int[NEW_WIDTH];
        int sum=0;
        for(int i=0; i<skippedColumns.length; i++){
            skippedColumns[i]=sum;
            sum+=dx;
            int reach=sum+(NEW_WIDTH-i)*dx;
            // Overshooting the width shortens this step by one, which keeps skippedColumns inside
            // the row buffer of imageWidth entries; lengthening stops one short, so with dx 0 (an
            // image under 100 px wide) the column stops at the last one.
            if(reach>imageWidth)
                sum--;
            else if(reach<imageWidth-dx-1)
                sum++;
        }
        int sumY=0;
        int currentModifiedPoint = 0;
        for (int y = 0; y<(NEW_HEIGHT); y++){
            // Reads one source row at sumY into the buffer.
            image.getRGB(toModifyLine, 0, imageWidth, 0, sumY, imageWidth, 1);
            for (int x = 0; x<(NEW_WIDTH); x++){
                modifiedDataArray[currentModifiedPoint++] = toModifyLine[skippedColumns[x]];
            }
            // Rows advance like columns: with a height of 250, rows 0 to 132 step by 3, then by 2
            // up to 243.
            sumY+=dy;
            int reachY=sumY+(NEW_HEIGHT-y)*dy;
            if(reachY>imageHeight)
                sumY--;
            else if(reachY<imageHeight-dy-1)
                sumY++;
        }
        // processAlpha false makes the scaled image opaque.
        form.setImage(Image.createRGBImage(modifiedDataArray, NEW_WIDTH, NEW_HEIGHT, false));
    }
    
    /**
     * Only status 8 from the peer of an active call reaches the call canvas; other users and
     * statuses are ignored.
     */
    public synchronized void UserConnectionChanged(String displayName, int status) {
        if(currentScreen == callScreen && displayName.equals(callScreen.getPeerName())){
            switch(status){
                case 8:
                    callScreen.onPeerStatusChanged();
                    break;
            }
        }
    }
    
    public void EndOfChatroomsSearch() {
        searchChatroomsList.titleFlasher.flash("Search completed");
    }

    /**
     * Rooms that have users get altIcon, and empty ones get icon.
     */
    public void SearchChatroomsAnswer(String roomName, int users) {
        searchChatroomsList.append(roomName, users>0?searchChatroomsList.altIcon:searchChatroomsList.icon);
    }

    /**
     * Returns to the screen recorded when the call started and then shows any dialog that was held
     * back during the call.
     */
    public void CallingCanvasClose() {
        currentScreen=callingReturnScreen;
        display.setCurrent(currentScreen);
        dialogs.showNextPending(currentScreen);
    }

    /**
     * Ends the 60000 ms backlight that Calling started, whatever the answer.
     */
    public void CallingCanvasAnswer(boolean accepted) {
        display.flashBacklight(0);
    }

    /**
     * A grant can arrive before any call screen exists, and is then ignored.
     */
    public void CanRecordAudio(boolean canRecord) {
        if(callScreen!=null)
            callScreen.setTalkAllowed(canRecord);
    }

    public void DeletedFromContacts(String user, boolean deleted) {
    }

    /**
     * When someone adds us and we don't have them yet, the user is offered to add them back; the
     * String[] tag goes to Command.
     */
    public void AddedToContacts(String user, boolean added) {
        if(!added){
            dialogs.showYesNo(
                    user+" has added you in his/her list of contacts. Do you want to add him/her too?",
                    "Add contact",
                    currentScreen,
                    isMainScreenBackable(),
                    new String[]{"AddContact", user});
        }
    }
}
