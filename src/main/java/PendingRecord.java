final class PendingRecord
{
    String name;
    String value;
    Integer id;
    int kind;

    /**
     * The outer argument is not stored; only name, value, id and kind are kept.
     */
    public PendingRecord(CallOver outer, String name, String value, Integer id, int kind)
    {
        this.name = name;
        this.value = value;
        this.id = id;
        this.kind = kind;
    }
}
