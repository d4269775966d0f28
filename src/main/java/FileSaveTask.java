/*
 * A Runnable that writes the given bytes into a file starting at a byte offset, creating the file
 * first when absent. On success it reports the position where the write ended; on any exception it
 * calls onFailure. The stream and then the connection are closed in every case.
 */
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

//Writes a chunk of data to a file at the given offset and reports the result to the callback object.
public final class FileSaveTask implements Runnable
{
    private Integer requestId;
    private byte[] data;
    private int offset;
    private String path;
    private FileCallback callback;

    public FileSaveTask(Integer requestId,
                        byte[] data,
                        int offset,
                        String path,
                        FileCallback callback)
    {
        this.requestId = requestId;
        this.data = data;
        this.offset = offset;
        this.path = path;
        this.callback = callback;
    }

    public final void run()
    {
        FileConnection f = null;
        OutputStream o = null;
        try
        {
            f = (FileConnection)Connector.open("file:///"+this.path, Connector.READ_WRITE);
            if (!f.exists()) f.create();
            // The output stream is positioned at offset bytes into the file, per the JSR-75
            // FileConnection API.
            o = f.openOutputStream(this.offset);
            o.write(this.data, 0, this.data.length);
            o.flush();
            // The total is the end position of this write: offset 1000 plus 500 bytes reports
            // 1500, the offset for a following chunk.
            this.callback.onBytesWritten(this.requestId, this.offset+this.data.length);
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
                if (o!=null) o.close();
                if (f!=null) f.close();
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    }
}
