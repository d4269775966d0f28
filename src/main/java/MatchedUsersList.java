/*
 * Shows search results with online users first, then offline ones, each group sorted by name.
 * addUser finds the insertion point by walking the list and comparing icons and names, then
 * restores the previous selection by its text, since inserts shift indices. Selecting an entry
 * fires the add-contact command to the given listener.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * MIDP list of users matched by a search.
 */
public final class MatchedUsersList extends List
{
    // Search list commands
    Command backCommand = new Command("Back", Command.CANCEL, 0);
    Command addContactCommand = new Command("Add to contacts", Command.OK, 0);
    TitleFlasher titleFlasher = new TitleFlasher(this, "Matched users");

    private Image onlineIcon;
    private Image offlineIcon;

    public MatchedUsersList(CommandListener listener, Image onlineIcon, Image offlineIcon)
    {
        super("Matched users", Choice.IMPLICIT);

        addCommand(backCommand);
        addCommand(addContactCommand);
        setSelectCommand(addContactCommand);
        setCommandListener(listener);

        this.onlineIcon = onlineIcon;
        this.offlineIcon = offlineIcon;
    }

    public final void addUser(String user, int status)
    {
        String userName = user;
        // Status 0 is offline; any other value counts as online.
        Image icon = (status == 0) ? offlineIcon : onlineIcon;

        // The selected name is saved because inserting above it moves its index.
        String selected = (getSelectedIndex() == -1) ? "" : getString(getSelectedIndex());

        // Insert sorted by status then by name
        if (icon == onlineIcon)
        {
            boolean inserted = false;
            for( int n = 0; n < size(); n++ )
            {
                if( getImage(n) == onlineIcon )
                {
                    // With online Ann and Bob listed, adding Bea stops at Bob (Bea sorts before
                    // Bob) and inserts there; a name after every online one is inserted before the
                    // first offline entry, or appended.
                    if(userName.compareTo( getString(n) ) < 0)
                    {
                        insert(n, userName, icon);
                        inserted = true;
                        break;
                    }
                    continue;
                }

                insert(n, userName, icon);
                inserted = true;
                break;
            }
            if( !inserted )
            {
                append(userName, icon);
            }
        }
        else if (icon == offlineIcon)
        {
            boolean inserted = false;
            for( int n = 0; n < size(); n++ )
            {
                // Offline names never go above online ones, so those entries are skipped.
                if( getImage(n) == onlineIcon)
                {
                    continue;
                }

                if( (getImage(n) != offlineIcon) || (userName.compareTo( getString(n) ) < 0) )
                {
                    insert(n, userName, icon);
                    inserted = true;
                    break;
                }
            }
            if( !inserted )
            {
                append(userName, icon);
            }
        }

        // Selection goes back to the first entry whose text matches the saved name; with duplicate
        // names the first one wins.
        for( int n = 0; n < size(); n++)
        {
            if( (icon != onlineIcon) && (icon != offlineIcon) )
            {
                continue;
            }

            if( (getImage(n) != onlineIcon) && (getImage(n) != offlineIcon) )
            {
                continue;
            }

            if( !selected.equals( getString(n) ) )
            {
                continue;
            }

            setSelectedIndex(n, true);
            break;
        }

        return;
    }

    public final String getSelectedUser()
    {
        // Returns null when nothing is selected, such as on an empty list.
        if (getSelectedIndex() == -1)
        {
            return null;
        }
        return getString(getSelectedIndex());
    }

}
