/*
 * A Runnable that opens a path read-write and calls onFileExists if the file is there. A failure
 * to open it calls onFailure, and the connection is always closed.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

//Tests whether a file exists and reports result through callback
public final class FileExistsTask implements Runnable
{
    private String path;
    private FileCallback callback;
    private Integer requestId;

    public FileExistsTask(Integer requestId,
                          String path,
                          FileCallback callback)
    {
        this.requestId = requestId;
        this.path = path;
        this.callback = callback;
    }

    public final void run()
    {
        FileConnection f = null;
        try
        {
            // A path that cannot be opened for writing counts as a failure, even if it exists.
            f = (FileConnection)Connector.open("file:///"+this.path, Connector.READ_WRITE);
            // A missing file produces no callback at all.
            if (f.exists()) this.callback.onFileExists(this.requestId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.callback.onFailure(this.requestId);
        }
        finally
        {
            try
            {
                if (f!=null) f.close();
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    }
}
