/**
 * Callback used for returning HTTP results.
 */
public interface ResultCallback
{
    /**
     * Data is null when an error string is given; tag is echoed back from the request.
     */
    void Result(byte[] data, String error, String tag);
}
