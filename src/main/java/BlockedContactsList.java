/*
 * A list screen of blocked contact names with Back, Add and Remove block commands, plus a text box
 * for typing another name to block. Commands from both screens go to the one listener passed in.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//UI to show blocked contacts
public final class BlockedContactsList extends List
{
    Command removeBlockCommand;
    Command addItemCommand;
    Command backCommand;
    Command cancelCommand;
    TextBox blockTextBox;
    
    public BlockedContactsList(CommandListener listener)
    {
        super("Blocked Contacts", List.IMPLICIT);
        this.addItemCommand = new Command("Add", Command.ITEM, 0);
        this.removeBlockCommand = new Command("Remove block", Command.ITEM, 0);
        this.backCommand = new Command("Back", Command.BACK, 0);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        this.blockTextBox = new TextBox("Block other contact","", 128, TextField.ANY);

        this.setCommandListener(listener);
        this.addCommand(this.backCommand);
        this.addCommand(this.addItemCommand);
        this.addCommand(this.removeBlockCommand);
        // Selecting an item fires Add.
        this.setSelectCommand(this.addItemCommand);
        this.blockTextBox.addCommand(this.cancelCommand);
        // The same Add command object sits on the list and the text box, so the listener gets the
        // screen it came from only through the displayable argument.
        this.blockTextBox.addCommand(this.addItemCommand);
        this.blockTextBox.setCommandListener(listener);
    }
    
    public final void addContact(String name)
    {
        // Duplicates are skipped case-insensitively: with "bob" listed, "Bob" is not appended.
        for (int i=0;i<this.size();i++)
        {
            if (this.getString(i).equalsIgnoreCase(name)) return;
        }
        this.append(name, null);
    }
}
