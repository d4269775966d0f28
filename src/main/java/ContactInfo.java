/**
 * A file transfer: its id, the file's path on this device, the peer, the bytes done so far of its
 * size, and the file name shown.
 */
public final class ContactInfo
{
    public String path;
    public int position;
    public int size;
    public String fileName;
    public Integer id;
    public String peer;

    public ContactInfo(Integer id, String path, String peer)
    {
        this.path = path;
        position = 0;
        size = 0;
        fileName = "";
        this.id = id;
        this.peer = peer;
    }
}
