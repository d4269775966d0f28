/*
 * A list for browsing the file system in one of two modes. In open mode, picking a file reports
 * its path. In save mode, the user walks to a directory and then types a name in a text box.
 * Directory entries end in "/" and are appended to currentPath, so a full path is currentPath plus
 * an entry. Entries are loaded on a new thread by RootListLoader when the path is empty, otherwise
 * by DirectoryListLoader, each given this list. Every outcome ends in FileChosen with the context
 * and return tag, where an empty path means cancelled.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//List for browsing directories and files to open or save a file
public final class FileBrowserList extends List implements CommandListener
{
    private Command openCommand = new Command("Open", Command.OK, 0);
    Command upCommand = new Command("Up", Command.ITEM, 0);
    Command saveCommand = new Command("Save", Command.OK, 0);
    private Command okCommand = new Command("OK", Command.OK, 0);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    String currentPath = "";
    private FileChooserListener listener;
    boolean saveMode = false;
    private String fileName;
    private TextBox nameBox;
    private Display display;
    private Displayable current;
    private Object context;
    private String returnTag;

    public FileBrowserList(FileChooserListener listener, Display display, String returnTag)
    {
        super("Open File", List.IMPLICIT);
        this.returnTag = returnTag;
        this.display = display;
        this.setup(listener);
    }

    public FileBrowserList(FileChooserListener listener, String fileName, Display display, Object context, String returnTag)
    {
        super("Save File", List.IMPLICIT);
        this.returnTag = returnTag;
        // The name box starts with the suggested file name and takes up to 256 characters.
        this.nameBox = new TextBox("File name", fileName, 256, TextField.ANY);
        this.nameBox.addCommand(this.okCommand);
        this.nameBox.addCommand(this.cancelCommand);
        this.nameBox.setCommandListener(this);

        this.saveMode = true;
        this.fileName = fileName;
        this.display = display;
        this.context = context;
        this.setup(listener);
    }

    private void setup(FileChooserListener listener)
    {
        this.listener = listener;
        // current records which screen is showing, so Cancel knows whether to leave the name box
        // or give up.
        this.current = this;
        this.addCommand(this.cancelCommand);
        this.addCommand(this.openCommand);
        this.setSelectCommand(this.openCommand);
        this.setCommandListener(this);
        this.loadDirectory();
    }

    public final void commandAction(Command command, Displayable d)
    {
        if (command == this.openCommand)
        {
            // A file is chosen only when the selected entry is not a directory and the list is not
            // in save mode.
            if (this.getSelectedIndex() != -1)
            {
                // Entering a directory extends the path: "docs/" chosen at "root/" gives
                // "root/docs/". In save mode, picking a plain file does nothing.
                if (this.getString(this.getSelectedIndex()).endsWith("/"))
                {
                    this.currentPath = this.currentPath + this.getString(this.getSelectedIndex());
                    this.loadDirectory();
                }
                else if (!this.saveMode)
                    this.listener.FileChosen(this.currentPath+this.getString(this.getSelectedIndex()), this.context, this.returnTag);
            }
        }
        else if (command == this.upCommand)
        {
            // The search starts at length-2 to skip the trailing slash. For "a/b/" it finds the
            // slash at index 1, while "a/" finds none and becomes "". At the root, "" stays "".
            int index = this.currentPath.lastIndexOf('/', this.currentPath.length()-2);
            if (index == -1)
                this.currentPath = "";
            else
                // The substring keeps everything before that slash and a slash is appended:
                // "a/b/" becomes "a/".
                this.currentPath = this.currentPath.substring(0, index)+"/";
            this.loadDirectory();
        }
        else if (command == this.saveCommand)
        {
            this.current = this.nameBox;
            this.display.setCurrent(this.current);
        }
        else if (command == this.okCommand)
        {
            // The path reported is the current directory plus the edited name, as in "root/docs/"
            // plus "x.txt".
            this.fileName = this.nameBox.getString();
            this.current = this;
            this.listener.FileChosen(this.currentPath+this.fileName, this.context, this.returnTag);
        }
        else if (command == this.cancelCommand)
        {
            // Cancel in the name box only returns to the list; on the list it reports "" as the
            // chosen path.
            if (this.current == this.nameBox)
            {
                this.current = this;
                this.display.setCurrent(this.current);
            }
            else
                this.listener.FileChosen("", this.context, this.returnTag);
        }
    }

    private void loadDirectory()
    {
        if (this.currentPath.equals(""))
        {
            // Each load runs on a fresh thread, so the command handler returns at once.
            Thread rootLoader = new Thread(new RootListLoader(this));
            rootLoader.start();
        }
        else
        {
            Thread subdirLoader = new Thread(new DirectoryListLoader(this));
            subdirLoader.start();
        }
    }
}
