/**
 * Receives results of file tasks, each tagged with the request id it was given.
 */
public interface FileCallback
{
    void onFileExists(Integer requestId);
    void onBytesWritten(Integer requestId, int totalBytes);
    void onBytesRead(Integer requestId, int offset, byte[] bytes);
    void onFailure(Integer requestId);
    void showFileInfo(Integer requestId, String path, int length, boolean exists, boolean accessible);
}
