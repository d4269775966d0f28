/*
 * Holds a contact group's name, alias and member list, with each user at most once.
 */
import java.util.Vector;

/**
 * Represents a group of contacts.
 */
public final class UserGroup
{
    private String name;
    private String alias;
    private Vector members;

    public UserGroup(String name, String alias)
    {
        members = new Vector();
        this.name = name;
        this.alias = alias;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getAlias()
    {
        return alias;
    }

    /**
     * Adding a user already present does nothing; removing an absent one does nothing.
     */
    public final void addMember(String user)
    {
        if (!members.contains(user))
        {
            members.addElement(user);
        }
    }

    public final void removeMember(String user)
    {
        if (members.contains(user))
        {
            members.removeElement(user);
        }
    }

    /**
     * Returns the group's own vector, so changes made through it change the group.
     */
    public final Vector getMembers()
    {
        return members;
    }
}
