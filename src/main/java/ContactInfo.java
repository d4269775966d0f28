/**
 * Entry with an identifier, a title and a type.
 */
public final class ContactInfo
{
    public String title;
    public int level;
    public int unreadCount;
    public String note;
    public Integer id;
    public String type;

    public ContactInfo(Integer id, String title, String type)
    {
        this.title = title;
        level = 0;
        unreadCount = 0;
        note = "";
        this.id = id;
        this.type = type;
    }
}
