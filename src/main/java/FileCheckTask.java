/*
 * A Runnable that opens a path read-only and reports through showFileInfo whether the file exists
 * and is readable, with its size. A failure to open or query it calls onFailure instead, and the
 * connection is closed in every case.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

//Checks if a file exists and is accessible, and notifies a callback object
public final class FileCheckTask implements Runnable
{
    private FileCallback callback;
    private Integer requestId;
    private String path;
    
    public FileCheckTask(FileCallback callback,
                         Integer requestId,
                         String path)
    {
        this.callback = callback;
        this.requestId = requestId;
        this.path = path;
    }
    
    public final void run()
    {
        FileConnection f = null;
        try
        {
            f = (FileConnection)Connector.open("file:///"+this.path, Connector.READ);
            // A missing or unreadable file reports the given path with length 0. A readable one
            // reports the connection's name and size, and a size past int range makes parseInt
            // throw, which leads to onFailure.
            if (!f.exists()) this.callback.showFileInfo(this.requestId, this.path, 0, false, false);
            else if (!f.canRead()) this.callback.showFileInfo(this.requestId, this.path, 0, true, false);
            else this.callback.showFileInfo(this.requestId, f.getName(), Integer.parseInt(Long.toString(f.fileSize())), true, true);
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
