final class PendingRecord
{
    String sender;
    String fileName;
    Integer id;
    int size;

    /**
     * The outer argument is not stored; only sender, fileName, id and size are kept.
     */
    public PendingRecord(CallOver outer, String sender, String fileName, Integer id, int size)
    {
        this.sender = sender;
        this.fileName = fileName;
        this.id = id;
        this.size = size;
    }
}
